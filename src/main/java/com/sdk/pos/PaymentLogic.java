/*
 * Singleton payment controller that shows form screens on a hosted AriaPaymentActivity and runs a
 * MessageExecutor for ECR commands. A worker thread blocks in the timed showForm until setResult,
 * backPressed, stop or stopECR counts down the latch in resultWaiter, or the timeout ends;
 * formResult is guarded by resultLock. A small State field gates starting and restarting the
 * executor. init must run after setConfig, because it reads the static config to set up resources,
 * terminal hardware, the database and the file and certificate services.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.Preferences;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.LocationFix;
import com.sdk.common.MessageExecutor;
import com.sdk.common.ResourceConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.entities.TransactionResponse;
import com.sdk.common.messages.aria.commands.ItemParams;
import com.sdk.common.preferances.SharedPrefsUtils;
import com.sdk.common.remotekeyload.RemoteKeyLoaderImpl;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.services.aria.AriaCertService;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.services.aria.AriaFileService;
import com.sdk.common.services.exception.SdkException;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.fragment.LayoutFragment;
import com.sdk.common.utils.AssetCopier;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

class PaymentLogic extends AbstractLogic {

    private static final String TAG = PaymentLogic.class.getCanonicalName();
    private static final Object instanceLock = new Object();
    /**
     * Static, so setConfig on any instance replaces what every later init reads; init uses it
     * without a null check.
     */
    private static SDKConfig config;

    private PaymentLogic() {

    }

    /**
     * Double-checked locking: the unsynchronized read skips the monitor once ourInstance is set,
     * and the second read under instanceLock stops two racing threads from each creating an
     * instance.
     */
    public static AbstractLogic getInstance() {
        AbstractLogic localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (instanceLock) {
                localInstance = ourInstance;
                if (localInstance == null) {
                    ourInstance = localInstance = new PaymentLogic();
                }
            }
        }
        return localInstance;
    }

    /**
     * Reentrant, so a LockAction run through lock() can call lock() or lockWithResult() again on
     * the same thread without deadlocking.
     */
    private ReentrantLock lock = new ReentrantLock();
    private Context context;
    private MessageExecutor commandsLogicTask;
    /**
     * Answer from the displayed form; accessed only under resultLock and reset to null whenever a
     * form that expects an answer is shown.
     */
    private FormResult formResult = null;
    /**
     * Latch of the most recently armed form; setResult counts it down and the timed showForm waits
     * on it.
     */
    private CountDownLatch resultWaiter;
    private final Object resultLock = new Object();
    /**
     * Weak, so the singleton does not keep a finished activity alive; every use checks get() for
     * null.
     */
    private WeakReference<AriaPaymentActivity> activity;
    private LocationFix locationInfo;

    private StringBuilder receipt;

    /**
     * Id of the form last shown, -1 for none; the 104 duplicate guards compare against it.
     */
    private int currentFragmentId = -1;

    private TransactionResponse  ecrResult;
    private ItemParams ecrCommand;
    private boolean isECREnabled;

    @Override
    public boolean isECR(){
        return isECREnabled;
    }

    @Override
    public void setECRCommand(ItemParams command) {
        ecrCommand = command;
    }

    @Override
    public ItemParams getEcrCommand() {
        return ecrCommand;
    }

    @Override
    public boolean openAllCameras() {
        return false;
    }

    @Override
    public void closeAllCameras() {

    }

    @Override
    public TransactionResponse getECRResult(){
        return ecrResult;
    }

    @Override
    public void setECRResult(TransactionResponse tr){
        ecrResult = tr;
    }

    /**
     * Appends text as given with no separator, creating the buffer on first use.
     */
    @Override
    public void addReceipt(String receipt) {
        if (this.receipt == null) {
            this.receipt = new StringBuilder();
        }
        this.receipt.append(receipt);
    }

    @Override
    public String getReceipt() {
        return this.receipt != null ? this.receipt.toString() : "";
    }

    /**
     * Any activity that is not an AriaPaymentActivity makes the cast throw ClassCastException; a
     * running executor is handed the new activity too.
     */
    @Override
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>((AriaPaymentActivity) activity);
        if (this.commandsLogicTask != null) {
            this.commandsLogicTask.setActivity(activity);
        }
    }
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The result is stored under resultLock before countDown, so a woken waiter always sees it;
     * counting down an already released latch does nothing, so later results only overwrite
     * formResult.
     */
    @Override
    public void setResult(FormResult result) {
        synchronized (resultLock) {
            this.formResult = result;
        }
        if (resultWaiter != null) {
            resultWaiter.countDown();
        }
    }

    @Override
    public FormResult getResult() {
        synchronized (resultLock) {
            return formResult;
        }
    }

    /**
     * Blocks for up to timeout milliseconds; if called on the main thread, the posted showFragment
     * runs only after the wait ends. Returns null when fragmentId has no layout, the stored result
     * if setResult arrived, or new FormResult(true) when the latch is still at one after a timeout
     * or interrupt.
     */
    @Override
    public FormResult showForm(final int fragmentId, List<Option> options, long timeout) {
        final LayoutFragment fragment = LayoutFragment.newInstance(String.valueOf(fragmentId), options);

        // если лейаут не найден - ничего не делаем
        if (fragment == null) {
            return null;
        }

        final int fallbackFragmentId = currentFragmentId;
        currentFragmentId = fragmentId;

        synchronized (resultLock) {
            formResult = null;
        }

        if (activity != null && activity.get() != null) {
            // Posting to the main looper lets this run from a worker thread; activity is read
            // again inside run because it may be gone by then.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (activity.get() != null) {
                        activity.get().showFragment(fragment);
                    }
                }
            });
        }

        CountDownLatch latch = new CountDownLatch(1);
        resultWaiter = latch;

        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // interrupted: fall through to the timeout result below
        }

        synchronized (resultLock) {
            // Example: setResult(null) drops the count to zero, so null is returned; with no
            // answer in time the count is still 1 and the timeout result is returned.
            if (formResult == null && resultWaiter.getCount() > 0) {
                formResult = new FormResult(true);
            }
            return formResult;
        }
    }

    /**
     * Non-blocking: shows the form directly on the calling thread and arms a fresh latch for
     * setResult, but nothing waits on it here. A repeated request for form 104 while it is current
     * is ignored.
     */
    @Override
    public void showFormAsync(int fragmentId, List<Option> data) {

        if (currentFragmentId == 104 && fragmentId == currentFragmentId) {
            return;
        }

        LayoutFragment fragment = LayoutFragment.newInstance(String.valueOf(fragmentId), data);

        final int fallbackFragmentId = currentFragmentId;
        currentFragmentId = fragmentId;

        synchronized (resultLock) {
            formResult = null;
        }

        currentFragmentId = fragmentId;

        if (activity != null && activity.get() != null) {
            activity.get().showFragment(fragment);
        }

        resultWaiter = new CountDownLatch(1);
    }

    /**
     * Neither clears formResult nor arms a latch. The current id changes before the layout lookup,
     * so it is updated even when no layout exists and the method returns early.
     */
    @Override
    public void showForm(int fragmentId) {
        if (currentFragmentId == 104 && fragmentId == currentFragmentId) {
            return;
        }

        final int fallbackFragmentId = currentFragmentId;

        currentFragmentId = fragmentId;

        LayoutFragment fragment = LayoutFragment.newInstance(String.valueOf(fragmentId), null);
        if (fragment == null) {
            return;
        }


        if (activity != null && activity.get() != null) {
            activity.get().showFragment(fragment);
        }
    }

    /**
     * With setCurrent true the 104 guard is bypassed, so a form already current is shown again;
     * resume uses this to redisplay form 104 in ECR mode. With false it behaves like
     * showForm(int).
     */
    @Override
    public void showForm(int fragmentId, boolean setCurrent) {
        if (setCurrent) {
            currentFragmentId = fragmentId;
            LayoutFragment fragment = LayoutFragment.newInstance(String.valueOf(fragmentId), null);
            if (fragment == null) {
                return;
            }

            if (activity != null && activity.get() != null) {
                activity.get().showFragment(fragment);
            }
        } else {
            showForm(fragmentId);
        }
    }

    @Override
    public void clearReceipt() {
        if (this.receipt != null) {
            this.receipt = new StringBuilder();
        }
    }

    /**
     * The finally releases the lock even when action throws; a null action just takes and releases
     * it.
     */
    @Override
    public void lock(LockAction action) {
        lock.lock();
        try {
            if (action != null) {
                action.run();
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <T> T lockWithResult(ResultProvider<T> provider) {
        lock.lock();
        try {
            return provider != null ? provider.supply() : null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void changeScreenshotEnable(final boolean enable) {
        if (activity != null && activity.get() != null) {
            activity.get().changeScreenshotEnable(enable);
        }
    }

    @Override
    public void setLocationInfo(LocationFix locationInfo) {
        this.locationInfo = locationInfo;
    }

    public LocationFix getLocationInfo() {
        return locationInfo;
    }

    @Override
    public void back() {

    }

    /**
     * Only startECR, stopECR, stop and resume change the state, and RUNNING is set only together
     * with creating commandsLogicTask, so stop uses the executor without a null check.
     */
    private enum State {
        NOT_INITIALIZED, CAN_START, STOPPED, RUNNING
    }

    private State currentState = State.NOT_INITIALIZED;

    @Override
    public void start() {

    }

    /**
     * Ignored while RUNNING; otherwise builds an executor from the current context and activity,
     * or null if the activity was collected, and starts it with a listener that does nothing.
     */
    @Override
    public void startECR(){
        if(currentState == State.RUNNING){
            Log.d("asap !!!!!!!!","startECR RUNNING");
            return;
        }
        Log.d("asap !!!!!!!!","RESTART");
        isECREnabled = true;
        currentState = State.RUNNING;

        commandsLogicTask = new MessageExecutor(context, activity != null? activity.get() : null);
        commandsLogicTask.start(new MessageExecutor.CompletionListener() {
            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void resetApplication() {

    }

    /**
     * The cancel result is delivered before the executor stops, so a thread blocked in showForm
     * returns ERROR_USER_CANCELLED at once instead of at its timeout.
     */
    @Override
    public void stopECR() {
        isECREnabled = false;
        setECRResult(null);
        currentState  = State.STOPPED;
        if(commandsLogicTask != null){
            this.setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code()));
            commandsLogicTask.stop(true);
        }
    }

    /**
     * In ECR mode only the pending form and the ECR result are cancelled and the executor keeps
     * running; otherwise only a RUNNING executor is stopped, after its waiting form gets the
     * cancel result.
     */
    @Override
    public void stop() {
        if(isECR()){
            setECRResult(null);
            this.setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code()));
        } else {
            if (currentState == State.RUNNING) {
                currentState = State.STOPPED;
                this.setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code()));
                commandsLogicTask.stop(true);
            }
        }
    }

    /**
     * In ECR mode form 104 is forced back on screen. Otherwise currentFragmentId is reset to -1 so
     * the next 104 request is not dropped as a duplicate, and a STOPPED executor is replaced by a
     * new one, which also turns ECR mode on.
     */
    @Override
    public void resume() {
        if(isECR()){
            showForm(104, true);
        } else {
            currentFragmentId = -1;
            if (currentState == State.STOPPED) {
                currentState = State.RUNNING;
                isECREnabled = true;
                commandsLogicTask = new MessageExecutor(context, activity != null ? activity.get() : null);
                commandsLogicTask.start(new MessageExecutor.CompletionListener() {
                    @Override
                    public void onComplete() {

                    }
                });
            }
        }
    }

    /**
     * Back counts as a user cancel only while a LayoutFragment is on screen; with any other
     * fragment, or no live activity, nothing happens.
     */
    @Override
    public void backPressed() {
        Fragment currentFragment = activity != null && activity.get() != null ? activity.get().getCurrentFragment() : null;
        if ((currentFragment instanceof LayoutFragment)) {
            this.setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code()));
        }
    }

    @Override
    public void removeCard(String value) {
        //do nothing
    }

    /**
     * Activity, context and ResourceConfig values are refreshed on every call, but the setup below
     * is skipped once currentState has left NOT_INITIALIZED, which first happens through startECR
     * or stopECR. A null activity keeps the stored one.
     */
    @Override
    public void init(Activity activity, Context context, boolean needRKL){
        ResourceConfig.setResourceName(config.getApplication().getId());
        ResourceConfig.setResourcePrefix(config.getApplication().getFlavor());
        ResourceConfig.setResourceClass(config.getApplication().getActivityClass());
        ResourceConfig.setResourceSuffix(config.getApplication().getFlagStartService());

        ResourceConfig.setResourceType(config.getApplication().getFinishActivityAction());
        ResourceConfig.setResourceTag(config.getApplication().getVersion());
        if (activity != null) {
            this.activity = new WeakReference<>((AriaPaymentActivity) activity);
        }
        this.context = context;
        if(currentState != State.NOT_INITIALIZED){
            return;
        }

        AssetCopier.copyConfAssets(context);
        AssetCopier.copyCertAssets(context);
        Translator.getInstance().load(context);
        // The terminal layer keeps its key-value settings in SharedPrefsUtils through this
        // adapter.
        AbstractTerminal.getInstance().init(context, new Preferences() {
            @Override
            public void saveData(Context context, String key, String value) {
                SharedPrefsUtils.saveString(context, key, value);
            }

            @Override
            public String getData(Context context, String key) {
                return SharedPrefsUtils.getString(context, key);
            }
        });

        AbstractTerminal.getInstance().getCryptoDevice().setRKL(new RemoteKeyLoaderImpl());
        AriaDatabaseService.getInstance().init(context);

        // An SdkException here is only printed; if the file service fails, the cert service is not
        // reconfigured, but the ensureInitialized block still runs under its own try.
        try {
            AriaFileService.getInstance().reconfigure(
                    context,
                    config.getAriaAddress().getHost(),
                    config.getAriaAddress().getType(),
                    config.getAriaAddress().getPort(),
                    config.getAriaAddress().getProtocol()
            );
            AriaCertService.getInstance().reconfigure(
                    context,
                    config.getCaAddress().getHost(),
                    config.getCaAddress().getType(),
                    config.getCaAddress().getPort(),
                    config.getCaAddress().getProtocol()
            );
        } catch (SdkException e) {
            e.printStackTrace();
        }

        try {
            AriaFileService.getInstance().ensureInitialized(context);
            AriaCertService.getInstance().ensureInitialized(context);
        } catch (SdkException e) {
            e.printStackTrace();
        }

        if(needRKL) {
            RklCertChecker.isCertChainValid(context);
        }
    }

    /**
     * Instance method writing a static field: the value is shared by the singleton and must be set
     * before init.
     */
    public void setConfig(SDKConfig config){
        PaymentLogic.config = config;
    }

    /**
     * Luhn check: the last character is the check digit and the rest is the body, from which
     * non-digits are stripped. Empty or one-character input returns false; a non-digit last
     * character makes Byte.parseByte throw NumberFormatException.
     */
    public static boolean isValidVSN(String vsn) {
        if (!vsn.isEmpty()) {
            if (vsn.length() > 1) {
                String chk = vsn.substring(0, vsn.length() - 1);
                byte ch = Byte
                        .parseByte(String.valueOf(vsn.toCharArray()[vsn.length() - 1]));
                int summ = 0;
                chk = chk.replaceAll("[^\\d]", "");
                char[] c = chk.toCharArray();
                for (int i = 0; i < c.length; i++) {
                    // Body length parity picks which indices to double, so the digit next to the
                    // check digit is always doubled; doubled values above 9 lose 9, e.g. 8 gives
                    // 16 then 7.
                    if (chk.length() % 2 == 0) {
                        if (i % 2 == 1) {
                            int b = Byte.parseByte(String.valueOf(c[i]));
                            b = b << 1;
                            if (b > 9) {
                                b = b - 9;
                            }
                            summ += b;
                            continue;
                        }
                    } else {
                        if (i % 2 == 0) {
                            int b = Byte.parseByte(String.valueOf(c[i]));
                            b = b << 1;
                            if (b > 9) {
                                b = b - 9;
                            }
                            summ += b;
                            continue;
                        }
                    }
                    summ += Byte.parseByte(String.valueOf(c[i]));
                }
                // summ * 9 % 10 is the digit that brings summ to a multiple of ten. Example
                // "79927398713": body 7992739871 has even length, doubled odd indices give
                // 9+4+6+7+2=28, the rest 7+9+7+9+7=39, summ 67, 67*9=603, 603%10=3, matching the
                // last digit.
                return ((byte) (summ * 9 % 10) == ch);

            }
            return false;
        }
        return false;
    }

}
