/*
 * Runs one payment terminal operation (sale, void, refund, balance or reconciliation) inside its
 * own screen and returns the outcome to the calling activity. The static init methods pack the
 * operation's parameters into a Bundle held by an Initer, and Initable.start launches this
 * activity for a result with that Bundle nested in the intent. onCreate shows a waiting layout,
 * then a background thread rebuilds the request from the Bundle, sends it through TerminalClient,
 * flattens the response into a Bundle and sets it as the result on the live instance before
 * finishing. Lifecycle callbacks forward back press, stop and resume to PaymentLogic, and the
 * activityStopped flag keeps fragment transactions from running while the screen is stopped.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.torrovik.asap.error.AsapException;
import com.torrovik.asap.error.TimeoutException;
import com.torrovik.asap.init.TerminalClient;
import com.torrovik.asap.init.error.ExchangeException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.sdk.R;
import com.sdk.common.AbstractLogic;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.fragment.LayoutFragment;

import java.util.ArrayList;
import java.util.List;

public class AriaPaymentActivity extends AppCompatActivity {

    /**
     * Tag given to the single fragment in the container, so getCurrentFragment can find whatever
     * showFragment put there last.
     */
    private static final String ROOT_FRAGMENT = "ROOT_FRAGMENT";
    /**
     * Set in onStop and cleared in onResume; showFragment reads it from both the UI thread and the
     * request thread.
     */
    private boolean activityStopped = false;
    // The live instance: after a recreation the request thread hands its result to it.
    private static volatile AriaPaymentActivity current;

    /**
     * The keys "operation", "amount" and "currency" are the ones onCreate reads back, so a key
     * renamed on one side alone gets a default of 0 on the other. Nothing starts until start is
     * called on the returned Initable.
     */
    public static Initable initSale(long amount, int currency) {
        Initer initer = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.SALE.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);
        initer.setBundle(bundle);
        return initer;
    }

    /**
     * Same keys as a sale plus "receipt", which VoidRequest receives as given, null included.
     */
    public static Initable initVoid(long amount, int currency, String receipt) {
        Initer initer = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.VOID.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);
        bundle.putString("receipt", receipt);
        initer.setBundle(bundle);
        return initer;
    }

    /**
     * Same keys as initVoid; only the operation name differs, which selects RefundRequest in
     * onCreate.
     */
    public static Initable initRefund(long amount, int currency, String receipt) {
        Initer initer = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.REFUND.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);
        bundle.putString("receipt", receipt);
        initer.setBundle(bundle);
        return initer;
    }

    /**
     * No amount is stored; the BALANCE branch reads only the currency.
     */
    public static Initable initBalance(int currency) {
        Initer initer = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.BALANCE.name());
        bundle.putInt("currency", currency);
        initer.setBundle(bundle);
        return initer;
    }

    /**
     * Carries only the operation name, since ReconciliationRequest takes no parameters.
     */
    public static Initable initReconciliation() {
        Initer initer = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.RECONCILIATION.name());
        initer.setBundle(bundle);
        return initer;
    }

    /**
     * super.onBackPressed is never called, so the system back action doesn't close the screen;
     * PaymentLogic alone decides what back does.
     */
    private void appBackPressed(){
        PaymentLogic.getInstance().backPressed();
    }

    private void appBackground() {
        activityStopped = true;
        PaymentLogic.getInstance().stop();
    }

    private void appForeground() {
        activityStopped = false;
        PaymentLogic.getInstance().resume();
    }

    /**
     * Serializes the response into typed fields: STR fields become strings, and INT fields become
     * a long when their code is 0x0000 and an int otherwise. Fields in any other format are
     * dropped. If serialization throws, the Bundle holds only the two keys added after the try.
     * Example: an INT field with code 0x0000 and data "1500" is stored as putLong(name, 1500L).
     */
    private Bundle responseToBundle(Response response){
        Bundle bundle = new Bundle();
        try {
            FieldsSerializer serializer = new FieldsSerializer();
            List<Body.Field> fields = serializer.serialize(response);
            for (int i = 0; i < fields.size(); i++){
                Body.Field field = fields.get(i);
                if (field.getFormat() == Format.STR) bundle.putString(field.getName(), field.getData());
                else if (field.getFormat() == Format.INT) {
                    if (field.getCode() == 0x0000)
                        bundle.putLong(field.getName(), Long.parseLong(field.getData()));
                    else
                        bundle.putInt(field.getName(), Integer.parseInt(field.getData()));
                }
            }
        } catch (AsapException ae) {
            ae.printStackTrace();
        }
        bundle.putBoolean("success", response.isSuccess());
        bundle.putInt("errorReason", response.getErrorReason().value);
        return bundle;
    }

    /**
     * Shows the "cert_expire" layout with the message bound to control "cert_expire_msg", then
     * blocks the calling thread for timeout milliseconds. It is called from the request thread, so
     * the sleep keeps the message on screen before the finally block closes the activity; an
     * interrupt ends the wait early.
     */
    private void showInfoForm(final String message, final long timeout){
        try {
            showFragment(LayoutFragment.newInstance("cert_expire", new ArrayList<Option>(){{
                add(new Option(){{
                    setControlId("cert_expire_msg");

                    setParams(new ArrayList<Option.Params>(){{
                        add(new Option.Params(){{setParamId("CERT_EXPIRE"); setValue(message);}});
                    }});
                }});
            }}));
            Thread.sleep(timeout);
        } catch (InterruptedException e) {

        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so that a request thread started by an earlier instance delivers its
        // result to whichever instance exists now.
        current = this;
        setContentView(R.layout.sdk_activity_main);

        // Shares this activity with the common logic classes before any screen is shown.
        AbstractLogic.getInstance().setActivity(this);

        if(savedInstanceState != null)  {
            Log.d("asap", "ON_CREATE!!!!!! savedInstanceState != null");
            // On recreation the restored screen stays and no second request thread starts; the
            // thread from the first creation delivers the result to this instance.
            return; //This happens after activity has been recreated (for example rotation)
        }
        else {
            Log.d("asap", "ON_CREATE!!!!!! savedInstanceState == null");
        }

        // Waiting layout "104" appears before the request thread starts.
        showFragment(LayoutFragment.newInstance(String.valueOf(104), null));

        // The terminal exchange blocks, so it runs off the UI thread. Each early return below
        // finishes without calling setResult, so the caller receives RESULT_CANCELED with no data.
        new Thread(() -> {

            if (getIntent().getExtras() == null){
                finish();
                return;
            }

            Bundle bundle = getIntent().getExtras().getBundle(Initer.BUNDLE_OPERATION_KEY);

            if(bundle == null){
                finish();
                return;
            }

            // An unknown or missing operation name yields null here and ends the screen.
            AriaPaymentSDK.Operation operation = AriaPaymentSDK.Operation.lookup(bundle.getString("operation"));

            if(operation == null){
                finish();
                return;
            }

            Intent intent = new Intent();

            try {
                Request request = null;
                Class<? extends Response> resClass = null;

                // Missing amount or currency values fall back to 0 through the Bundle getters'
                // defaults.
                switch (operation) {
                    case SALE: {
                        resClass = SaleResponse.class;
                        request = new SaleRequest(bundle.getLong("amount", 0),
                                bundle.getInt("currency", 0));
                    }
                    break;
                    case VOID: {
                        resClass = VoidResponse.class;
                        request = new VoidRequest(bundle.getLong("amount", 0),
                                bundle.getInt("currency", 0),
                                bundle.getString("receipt"));
                    }
                    break;
                    case REFUND: {
                        resClass = RefundResponse.class;
                        request = new RefundRequest(bundle.getLong("amount", 0),
                                bundle.getInt("currency", 0),
                                bundle.getString("receipt"));
                    }
                    break;
                    case BALANCE: {
                        resClass = BalanceResponse.class;
                        request = new BalanceRequest(bundle.getInt("currency", 0));
                    }
                    break;
                    case RECONCILIATION: {
                        resClass = ReconciliationResponse.class;
                        request = new ReconciliationRequest();
                    }
                    break;

                }

                // Blocks until the terminal answers; any exception skips the next line, so the
                // result intent then has no "response" extra.
                Response response = TerminalClient.getInstance().request(getApplicationContext(), request, resClass);
                intent.putExtra("response", responseToBundle(response));

            } catch (TimeoutException te) {
                // A timeout shows no message; the finally block still returns RESULT_OK with only
                // the operation.
                te.printStackTrace();
            } catch (ExchangeException ee) {
                // The message stays visible for 3000 ms before the finally block finishes the
                // screen.
                showInfoForm(Translator.getInstance().get("OPERATION_IN_PROGRESS"),3000);
                ee.printStackTrace();
            } catch (AsapException ae) {
                ae.printStackTrace();
                // Only this exact message text triggers the 2000 ms notice; every other
                // AsapException closes the screen with no message.
                if (ae.getMessage() != null && ae.getMessage().equals("Certificate expired")) {
                    showInfoForm(Translator.getInstance().get("CERT_EXPIRE_MSG"), 2000);
                }
            } finally {
                // Runs on every path once the request stage is reached, so the caller always gets
                // RESULT_OK with "operation", and "response" only when the request completed. It
                // goes through current rather than this so that after a recreation the visible
                // instance is the one that finishes.
                intent.putExtra("operation", operation);
                current.setResult(RESULT_OK, intent);
                current.finish();
            }


        }).start();

    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Only logs; no state of its own is saved.
        Log.d("asap", "onSaveInstanceState!!!!!! onSaveInstanceState");
    }

    @Override
    public void onBackPressed() {
        // Hands the press to PaymentLogic instead of the default back handling.
        appBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("asap", "onDestroy!!!!!! onDestroy");
    }

    /**
     * The flag is checked before posting and again on the UI thread, because it can change while
     * the runnable waits in the queue. The isStateSaved check avoids committing after state is
     * saved, which FragmentManager rejects with an IllegalStateException.
     */
    public void showFragment(final Fragment fragment) {

        if (activityStopped) {
            return;
        }

        runOnUiThread(() -> {

                if (activityStopped || getSupportFragmentManager().isStateSaved()) {
                    return;
                }

                // replace drops the previous fragment, so the container holds at most one fragment
                // under ROOT_FRAGMENT.
                getSupportFragmentManager()
                        .beginTransaction()
                            .setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out)
                        .replace(R.id.container_layout, fragment, ROOT_FRAGMENT)
                        .commit();
        });
    }

    /**
     * true clears FLAG_SECURE so screenshots are allowed; false sets it, which blocks screenshots
     * and screen capture of this window.
     */
    void changeScreenshotEnable(boolean isEnabled) {
        runOnUiThread(() -> {
            if (isEnabled) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears activityStopped and resumes PaymentLogic, pairing with onStop below.
        appForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // From here on showFragment ignores new screens until onResume runs.
        appBackground();
    }

    Fragment getCurrentFragment(){

        // Returns null until showFragment's first transaction has committed.
        return getSupportFragmentManager().findFragmentByTag(ROOT_FRAGMENT);
    }

    /**
     * Holds the operation Bundle built by one init method until start launches the activity.
     */
    private static final class Initer implements Initable {
        public static final String BUNDLE_OPERATION_KEY = "bundle";
        public Bundle bundle;

        @Override
        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, AriaPaymentActivity.class);
            // The whole operation Bundle is nested under one key, which onCreate reads back with
            // getBundle.
            intent.putExtra(BUNDLE_OPERATION_KEY, bundle);
            activity.startActivityForResult(intent, requestCode);
        }

        void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * Returned by the init methods so callers can choose the launching activity and request code
     * later.
     */
    public interface Initable {
        void start(Activity activity, int requestCode);
    }

}
