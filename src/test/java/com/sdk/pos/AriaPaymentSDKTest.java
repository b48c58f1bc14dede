package com.sdk.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sdk.common.AbstractLogic;
import com.sdk.common.ResourceConfig;
import com.sdk.common.remotekeyload.RemoteKeyLoaderImpl;
import com.sdk.common.services.aria.AriaCertService;
import com.sdk.common.services.aria.AriaFileService;
import com.sdk.pos.response.BalanceResponse;
import com.sdk.pos.response.ErrorReason;
import com.sdk.pos.response.ReconciliationResponse;
import com.sdk.pos.response.RefundResponse;
import com.sdk.pos.response.Response;
import com.sdk.pos.response.SaleResponse;
import com.sdk.pos.response.VoidResponse;
import com.torrovik.asap.Transport;
import com.torrovik.asap.TransportHolder;
import com.torrovik.asap.crypto.TestPki;
import com.torrovik.asap.init.TerminalClient;
import com.torrovik.cardterminal.hal.AbstractTerminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The SDK as a merchant app calls it: init, ECR credentials, the payment operations
 * ending in the activity's result, the result decoded, the permissions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AriaPaymentSDKTest {

    private final AriaPaymentSDK sdk = AriaPaymentSDK.getInstance();
    private Context context;

    private static SDKConfig config(String packageName, SDKConfig.Address aria, SDKConfig.Address ca) {
        SDKConfig config = new SDKConfig();
        config.setPackageName(packageName);
        config.setAriaAddress(aria);
        config.setCaAddress(ca);
        return config;
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    private void init() throws SDKException {
        sdk.init(context, config(context.getPackageName(), new SDKConfig.Address("127.0.0.1", "8080"),
                new SDKConfig.Address("127.0.0.1", "8081", SDKConfig.Address.Protocol.HTTP,
                        SDKConfig.Address.AddressType.IP)));
    }

    private SDKErrorCode initError(SDKConfig config) {
        try {
            sdk.init(context, config);
        } catch (SDKException e) {
            return e.getErrorCode();
        }
        throw new AssertionError("config accepted");
    }

    @Test
    public void initChecksTheConfigThenSetsUpTerminalFilesAndServices() throws Exception {
        SDKConfig.Address address = new SDKConfig.Address("127.0.0.1", "8080");
        assertEquals(SDKErrorCode.NOT_CONFIGURABLE, initError(null));
        assertEquals(SDKErrorCode.NOT_CONFIGURABLE_PACKAGE_NAME, initError(config(null, address, address)));
        assertEquals(SDKErrorCode.NOT_CONFIGURABLE_ARIA_ADDRESS,
                initError(config("com.host", new SDKConfig.Address("127.0.0.1", ""), address)));
        assertEquals(SDKErrorCode.NOT_CONFIGURABLE_CA_ADDRESS, initError(config("com.host", address, null)));
        init();
        assertEquals(Transport.TransportMode.TWO_POINT, TransportHolder.getMode());
        assertEquals(context.getPackageName(), TerminalClient.getInstance().getPackageName());
        assertEquals("com.torrovik.cardterminal", ResourceConfig.getResourceName());
        assertTrue(AbstractLogic.getInstance() instanceof PaymentLogic);
        assertTrue(AbstractTerminal.getInstance().getCryptoDevice().getRKL() instanceof RemoteKeyLoaderImpl);
        assertTrue(new File(context.getFilesDir(), "conffiles/DEF.LNG").isFile());
        // Both servers at the configured addresses (DNS name and IP kept apart).
        assertEquals("http://127.0.0.1:8080", AriaFileService.getInstance().getBaseUrl(context));
        assertEquals("http://127.0.0.1:8081", AriaCertService.getInstance().getBaseUrl(context));
    }

    @Test
    public void clientCredentialsNeedThePinnedRootAndAPrivateKey() throws Exception {
        TestPki pki = new TestPki("ecr");
        try {
            sdk.setClientCertificates(pki.chainPem());
            fail("a chain under another root is refused");
        } catch (SDKException e) {
            assertEquals(SDKErrorCode.CERT_INCORRECT_CHAIN, e.getErrorCode());
        }
        sdk.setClientPrivateKey(pki.privateKeyPem());
        try {
            sdk.setClientPrivateKey("-----BEGIN PRIVATE KEY-----\nAAAA\n-----END PRIVATE KEY-----\n");
            fail("no key in the text");
        } catch (SDKException e) {
            assertEquals(SDKErrorCode.INCORRECT_KEY, e.getErrorCode());
        }
    }

    /**
     * Starts the operation from a host activity and runs the payment activity it asked for until
     * it finishes; returns the operation bundle it was started with and its result.
     */
    private Object[] run(AriaPaymentActivity.Initable operation) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        operation.start(host, 7);
        org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, request.requestCode);
        assertEquals(AriaPaymentActivity.class.getName(), request.intent.getComponent().getClassName());

        AriaPaymentActivity activity = Robolectric.buildActivity(AriaPaymentActivity.class, request.intent).setup().get();
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return new Object[]{request.intent.getBundleExtra("bundle"), shadowOf(activity).getResultIntent()};
    }

    @Test
    public void paymentOperationsEndWithTheActivityResult() throws Exception {
        init();
        // No client chain under the pinned root can be set here, so the exchange stops in INIT and
        // the result carries the operation alone.
        Object[] sale = run(sdk.sale("1050", "643"));
        Bundle bundle = (Bundle) sale[0];
        assertEquals("SALE", bundle.getString("operation"));
        assertEquals(1050L, bundle.getLong("amount"));
        assertEquals(643, bundle.getInt("currency"));
        Intent result = (Intent) sale[1];
        assertEquals(AriaPaymentSDK.Operation.SALE, result.getSerializableExtra("operation"));
        assertFalse(result.hasExtra("response"));
        assertNull(sdk.parseResponse(result));

        Object[][] others = {
                run(sdk.cancel("500", "643", "000123")),
                run(sdk.refund("700", "978", "000456")),
                run(sdk.balance("643")),
                run(sdk.reconciliation())};
        AriaPaymentSDK.Operation[] operations = {AriaPaymentSDK.Operation.VOID,
                AriaPaymentSDK.Operation.REFUND, AriaPaymentSDK.Operation.BALANCE,
                AriaPaymentSDK.Operation.RECONCILIATION};
        for (int i = 0; i < others.length; i++) {
            assertEquals(operations[i].name(), ((Bundle) others[i][0]).getString("operation"));
            assertEquals(operations[i], ((Intent) others[i][1]).getSerializableExtra("operation"));
        }
        assertEquals("000123", ((Bundle) others[0][0]).getString("receipt"));
        assertEquals("000456", ((Bundle) others[1][0]).getString("receipt"));
        assertEquals(978, ((Bundle) others[1][0]).getInt("currency"));

        try {
            sdk.sale("10.50", "643");
            fail("amounts are integer strings");
        } catch (NumberFormatException expected) {
        }
    }

    private static Intent result(AriaPaymentSDK.Operation operation, Bundle response) {
        Intent intent = new Intent().putExtra("operation", operation);
        return response == null ? intent : intent.putExtra("response", response);
    }

    @Test
    public void parseResponseReadsTheResultOfEachOperation() {
        Bundle sale = new Bundle();
        sale.putLong("amount", 3_000_000_000L);
        sale.putInt("currency", 643);
        sale.putInt("readType", 2);
        sale.putString("pan", "621234******0019");
        sale.putString("refNumber", "R77");
        sale.putString("respCode", "00");
        sale.putBoolean("success", true);
        sale.putInt("errorReason", ErrorReason.NO_ERROR.value);
        SaleResponse saleResponse = (SaleResponse) sdk.parseResponse(result(AriaPaymentSDK.Operation.SALE, sale));
        assertEquals(3_000_000_000L, saleResponse.getAmount());
        assertEquals(643, saleResponse.getCurrency());
        assertEquals(2, saleResponse.getReadType());
        assertEquals("621234******0019", saleResponse.getPan());
        assertEquals("R77", saleResponse.getRefNumber());
        assertEquals("00", saleResponse.getRespCode());
        assertTrue(saleResponse.isSuccess());
        assertEquals(ErrorReason.NO_ERROR, saleResponse.getErrorReason());

        Bundle declined = new Bundle();
        declined.putString("trxStatus", "DECLINED");
        declined.putInt("errorReason", ErrorReason.REFUSED_BY_HOST.value);
        VoidResponse voidResponse = (VoidResponse) sdk.parseResponse(result(AriaPaymentSDK.Operation.VOID, declined));
        assertEquals("DECLINED", voidResponse.getTrxStatus());
        assertFalse(voidResponse.isSuccess());
        assertEquals(ErrorReason.REFUSED_BY_HOST, voidResponse.getErrorReason());

        Bundle unknownReason = new Bundle();
        unknownReason.putInt("errorReason", 9);
        Response refund = sdk.parseResponse(result(AriaPaymentSDK.Operation.REFUND, unknownReason));
        assertTrue(refund instanceof RefundResponse);
        assertEquals(ErrorReason.OTHER_ERROR, refund.getErrorReason());
        assertTrue(sdk.parseResponse(result(AriaPaymentSDK.Operation.BALANCE, new Bundle())) instanceof BalanceResponse);
        // Bundle defaults: no "errorReason" reads as 0.
        Response reconciliation = sdk.parseResponse(result(AriaPaymentSDK.Operation.RECONCILIATION, new Bundle()));
        assertTrue(reconciliation instanceof ReconciliationResponse);
        assertEquals(ErrorReason.CANCELLED_BY_USER_OR_USER_TIMEOUT, reconciliation.getErrorReason());

        assertNull(sdk.parseResponse(result(AriaPaymentSDK.Operation.SALE, null)));
        try {
            sdk.parseResponse(new Intent());
            fail("a result without extras");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void permissionsAreTheTerminalsOnes() throws Exception {
        init();
        List<String> permissions = Arrays.asList(sdk.getPermissions());
        assertEquals(19, permissions.size());
        assertTrue(permissions.contains("com.pos.permission.EMVCORE"));
        assertTrue(permissions.contains("android.permission.READ_PHONE_STATE"));
        // API 28 and later also need the foreground service permission.
        assertTrue(permissions.contains("android.permission.FOREGROUND_SERVICE"));
    }
}
