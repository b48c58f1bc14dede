// Example host app: the merchant app's part of using AriaPaymentSDK and no more.
// Run by ExampleRun (README "Start"); it prints what the SDK gives back at each step.
package com.sdk.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sdk.pos.AriaPaymentSDK;
import com.sdk.pos.SDKConfig;
import com.sdk.pos.SDKException;
import com.sdk.pos.certificate.CertificateChain;
import com.sdk.pos.certificate.CertificateInfo;
import com.sdk.pos.response.Response;
import com.sdk.pos.response.SaleResponse;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * Initialises the SDK with the server addresses it is given, onboards, sets the client
 * credentials it is given, then runs a sale, a void of it, a refund, a balance and a
 * reconciliation one after the other, each started for a result and read with parseResponse.
 */
public class ExampleActivity extends Activity {

    /** Extras: the Aria and CA server addresses (host, port) and the client chain and key (PEM). */
    public static final String ARIA_HOST = "aria_host", ARIA_PORT = "aria_port";
    public static final String CA_HOST = "ca_host", CA_PORT = "ca_port";
    public static final String CLIENT_CHAIN = "client_chain", CLIENT_KEY = "client_key";

    private static final String AMOUNT = "1050";
    private static final String CURRENCY = "643";

    /**
     * Each request code tells onActivityResult which step just returned, so every code here must
     * differ from the others.
     */
    private static final int RC_SALE = 1, RC_VOID = 2, RC_REFUND = 3, RC_BALANCE = 4, RC_RECONCILIATION = 5;
    /**
     * Indexed by request code, so the order must match the RC_ values; index 0 is a placeholder
     * because no code is 0, and a code above 5 would throw when the result is printed.
     */
    private static final String[] STEPS = {"", "sale", "cancel", "refund", "balance", "reconciliation"};

    private final AriaPaymentSDK sdk = AriaPaymentSDK.getInstance();
    /**
     * Taken from the sale's result and reused by the void and the refund; it stays null when the
     * sale result is not a SaleResponse.
     */
    private String saleRefNumber;
    /**
     * Set when init fails or after the reconciliation result; ExampleRun polls it through isDone
     * to stop waiting.
     */
    private boolean done;

    /** True once the last step has printed. */
    public boolean isDone() {
        return done;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        SDKConfig config = new SDKConfig();
        config.setPackageName(getPackageName());
        // Host and port come straight from the extras as strings; a missing extra is passed on as
        // null.
        config.setAriaAddress(new SDKConfig.Address(intent.getStringExtra(ARIA_HOST), intent.getStringExtra(ARIA_PORT),
                SDKConfig.Address.Protocol.HTTP, SDKConfig.Address.AddressType.IP));
        config.setCaAddress(new SDKConfig.Address(intent.getStringExtra(CA_HOST), intent.getStringExtra(CA_PORT),
                SDKConfig.Address.Protocol.HTTP, SDKConfig.Address.AddressType.IP));
        try {
            sdk.init(this, config);
            print("init", "done");
        } catch (SDKException e) {
            print("init", "SDKException " + e.getErrorCode());
            // No later step can run without init, so the run is marked finished here.
            done = true;
            return;
        }

        // Both callbacks continue with afterOnboarding, so a failed onboarding still reaches the
        // credential steps and the sale.
        sdk.startOnboarding(this, new AriaPaymentSDK.OnboardingCallback() {
            @Override
            public void success() {
                print("startOnboarding", "success");
                afterOnboarding();
            }

            @Override
            public void error(Throwable throwable) {
                // Only an SDKException has an error code to print; any other Throwable is printed
                // whole.
                print("startOnboarding", "error " + (throwable instanceof SDKException
                        ? ((SDKException) throwable).getErrorCode() : throwable));
                afterOnboarding();
            }
        });
    }

    private void afterOnboarding() {
        // Prints one line for each certificate of each chain.
        for (CertificateChain chain : sdk.getCertificateInfo(this)) {
            for (CertificateInfo info : chain.getChain()) {
                print("getCertificateInfo", chain.getType() + " " + info.getType() + " " + info.getStatus()
                        + (info.getExpirationDate() == null ? "" : " until " + info.getExpirationDate()));
            }
        }
        // The certificate and the key each have their own try, so a failure in one neither skips
        // the other nor stops the sale.
        try {
            sdk.setClientCertificates(getIntent().getStringExtra(CLIENT_CHAIN));
            print("setClientCertificates", "done");
        } catch (SDKException e) {
            print("setClientCertificates", "SDKException " + e.getErrorCode());
        }
        try {
            sdk.setClientPrivateKey(getIntent().getStringExtra(CLIENT_KEY));
            print("setClientPrivateKey", "done");
        } catch (SDKException e) {
            print("setClientPrivateKey", "SDKException " + e.getErrorCode());
        }
        // Starts the chain of steps; every later step is started from onActivityResult.
        sdk.sale(AMOUNT, CURRENCY).start(this, RC_SALE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with no data is described as "null" and still moves the chain on.
        Response response = data == null ? null : sdk.parseResponse(data);
        print(STEPS[requestCode] + " -> onActivityResult", "resultCode " + resultCode + ", parseResponse: " + describe(response));

        // Each case starts the next step with the next code: sale, void, refund, balance,
        // reconciliation; the reconciliation result, or any other code, ends the run.
        switch (requestCode) {
            case RC_SALE:
                if (response instanceof SaleResponse) {
                    saleRefNumber = ((SaleResponse) response).getRefNumber();
                }
                // The void runs even when the sale failed, then with a null reference number.
                sdk.cancel(AMOUNT, CURRENCY, saleRefNumber).start(this, RC_VOID);
                break;
            case RC_VOID:
                sdk.refund(AMOUNT, CURRENCY, saleRefNumber).start(this, RC_REFUND);
                break;
            case RC_REFUND:
                sdk.balance(CURRENCY).start(this, RC_BALANCE);
                break;
            case RC_BALANCE:
                sdk.reconciliation().start(this, RC_RECONCILIATION);
                break;
            default:
                done = true;
        }
    }

    /** The response's class and its fields as its getters give them; "null" for none. */
    private static String describe(Response response) {
        if (response == null) {
            return "null";
        }
        Map<String, Object> fields = new TreeMap<>();
        // getMethods includes inherited public getters, so isSuccess and getErrorReason from
        // Response appear too; Object's getClass is left out by the declaring-class check, and the
        // TreeMap orders fields by name.
        for (Method method : response.getClass().getMethods()) {
            String name = method.getName();
            if (method.getParameterCount() == 0 && method.getDeclaringClass() != Object.class
                    && (name.startsWith("get") || name.startsWith("is"))) {
                try {
                    // The prefix is cut off, so isSuccess becomes "Success" and getRefNumber
                    // becomes "RefNumber".
                    fields.put(name.substring(name.startsWith("is") ? 2 : 3), method.invoke(response));
                } catch (ReflectiveOperationException e) {
                    // A getter that throws is kept under its full method name, with the exception
                    // as its value.
                    fields.put(name, e);
                }
            }
        }
        return response.getClass().getSimpleName() + " " + fields;
    }

    private static void print(String step, String outcome) {
        // For example, print("init", "done") writes "[example] init: done".
        System.out.println("[example] " + step + ": " + outcome);
    }
}
