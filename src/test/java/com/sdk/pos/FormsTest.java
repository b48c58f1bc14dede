package com.sdk.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemProperties;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pos.sdk.security.PosSecurityManager;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.fragment.LayoutFragment;
import com.sdk.common.ui.resources.ResourcesManager;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Forms: a form of layouts.apk shown by PaymentLogic in AriaPaymentActivity, its controls
 * bound to the options, the input returned as a FormResult; the PIN screen's keys and events shared
 * with the terminal's crypto device; the form resources read from files/conffiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FormsTest {

    private static final String FORMS_PACKAGE = "com.torrovik.cardterminal";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Context context;
    private AriaPaymentActivity activity;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // As the host does: the SDK sets up the terminal, the form files and the translations.
        SDKConfig config = new SDKConfig();
        config.setPackageName(context.getPackageName());
        config.setAriaAddress(new SDKConfig.Address("127.0.0.1", "8080"));
        config.setCaAddress(new SDKConfig.Address("127.0.0.1", "8081"));
        AriaPaymentSDK.getInstance().init(context, config);
        activity = Robolectric.buildActivity(AriaPaymentActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        worker.shutdownNow();
    }

    private static List<Option> options(String json) {
        return new Gson().fromJson(json, new TypeToken<List<Option>>() { }.getType());
    }

    private Future<FormResult> show(int formId, String optionsJson, long timeout) {
        List<Option> options = options(optionsJson);
        return worker.submit(() -> PaymentLogic.getInstance().showForm(formId, options, timeout));
    }

    /** Runs the main looper until the activity shows the form's view. */
    private View shownForm(Object formId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Fragment fragment = activity.getCurrentFragment();
            if (fragment instanceof LayoutFragment && fragment.getView() != null
                    && String.valueOf(formId).equals(fragment.requireArguments().getString(LayoutFragment.KEY_LAYOUT_ID))) {
                return fragment.getView();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("form " + formId + " not shown");
    }

    /** The form's answer; the main looper runs meanwhile, as the forms need it. */
    private static FormResult answer(Future<FormResult> result) throws Exception {
        for (int i = 0; i < 500 && !result.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get(1, TimeUnit.SECONDS);
    }

    private View control(View form, String idName) {
        Resources layouts = ResourcesManager.getInstance(context).getResources(ResourcesManager.ResourceType.LAYOUT);
        View view = form.findViewById(layouts.getIdentifier(idName, "id", FORMS_PACKAGE));
        assertTrue(idName, view != null);
        return view;
    }

    @Test
    public void formReturnsTypedValueWithButtonCode() throws Exception {
        Future<FormResult> result = show(200, "[{\"CONTROL_ID\":\"prompt\",\"CONTROL_TYPE\":\"STATIC\","
                + "\"PARAMS\":[{\"PARAM_ID\":\"1\",\"VALUE\":\"Table number\"}]},"
                + "{\"CONTROL_ID\":\"input\",\"EDIT_MASK\":\"NUM_1_6\"}]", 5000);
        View form = shownForm(200);

        assertEquals("Table number", ((TextView) control(form, "control_prompt")).getText().toString());
        control(form, "pinpad_4").performClick();
        control(form, "pinpad_0").performClick();
        control(form, "pinpad_2").performClick();
        control(form, "pinpad_back").performClick();
        control(form, "pinpad_7").performClick();
        assertEquals("407", ((TextView) control(form, "control_input")).getText().toString());
        control(form, "control_ok").performClick();

        FormResult formResult = answer(result);
        assertEquals("input", formResult.getIdControl());
        assertEquals("407", formResult.getValue());
        assertEquals("0", formResult.getErrorCode());
        assertFalse(formResult.isSecure());
        assertFalse(formResult.isExpiredTimeout());
    }

    @Test
    public void listRowAndFormEnds() throws Exception {
        // A list row answers 8000 + its position with the row's param id.
        Future<FormResult> result = show(201, "[{\"CONTROL_ID\":\"title\",\"PARAMS\":[{\"PARAM_ID\":\"1\",\"VALUE\":\"Pay by\"}]},"
                + "{\"CONTROL_ID\":\"list\",\"PARAMS\":[{\"PARAM_ID\":\"CARD\",\"VALUE\":\"Card\"},"
                + "{\"PARAM_ID\":\"CASH\",\"VALUE\":\"Cash\"}]}]", 5000);
        View form = shownForm(201);
        ListView list = (ListView) control(form, "control_list");
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Cash", ((TextView) control(row, "cell_text")).getText().toString());
        list.performItemClick(row, 1, 1);
        FormResult formResult = answer(result);
        assertEquals("list", formResult.getIdControl());
        assertEquals("CASH", formResult.getValue());
        assertEquals("8001", formResult.getErrorCode());

        // OK on an empty field sets no result: the form waits out its timeout.
        result = show(200, "[{\"CONTROL_ID\":\"input\",\"EDIT_MASK\":\"NUM_1_6\"}]", 500);
        control(shownForm(200), "control_ok").performClick();
        assertTrue(answer(result).isExpiredTimeout());
        // Nor does OK on an amount field nothing was typed into.
        result = show(200, "[{\"CONTROL_ID\":\"input\",\"EDIT_MASK\":\"AMOUNT_2_1\"}]", 500);
        control(shownForm(200), "control_ok").performClick();
        assertTrue(answer(result).isExpiredTimeout());

        // The back key cancels the shown form.
        result = show(303, "[]", 5000);
        shownForm(303);
        activity.onBackPressed();
        assertEquals("2000", answer(result).getErrorCode());

        // A form id with no layout answers "not supported".
        result = show(999, "[]", 5000);
        assertEquals("2", answer(result).getErrorCode());
    }

    @Test
    public void everyFormTheCodeShowsBindsItsText() throws Exception {
        // Form id, option control id and param id as the code builds them, the view's id name.
        String[][] forms = {
                {"106", "2", "1", "control_2"},                       // ErrorFormBuilder, ECR result
                {"115", "1", "1", "control_1"},                       // ECR result and receipt
                {"302", "2", "1", "control_2"},                       // MessageExecutor error
                {"303", "2", "1", "control_2"},                       // MessageExecutor retry
                {"189", FORMS_PACKAGE + ":id/check", "CHECK_VALUE", "check"},   // stop lists
                {"301", FORMS_PACKAGE + ":id/check", "CHECK_VALUE", "check"}};  // emulator receipt
        for (String[] form : forms) {
            PaymentLogic.getInstance().showFormAsync(Integer.parseInt(form[0]), options("[{\"CONTROL_ID\":\""
                    + form[1] + "\",\"PARAMS\":[{\"PARAM_ID\":\"" + form[2] + "\",\"VALUE\":\"Text " + form[0] + "\"}]}]"));
            String shown = ((TextView) control(shownForm(form[0]), form[3])).getText().toString();
            assertEquals("Text " + form[0], shown.trim());
        }
        for (int plain : new int[]{104, 176, 177}) {
            PaymentLogic.getInstance().showForm(plain, true);
            shownForm(plain);
        }
        // The certificate notice, shown by AriaPaymentActivity under its name.
        activity.showFragment(LayoutFragment.newInstance("cert_expire", options(
                "[{\"CONTROL_ID\":\"cert_expire_msg\",\"PARAMS\":[{\"PARAM_ID\":\"CERT_EXPIRE\",\"VALUE\":\"Expired\"}]}]")));
        assertEquals("Expired", ((TextView) control(shownForm("cert_expire"), "control_cert_expire_msg")).getText().toString());
    }

    @Test
    public void formImagesComeFromDrawablesApk() throws Exception {
        // The form's layout comes from files/conffiles/layouts.apk, its key images and
        // backgrounds from drawables.apk beside it.
        show(200, "[{\"CONTROL_ID\":\"input\",\"EDIT_MASK\":\"NUM_1_6\"}]", 5000);
        View form = shownForm(200);
        Drawable back = ((ImageButton) control(form, "pinpad_back")).getDrawable();
        assertTrue(back instanceof BitmapDrawable);
        assertEquals(160, ((BitmapDrawable) back).getBitmap().getWidth());
        Drawable key = control(form, "pinpad_1").getBackground();
        assertTrue(key instanceof GradientDrawable);
        assertEquals(0xFFE0E0E0, ((GradientDrawable) key).getColor().getDefaultColor());
    }

    @Test
    public void pinPadHandsItsKeysToTheCryptoDevice() throws Exception {
        // The PIN screen as the card flow shows it (the field takes the PIN length from its
        // option); the device gets the screen's keys and its key events fill the field.
        BaseCryptoDevice crypto = AbstractTerminal.getInstance().getCryptoDevice();
        List<Option> pinField = options("[{\"CONTROL_ID\":\"pin\",\"EDIT_MASK\":\"PIN_4_6\"}]");
        // A DUKPT initial key and KSN (ANSI X9.24-1 test key), so the entry has a PIN key.
        byte[] tik = new BigInteger("016AC292FAA1315B4D858AB3A3D7D5933AFFFF9876543210E00001", 16).toByteArray();
        tik = Arrays.copyOfRange(tik, 1, tik.length);
        crypto.saveTIK(tik, tik, tik);
        SystemProperties.set("ro.pos.ped.pin", "2468");
        // As the card kernel does: the entry starts right after the form is asked for, before it is laid out;
        // the keys are pressed once the form shows (a key a second).
        SystemProperties.set("ro.pos.ped.keydelay", "1000");
        worker.submit(() -> PaymentLogic.getInstance().showFormAsync(crypto.getPinScreenId(), pinField)).get();
        assertEquals(0, crypto.startOnlinePinEntry("4012345678909", null));
        View form = shownForm(147);
        byte[] block = new byte[64];
        int length = 0;
        for (int i = 0; i < 1000 && (length = crypto.onlinePinEntered(block)) == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(8, length);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("****", ((TextView) control(form, "control_pin")).getText().toString());

        // Key 5 (fifth) and enter (twelfth) where the form shows them: left, top, right, bottom.
        byte[] layout = PosSecurityManager.getDefault().keyLayout;
        assertArrayEquals(bounds(control(form, "pinpad_5")), Arrays.copyOfRange(layout, 32, 40));
        assertArrayEquals(bounds(control(form, "pinpad_enter")), Arrays.copyOfRange(layout, 88, 96));
    }

    private static byte[] bounds(View key) {
        int[] at = new int[2];
        key.getLocationOnScreen(at);
        assertTrue(key.getWidth() > 0);
        int[] edges = {at[0], at[1], at[0] + key.getWidth(), at[1] + key.getHeight()};
        byte[] bytes = new byte[8];
        for (int i = 0; i < 4; i++) {
            bytes[2 * i] = (byte) (edges[i] >> 8);
            bytes[2 * i + 1] = (byte) edges[i];
        }
        return bytes;
    }
}
