/*
 * Provides a process-wide payment SDK entry point that sets up terminal hardware, transport and
 * client credentials, then hands each payment operation to an activity. init validates the config,
 * registers a SharedPreferences-backed store with the terminal, selects two-point transport, fills
 * in the application descriptor and passes the config to PaymentLogic. Operation builders return
 * an Initable from AriaPaymentActivity, and parseResponse turns that activity's result Intent back
 * into a typed Response, chosen by the Operation stored in the extras. Onboarding runs
 * BackgroundOnboarding in remote-CA mode and relays listener errors and final success to the
 * caller on the main thread. getCertificateInfo reports the validity of the stored root, CA and
 * terminal certificates.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torrovik.asap.Transport;
import com.torrovik.asap.TransportHolder;
import com.torrovik.asap.error.CertChainException;
import com.torrovik.asap.error.KeyLoadException;
import com.torrovik.asap.init.TerminalClient;
import com.torrovik.asap.init.error.ExchangeException;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.Preferences;
import com.torrovik.cardterminal.hal.Terminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorCodeException;
import com.sdk.common.preferances.SharedPrefsUtils;
import com.sdk.common.remotekeyload.RklCertChecker;
import com.sdk.common.remotekeyload.RklException;
import com.sdk.common.rkl.onboarding.BackgroundOnboarding;
import com.sdk.common.rkl.onboarding.OnboardingListener;
import com.sdk.common.rkl.onboarding.downloader.CertificateDownloaderFactory;
import com.sdk.pos.certificate.CertificateChain;
import com.sdk.pos.certificate.CertificateChainType;
import com.sdk.pos.certificate.CertificateInfo;
import com.sdk.pos.certificate.CertificateStatus;
import com.sdk.pos.certificate.CertificateType;
import com.sdk.pos.response.BalanceResponse;
import com.sdk.pos.response.ErrorReason;
import com.sdk.pos.response.ReconciliationResponse;
import com.sdk.pos.response.RefundResponse;
import com.sdk.pos.response.Response;
import com.sdk.pos.response.SaleResponse;
import com.sdk.pos.response.VoidResponse;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Singleton facade: the private constructor and getInstance keep one instance per process, while
 * packageName is held in a static field outside that instance.
 */
public class AriaPaymentSDK {

    private static final String TAG = "AriaPaymentSDK";

    /**
     * Volatile is required for the double-checked locking below; without it, another thread could
     * see a non-null reference before construction finishes.
     */
    private static volatile AriaPaymentSDK ourInstance = null;
    private static final Object instanceLock = new Object();

    /**
     * Takes the lock only while the field is still null, then rechecks inside it, so two racing
     * first calls still create exactly one instance.
     */
    public static AriaPaymentSDK getInstance() {
        // Reads the volatile field once into a local, so the fast path costs a single volatile
        // read.
        AriaPaymentSDK ariaPaymentSDK = ourInstance;
        if (ariaPaymentSDK == null) {
            synchronized (instanceLock) {
                ariaPaymentSDK = ourInstance;
                if (ariaPaymentSDK == null) {
                    ourInstance = ariaPaymentSDK = new AriaPaymentSDK();
                }
            }
        }
        return ariaPaymentSDK;
    }

    private AriaPaymentSDK() {
    }

    public enum Operation {
        SALE, VOID, REFUND, BALANCE, RECONCILIATION;

        /**
         * Matches the exact, case-sensitive constant name and returns null for an unknown or null
         * value, e.g. "SALE" gives SALE but "sale" gives null.
         */
        public static Operation lookup(String value) {
            for (Operation operation : values()) {
                if (operation.name().equals(value)) return operation;
            }
            return null;
        }
    }

    /**
     * Static and shared by every caller, starting empty; init does not read it and takes the
     * package name from SDKConfig instead.
     */
    private static String packageName = "";

    public static void setPackageName(String packageName) {
        AriaPaymentSDK.packageName = packageName;
    }

    public static String getPackageName() {
        return packageName;
    }

    /**
     * Checked errors from the client are printed and then rethrown wrapped in SDKException, with
     * the original kept as the cause.
     */
    public void setClientCertificates(String certificates) throws SDKException {
        try {
            TerminalClient.getInstance().setCertificatesFromString(certificates);
        } catch (CertChainException | ExchangeException e) {
            e.printStackTrace();
            throw new SDKException(e);
        }
    }

    /**
     * Same wrapping as setClientCertificates, applied to the private key string.
     */
    public void setClientPrivateKey(String privateKey) throws SDKException {
        try {
            TerminalClient.getInstance().setPrivateKeyFromString(privateKey);
        } catch (ExchangeException | KeyLoadException e) {
            e.printStackTrace();
            throw new SDKException(e);
        }
    }

    /**
     * Only forces the Terminal singleton into existence, without the preferences store or config
     * that init sets up.
     */
    public void initTerminal() {
        Terminal.getInstance();
    }

    public void init(Context context, SDKConfig config) throws SDKException {

        Terminal.getInstance();
        // The terminal persists its data through this adapter, which forwards each string key and
        // value to SharedPrefsUtils using the context supplied on each call.
        AbstractTerminal.getInstance()
                .init(context, new Preferences() {
                    @Override
                    public void saveData(Context context, String key, String data) {
                        SharedPrefsUtils.saveString(context, key, data);
                    }

                    @Override
                    public String getData(Context context, String key) {
                        return SharedPrefsUtils.getString(context, key);
                    }
                });


        // Runs after the terminal has been initialised, so an invalid config throws SDKException
        // even though the preferences store is already registered.
        validateConfig(config);
        // The transport mode is set globally on TransportHolder, not per instance.
        TransportHolder.setMode(Transport.TransportMode.TWO_POINT);
        TerminalClient.getInstance().setPackageName(config.getPackageName());

        // Replaces any application descriptor already on the config with fixed values, including
        // AriaPaymentActivity as the activity class.
        config.setApplication(new SDKConfig.Application()
                .setId("com.torrovik.cardterminal")
                .setFlavor("SmartPeak")
                .setActivityClass(AriaPaymentActivity.class)
                .setFlagStartService("START_FROM_SERVICE")
                .setFinishActivityAction("com.torrovik.cardterminal.FINISH_ACTIVITY_ACTION")
                .setVersion("1.0.28.17"));

        ((PaymentLogic) PaymentLogic.getInstance()).setConfig(config);

        // Comes after setConfig, so PaymentLogic already holds the completed config, including the
        // descriptor set above.
        PaymentLogic.getInstance().init(null, context, false);
        TerminalClient.getInstance().disableLogging(context);
    }

    /**
     * Amount is parsed as a long and currency as an int, so "1050" becomes 1050L, while "10.50" or
     * an empty string throws NumberFormatException.
     */
    public AriaPaymentActivity.Initable sale(String amount, String currency) {
        return AriaPaymentActivity.initSale(Long.parseLong(amount), Integer.parseInt(currency));
    }

    /**
     * Builds a void for the referenced transaction; amount and currency are parsed the same way as
     * in sale.
     */
    public AriaPaymentActivity.Initable cancel(String amount, String currency, String trxRefNum) {
        return AriaPaymentActivity.initVoid(Long.parseLong(amount), Integer.parseInt(currency), trxRefNum);
    }

    public AriaPaymentActivity.Initable refund(String amount, String currency, String trxRefNum) {
        return AriaPaymentActivity.initRefund(Long.parseLong(amount), Integer.parseInt(currency), trxRefNum);
    }

    /**
     * A balance request carries only the currency code, parsed as an int.
     */
    public AriaPaymentActivity.Initable balance(String currency) {
        return AriaPaymentActivity.initBalance(Integer.parseInt(currency));
    }

    public AriaPaymentActivity.Initable reconciliation() {
        return AriaPaymentActivity.initReconciliation();
    }

    /**
     * An RklException from constructing or starting onboarding reaches the callback synchronously
     * on the calling thread as ONBOARDING_ERROR; listener errors arrive later through the main
     * thread. A null callback is allowed and simply gets no notification.
     */
    public void startOnboarding(Activity activity, OnboardingCallback onboardingCallback) {
        try {
            // The third argument is a lambda that always returns false.
            BackgroundOnboarding onboarding = new BackgroundOnboarding(
                    CertificateDownloaderFactory.DownloadMode.REMOTE_CA, getStatusUpdater(onboardingCallback),
                    () -> false);

            // Passes the application context rather than the activity itself.
            onboarding.onStart(activity.getApplicationContext());

        } catch (RklException e) {
            if (onboardingCallback != null) {
                onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_ERROR));
            }
        }
    }

    /**
     * Returns true only when onFinish, the status check, throws no RklException. It passes a null
     * callback, so no listener notification reaches the caller.
     */
    public boolean checkOnboarding(Activity activity) {
        BackgroundOnboarding onboarding = new BackgroundOnboarding(
                CertificateDownloaderFactory.DownloadMode.REMOTE_CA, getStatusUpdater(null),
                () -> false);
        try {
            onboarding.onFinish(activity.getApplicationContext());
        } catch (RklException e) {
            return false;
        }
        return true;
    }

    /**
     * Progress events are no-ops. Each error event posts an SDKException carrying its own
     * SDKErrorCode, and certsAllSuccess posts success. Every handler checks for a null callback,
     * so getStatusUpdater(null) is valid.
     */
    private OnboardingListener getStatusUpdater(OnboardingCallback onboardingCallback) {
        return new OnboardingListener() {

            @Override
            public void beforeGenerateCSR() { }

            @Override
            public void keyPairGeneration() { }

            @Override
            public void keyPairGenerationError() {
                // Posting through mainThread makes the callback run on the UI thread, whatever
                // thread onboarding reports from.
                mainThread(() -> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_KEY_PAIR_GENERATION));
                    }
                });
            }

            @Override
            public void csrGeneration() { }

            @Override
            public void csrGenerationError() {
                mainThread(() -> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_CSR_GENERATION));
                    }
                });
            }

            @Override
            public void beforeDownloadCertificates() { }

            // The ErrorCode argument is not forwarded; the caller receives only the fixed
            // SDKErrorCode.
            @Override
            public void downloadLinkError(ErrorCode code) {
                mainThread(() -> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_DOWNLOAD_LINK));
                    }
                });
            }

            @Override
            public void downloadResponseError(ErrorCode code) {
                mainThread(() -> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_DOWNLOAD_RESPONSE));
                    }
                });
            }

            @Override
            public void certsReceivedSuccess() { }

            @Override
            public void certsReceiveError() {
                mainThread(() -> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_CERTS_RECEIVE));
                    }
                });
            }

            @Override
            public void certsAuth() { }

            @Override
            public void certsAuthError(ErrorCode code) {
                mainThread(() -> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_CERTS_AUTH));
                    }
                });
            }

            @Override
            public void certsAuthSuccess() { }

            // The only path that calls success(); it fires once onboarding reports that all
            // certificates succeeded.
            @Override
            public void certsAllSuccess() {
                mainThread(() -> {
                    if (onboardingCallback != null) {
                        onboardingCallback.success();
                    }
                });
            }
        };
    }

    /**
     * Requires extras on the Intent: requireNonNull throws NullPointerException when they are
     * absent, and a non-Operation "operation" value throws ClassCastException. Returns null when
     * the "response" bundle is missing or the operation matches no branch.
     */
    public Response parseResponse(Intent data) {
        Operation operation = (Operation) Objects.requireNonNull(data.getExtras()).get("operation");
        Bundle bundle = data.getBundleExtra("response");
        Response response = null;
        if (null == bundle) {
            return response;
        }

        // Each branch copies only the keys its response type holds. Missing keys fall back to
        // Bundle defaults: 0 for getLong and getInt, null for getString.
        if (operation == Operation.SALE) {
            SaleResponse saleResponse = new SaleResponse();
            saleResponse.setAmount(bundle.getLong("amount"));
            saleResponse.setCurrency(bundle.getInt("currency"));
            saleResponse.setReadType(bundle.getInt("readType"));
            saleResponse.setOperationCode(bundle.getInt("operationCode"));
            saleResponse.setPan(bundle.getString("pan"));
            saleResponse.setRespCode(bundle.getString("respCode"));
            saleResponse.setAuthCode(bundle.getString("authCode"));
            saleResponse.setTrxStatus(bundle.getString("trxStatus"));
            saleResponse.setRefNumber(bundle.getString("refNumber"));
            saleResponse.setPrintData(bundle.getString("printData"));
            saleResponse.setMerchantId(bundle.getString("merchantId"));
            saleResponse.setExtDeviceId(bundle.getString("extDeviceId"));
            saleResponse.setHostDateTime(bundle.getString("hostDateTime"));
            saleResponse.setUniqTrxNumber(bundle.getString("uniqTrxNumber"));
            saleResponse.setExtDeviceDateTime(
                    bundle.getString("extDeviceDateTime"));

            response = saleResponse;
        } else if (operation == Operation.VOID) {
            VoidResponse voidResponse = new VoidResponse();
            voidResponse.setAmount(bundle.getLong("amount"));
            voidResponse.setCurrency(bundle.getInt("currency"));
            voidResponse.setOperationCode(bundle.getInt("operationCode"));
            voidResponse.setRespCode(bundle.getString("respCode"));
            voidResponse.setTrxStatus(bundle.getString("trxStatus"));
            voidResponse.setPrintData(bundle.getString("printData"));
            voidResponse.setMerchantId(bundle.getString("merchantId"));
            voidResponse.setExtDeviceId(bundle.getString("extDeviceId"));
            voidResponse.setUniqTrxNumber(bundle.getString("uniqTrxNumber"));
            voidResponse.setExtDeviceDateTime(
                    bundle.getString("extDeviceDateTime"));
            response = voidResponse;
        } else if (operation == Operation.REFUND) {
            RefundResponse refundResponse = new RefundResponse();
            refundResponse.setAmount(bundle.getLong("amount"));
            refundResponse.setCurrency(bundle.getInt("currency"));
            refundResponse.setOperationCode(bundle.getInt("operationCode"));
            refundResponse.setRespCode(bundle.getString("respCode"));
            refundResponse.setTrxStatus(bundle.getString("trxStatus"));
            refundResponse.setPrintData(bundle.getString("printData"));
            refundResponse.setMerchantId(bundle.getString("merchantId"));
            refundResponse.setExtDeviceId(bundle.getString("extDeviceId"));
            refundResponse.setUniqTrxNumber(
                    bundle.getString("uniqTrxNumber"));
            refundResponse.setExtDeviceDateTime(
                    bundle.getString("extDeviceDateTime"));
            response = refundResponse;
        } else if (operation == Operation.BALANCE) {
            // Balance carries no merchant id, device id or unique transaction number, unlike sale,
            // void and refund.
            BalanceResponse balanceResponse = new BalanceResponse();
            balanceResponse.setAmount(bundle.getLong("amount"));
            balanceResponse.setCurrency(bundle.getInt("currency"));
            balanceResponse.setOperationCode(bundle.getInt("operationCode"));
            balanceResponse.setRespCode(bundle.getString("respCode"));
            balanceResponse.setTrxStatus(bundle.getString("trxStatus"));
            balanceResponse.setPrintData(bundle.getString("printData"));
            balanceResponse.setExtDeviceDateTime(
                    bundle.getString("extDeviceDateTime"));
            response = balanceResponse;
        } else if (operation == Operation.RECONCILIATION) {
            // Reconciliation has no amount or currency, so those fields keep their defaults.
            ReconciliationResponse reconciliationResponse = new ReconciliationResponse();
            reconciliationResponse.setOperationCode(
                    bundle.getInt("operationCode"));
            reconciliationResponse.setRespCode(bundle.getString("respCode"));
            reconciliationResponse.setTrxStatus(
                    bundle.getString("trxStatus"));
            reconciliationResponse.setPrintData(
                    bundle.getString("printData"));
            reconciliationResponse.setMerchantId(
                    bundle.getString("merchantId"));
            reconciliationResponse.setExtDeviceId(
                    bundle.getString("extDeviceId"));
            reconciliationResponse.setUniqTrxNumber(
                    bundle.getString("uniqTrxNumber"));
            reconciliationResponse.setExtDeviceDateTime(
                    bundle.getString("extDeviceDateTime"));

            response = reconciliationResponse;
        }

        // These fields are common to every type. A missing "success" key reads as false, and a
        // missing "errorReason" reads as 0. When fromValue returns null, setErrorReason is skipped
        // and the response keeps its default.
        if (response != null) {
            response.setSuccess(bundle.getBoolean("success"));
            ErrorReason errorReason = ErrorReason.fromValue(
                    bundle.getInt("errorReason"));
            if (errorReason != null) {
                response.setErrorReason(errorReason);
            }
        }

        return response;
    }

    /**
     * Always returns a one-element array holding a PRODUCTION chain with three entries in the
     * fixed order ROOT, CAD, TERMINAL, even when some of them are missing.
     */
    public CertificateChain[] getCertificateInfo(Context context) {
        ArrayList<CertificateInfo> certificateInfo = new ArrayList<>();
        CertificateChain certificateChain = new CertificateChain();

        certificateInfo.add(createCertificationInfo(CertificateType.ROOT, context));
        certificateInfo.add(createCertificationInfo(CertificateType.CAD, context));
        certificateInfo.add(createCertificationInfo(CertificateType.TERMINAL, context));
        certificateChain.setType(CertificateChainType.PRODUCTION);
        certificateChain.setChain(certificateInfo);
        return new CertificateChain[]{certificateChain};
    }

    public String[] getPermissions() {
        return AbstractTerminal.getInstance().getPermissions();
    }


    /**
     * Every entry gets its type. Status is MISSING when no certificate is stored or the lookup
     * throws ErrorCodeException, and in that case the expiration date stays unset.
     */
    private CertificateInfo createCertificationInfo(CertificateType type, Context context) {
        CertificateInfo certificationInfo = new CertificateInfo();
        certificationInfo.setType(type);

        X509Certificate x509Certificate;

        try {
            if (type == CertificateType.ROOT) {
                x509Certificate = RklCertChecker.getRootCaCert(context);
            } else if (type == CertificateType.CAD) {
                x509Certificate = RklCertChecker.getCaCert(context);
            } else if (type == CertificateType.TERMINAL) {
                x509Certificate = RklCertChecker.getTerminalCert(context);
            } else {
                // None of the three types above reaches this branch; any other CertificateType
                // value is reported as MISSING.
                x509Certificate = null;
            }

            if (x509Certificate == null) {
                certificationInfo.setStatus(CertificateStatus.MISSING);
            } else {
                certificationInfo.setStatus(getCertificateStatus(x509Certificate));
                certificationInfo.setExpirationDate(x509Certificate.getNotAfter());
            }

        } catch (ErrorCodeException e) {
            certificationInfo.setStatus(CertificateStatus.MISSING);
            e.printStackTrace();
        }

        return certificationInfo;
    }

    /**
     * Creates a Handler on the main looper each time; post queues the runnable and returns at
     * once, so even a call from the main thread runs it later.
     */
    private void mainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Checks only the end of validity, not notBefore. A notAfter strictly earlier than now is
     * EXPIRED, so a notAfter of 1000 ms with now at 1001 ms is expired, while equal times count as
     * OK.
     */
    private CertificateStatus getCertificateStatus(Certificate cert) {
        long currentTime = new Date().getTime();
        return ((X509Certificate) cert).getNotAfter().getTime() < currentTime ?
                CertificateStatus.EXPIRED : CertificateStatus.OK;
    }

    /**
     * Checks run in order, and the first failure throws: null config, then null package name, then
     * the first address, then the CA address. An empty package name passes.
     */
    private void validateConfig(SDKConfig config) throws SDKException {
        if (config != null) {

            if (config.getPackageName() == null) {
                throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_PACKAGE_NAME);
            }

            if (!validateConfigAddress(config.getAriaAddress())) {
                throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_ARIA_ADDRESS);
            }

            if (!validateConfigAddress(config.getCaAddress())) {
                throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_CA_ADDRESS);
            }

        } else {
            throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE);
        }
    }

    /**
     * Host and port must be non-null and non-empty, but protocol and type only need to be
     * non-null; a host of "" fails while any non-null protocol passes.
     */
    private boolean validateConfigAddress(SDKConfig.Address address) {
        return (address != null
                && address.getHost() != null && !address.getHost().isEmpty()
                && address.getPort() != null && !address.getPort().isEmpty()
                && address.getProtocol() != null
                && address.getType() != null);
    }


    /**
     * Receives the onboarding result, on the main thread when it comes from the listener.
     */
    public interface OnboardingCallback {
        void success();

        void error(Throwable throwable);
    }

    public interface ActivityInitable {
        void start(Activity callingActivity, int requestCode);
    }

    /**
     * Launches AriaPaymentActivity with the stored bundle under the key "bundle"; if setBundle was
     * never called, a null bundle is sent.
     */
    private static final class Initer implements ActivityInitable {
        public static final String BUNDLE_OPERATION_KEY = "bundle";

        public Bundle bundle;

        void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void start(Activity callingActivity, int requestCode) {
            Intent intent = new Intent(
                    callingActivity, AriaPaymentActivity.class);
            intent.putExtra(BUNDLE_OPERATION_KEY, bundle);
            // The result returns to callingActivity's onActivityResult with this requestCode.
            callingActivity.startActivityForResult(intent, requestCode);
        }
    }
}
