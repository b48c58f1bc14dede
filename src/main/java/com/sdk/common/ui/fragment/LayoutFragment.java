/*
 * Shows a form layout chosen by id and drives its input controls, turning user actions into
 * FormResult values passed to AbstractLogic.setResult. newInstance stores the id and copies of the
 * Options as arguments. onCreate restores them, indexes the options by control id and derives the
 * layout name. onCreateView inflates the layout and calls bindControls, which re-reads the same
 * layout XML to register each recognised control by name, configure it, and attach pinpad
 * callbacks. On-screen pinpad buttons, and for layout 147 the device pinpad, all edit the single
 * bound editableText. OK, cancel and action controls then read its name, data and secure flag to
 * build the result.
 */
package com.sdk.common.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseCryptoDevice;
import com.torrovik.cardterminal.ui.controls.ActionbarMenuButton;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextView;
import com.torrovik.cardterminal.ui.controls.DynamicalEditText;
import com.torrovik.cardterminal.ui.controls.PinpadBackDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadBaseButton;
import com.torrovik.cardterminal.ui.controls.PinpadBaseImageButton;
import com.torrovik.cardterminal.ui.controls.PinpadCancelDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadNumericDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadSuccessDynamicButton;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.ResourceConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.ResourceLoader;
import com.sdk.common.ui.controls.ActionTarget;
import com.sdk.common.ui.controls.ControlConfigurable;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.resources.ResourcesManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class LayoutFragment extends Fragment {

    private static final String TAG = LayoutFragment.class.getCanonicalName();

    /**
     * Bundle keys shared by newInstance and onSaveInstanceState; onCreate reads both back from
     * either source.
     */
    public static final String KEY_LAYOUT_ID = "CURRENT_LAYOUT_ID";
    public static final String KEY_LAYOUT_OPTIONS = "CURRENT_LAYOUT_OPTIONS";

    private String layoutId;
    private String layoutName;
    private Resources resources;

    /**
     * Held as read from the bundle; onSaveInstanceState casts it back to ArrayList, which matches
     * what getParcelableArrayList returns.
     */
    private List<Option> options;
    /**
     * Deep copies of each option's params keyed by control id; options whose params list is null
     * get no entry.
     */
    private HashMap<String, List<Option.Params>> paramsByControl;
    /**
     * Copy of each Option keyed by control id, read by bindControls; a later option with the same
     * control id replaces an earlier one, and a control with no matching option gets null.
     */
    private HashMap<String, Option> optionsByControl;

    /**
     * Two-way map between control names and views, filled by bindControls; namesByView supplies
     * the field name placed in every FormResult built from an input view.
     */
    private HashMap<String, View> viewsByName = new HashMap<>();
    private HashMap<View, String> namesByView = new HashMap<>();
    private HashSet<View> views = new HashSet<>();

    /**
     * Single input target for pinpad buttons, device pinpad keys, sendResult and the dot-key
     * check; if the layout holds several such views, the last one bound wins.
     */
    private DynamicEditableTextView editableText;

    /**
     * Used by sendResult only when no editableText is bound.
     */
    private DynamicalEditText dynamicEditText;
    /**
     * Pinpad buttons keyed by label: the digit text for numeric buttons, or "back", "cancel" and
     * "enter" for image buttons; handed to the crypto device for layout 147.
     */
    public HashMap<String, View> buttons = new HashMap<String, View>();

    /**
     * Copies each Option so the arguments hold their own objects; a null options list is stored as
     * an empty list rather than null.
     */
    public static LayoutFragment newInstance(final String layoutId, final List<Option> options) {
        final LayoutFragment fragment = new LayoutFragment();

        ArrayList<Option> list = new ArrayList<>();
        if (options != null)
            for (Option option : options) {
                list.add(new Option(option));
            }

        Bundle args = new Bundle();
        args.putString(KEY_LAYOUT_ID, layoutId);
        args.putParcelableArrayList(KEY_LAYOUT_OPTIONS, list);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Inflates the named layout from the loaded resources; onCreateView treats a null result as an
     * unsupported layout.
     */
    private View inflateLayout(String layoutName) {
        return ResourceLoader.inflateLayout(resources, layoutName, ControlClassNames.resourcePackage, getActivity());
    }

    // Walks the layout XML and wires up every recognised control found in it
    private void bindControls(View v, String layoutName) {

        // Opens a parser over the same layout by name, so that attributes of each control element
        // can be read alongside the already inflated view.
        int id = resources.getIdentifier(layoutName, "layout", ControlClassNames.resourcePackage);

        XmlResourceParser parser = resources.getXml(id);
        // Starting at -1 makes the first pass only advance the parser to its first event.
        int tag = -1;
        while (tag != XmlResourceParser.END_DOCUMENT) {
            try {
                if (tag == XmlResourceParser.START_TAG) {
                    String className = parser.getName();
                    if (className != null && ControlClassNames.clickableControlClasses.contains(className)) {
                        // Compiled layout XML gives a reference id as "@" followed by the numeric
                        // resource id, so stripping "@" leaves an int, for example "@123" becomes
                        // 123.
                        String strID = parser.getAttributeValue(ControlClassNames.platformName, "id");
                        if (strID != null) {
                            int resID = Integer.parseInt(strID.replace("@", ""));
                            if (resID > 0) {
                                String clickableViewName = resources.getResourceName(resID);
                                if (clickableViewName != null) {
                                    // Resource names have the form "<resource
                                    // name>:id/control_<name>", so removing the prefix leaves just
                                    // <name> (control_amount gives "amount"); this is the key for
                                    // optionsByControl and for results, and a name without the
                                    // prefix is kept whole.
                                    clickableViewName = clickableViewName.replace(ResourceConfig.getResourceName() + ":id/control_", "");
                                }
                                View sourceView = v.findViewById(resID);
                                Option option = optionsByControl.get(clickableViewName);
                                viewsByName.put(clickableViewName, v.findViewById(resID));
                                namesByView.put(v.findViewById(resID), clickableViewName);
                                views.add(v.findViewById(resID));
                                // setId runs before configureFromXml while the parser still sits
                                // on this control's start tag, so the control can read its own
                                // attributes.
                                if (sourceView instanceof ControlConfigurable) {
                                    ControlConfigurable controlConfigurable = (ControlConfigurable) v.findViewById(resID);
                                    controlConfigurable.setId(clickableViewName);
                                    controlConfigurable.configureFromXml(parser, option);
                                }
                                if(v.findViewById(resID) instanceof PinpadBaseButton){
                                    // The dot key is made visible only for manual-dot amount
                                    // entry; this reads editableText, so it relies on the text
                                    // view appearing earlier in the layout than the dot button.
                                    if(clickableViewName != null && clickableViewName.contains("pinpad_dot") && editableText.getAmountMode() == DynamicEditableTextView.DotMode.MANUAL_DOT){
                                        v.findViewById(resID).setVisibility(View.VISIBLE);
                                    }
                                    bindButton(v.findViewById(resID));
                                }
                                if(v.findViewById(resID) instanceof PinpadBaseImageButton){
                                    bindImageButton(v.findViewById(resID));
                                }
                                if(v.findViewById(resID) instanceof DynamicEditableTextView){
                                    // Each later text view overwrites this field, so only the last
                                    // one found receives input.
                                    editableText = v.findViewById(resID);
                                }
                                if(v.findViewById(resID) instanceof DynamicalEditText){
                                    dynamicEditText = v.findViewById(resID);
                                }
                                // Action controls report through sendResult, which may replace
                                // their result with the bound field's data.
                                if (v.findViewById(resID) instanceof ActionTarget)
                                    ((ActionTarget) v.findViewById(resID)).setAction(this::sendResult);

                                if (v.findViewById(resID) instanceof ActionbarMenuButton) {

                                    // The action bar menu button cancels the form: it reports a
                                    // user-cancelled result, then resets the application.
                                    v.findViewById(resID).setOnClickListener(view -> {
                                        FormResult formResult = new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code());
                                        AbstractLogic.getInstance().setResult(formResult);
                                        AbstractLogic.getInstance().resetApplication();
                                    });
                                }

                            }
                        }
                    }
                }
                // next() returns END_DOCUMENT after the last event, which ends the loop.
                tag = parser.next();
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
            }
        }
        parser.close();
    }

    /**
     * Receives key events from the device pinpad, registered in onCreateView for layout 147 only.
     * Each event is posted to the main looper because it changes views, and it acts only while the
     * text view is in PIN mode. A digit appends a space instead of the digit, so the field
     * reflects only the PIN length; OK and cancel do nothing here.
     */
    private BaseCryptoDevice.PinPadCallback pinPadCallback = new BaseCryptoDevice.PinPadCallback() {
        @Override
        public void onNumPressed() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (editableText != null && editableText.getMode() == Editable.InputMode.PIN)
                    editableText.appendInput(" ");
            });
        }

        @Override
        public void onBackPressed() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (editableText != null && editableText.getMode() == Editable.InputMode.PIN) {
                    editableText.deleteLast();
                }
            });
        }

        @Override
        public void onClearPressed() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (editableText != null && editableText.getMode() == Editable.InputMode.PIN) {
                    editableText.clearInput();
                }
            });
        }

        @Override
        public void onOkPressed() {
        }

        @Override
        public void onCancelPressed() {
        }
    };

    /**
     * Handles results from ActionTarget controls. A null result counts as user cancellation.
     * Otherwise, if an input field is bound, its name, data and secure flag replace the incoming
     * result and only the incoming error code is kept. Nothing is sent when that data is null or
     * invalid, and empty data is allowed here. With no field bound, the result passes through
     * unchanged; editableText takes precedence over dynamicEditText.
     */
    private void sendResult(FormResult ef) {

        if (ef == null) {
            FormResult errFormResult = new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code());
            AbstractLogic.getInstance().setResult(errFormResult);
        } else {
            if (editableText != null) {
                String tmpName = namesByView.get(editableText);
                String tmpData = editableText.getData();
                boolean secured = editableText.isSecure();
                if (tmpData != null && editableText.isValid()) {
                    FormResult result = new FormResult(tmpName, tmpData, ef.getErrorCode(), secured);
                    AbstractLogic.getInstance().setResult(result);
                }
            } else if(dynamicEditText != null){
                String tmpName = namesByView.get(dynamicEditText);
                String tmpData = dynamicEditText.getData();
                boolean secured = dynamicEditText.isSecure();
                if (tmpData != null && dynamicEditText.isValid()) {
                    FormResult result = new FormResult(tmpName, tmpData, ef.getErrorCode(), secured);
                    AbstractLogic.getInstance().setResult(result);
                }
            }else {
                AbstractLogic.getInstance().setResult(ef);
            }
        }
    }

    /**
     * Callbacks for text pinpad buttons; every action except cancel works on editableText and does
     * nothing when none is bound.
     */
    private PinpadBaseButton.Callback textButtonCallback = new PinpadBaseButton.Callback() {
        @Override
        public void onInput(String input) {
            if (editableText != null) {
                editableText.appendInput(input);
            }
        }

        @Override
        public void onBackPressed() {
            if (editableText != null) {
                // Back on an empty field cancels the form, but only in PIN mode; an empty non-PIN
                // field ignores it. Otherwise the last character goes, for example "12" becomes
                // "1". Null data also takes the deleteLast branch.
                if(editableText.getData() != null && editableText.getData().isEmpty()){
                    if (editableText.getMode() == Editable.InputMode.PIN)
                        AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code()));
                }else editableText.deleteLast();
            }
        }

        @Override
        public void onClearPressed() {
            if (editableText != null) {
                editableText.clearInput();
            }
        }

        @Override
        public void onOkPressed() {
            if (editableText != null) {
                String tmpName = namesByView.get(editableText);
                String tmpData = editableText.getData();
                boolean secure = editableText.isSecure();
                // OK needs data that is non-empty and valid; otherwise nothing is sent and the
                // form stays open. On success the result carries ERROR_OK along with the field's
                // name from namesByView.
                if (tmpData != null && tmpData.length() > 0 && editableText.isValid()) {
                    FormResult result = new FormResult(tmpName, tmpData, ErrorCode.CommonError.ERROR_OK.code(), secure);
                    AbstractLogic.getInstance().setResult(result);
                }
            }
        }

        @Override
        public void onCancelPressed() {
            // Cancel always reports user cancellation, whether or not a text field is bound.
            AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code()));
        }
    };

    /**
     * Same handling as textButtonCallback, for image pinpad buttons; the two callbacks must be
     * kept in step.
     */
    private PinpadBaseImageButton.Callback imageButtonCallback = new PinpadBaseImageButton.Callback() {
        @Override
        public void onInput(String input) {
            if (editableText != null) {
                editableText.appendInput(input);
            }
        }

        @Override
        public void onBackPressed() {
            if (editableText != null) {
                if(editableText.getData() != null && editableText.getData().isEmpty()){
                    if (editableText.getMode() == Editable.InputMode.PIN)
                        AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code()));
                }else editableText.deleteLast();
            }
        }

        @Override
        public void onClearPressed() {
            if (editableText != null) {
                editableText.clearInput();
            }
        }

        @Override
        public void onOkPressed() {
            if (editableText != null) {
                String tmpName = namesByView.get(editableText);
                String tmpData = editableText.getData();
                boolean secure = editableText.isSecure();
                if (tmpData != null && tmpData.length() > 0 && editableText.isValid()) {
                    FormResult result = new FormResult(tmpName, tmpData, ErrorCode.CommonError.ERROR_OK.code(), secure);
                    AbstractLogic.getInstance().setResult(result);
                }
            }
        }

        @Override
        public void onCancelPressed() {
            AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_USER_CANCELLED.code()));
        }
    };

    /**
     * Attaches the image callback to the button and records back, cancel and success buttons under
     * "back", "cancel" and "enter"; any other image button gets the callback but no map entry.
     */
    private void bindImageButton(PinpadBaseImageButton button){
        button.setCallback(imageButtonCallback);

        String text = null;
        if(button instanceof PinpadBackDynamicButton){
            text = "back";
        } else if(button instanceof PinpadCancelDynamicButton){
            text = "cancel";
        } else if(button instanceof PinpadSuccessDynamicButton){
            text = "enter";
        }
        if (text != null) buttons.put(text, button);
    }


    /**
     * Attaches the text callback and records a numeric button under its shown text, so a key
     * showing "5" is stored as "5"; a repeated label replaces the earlier button, and non-numeric
     * text buttons get the callback but no map entry.
     */
    private void bindButton(PinpadBaseButton button) {
        button.setCallback(textButtonCallback);
        String text = null;
        if (button instanceof PinpadNumericDynamicButton) {
            text = ((PinpadNumericDynamicButton)button).getText().toString();
        }
        if (text != null) buttons.put(text, button);
    }

    /**
     * Hides the soft keyboard through the focused view's window token; does nothing when no view
     * has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(getActivity().getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no saved state, so the id and options come from the arguments
        // set by newInstance.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getString(KEY_LAYOUT_ID);
            options = savedInstanceState.getParcelableArrayList(KEY_LAYOUT_OPTIONS);
        }

        // The maps are rebuilt from copies on every creation, so they never share objects with the
        // saved option list.
        paramsByControl = new HashMap<>();
        optionsByControl = new HashMap<>();
        if (options != null) for (Option option : options) {
            List<Option.Params> params = new ArrayList<>();
            if (option.getParams() != null) {
                for (Option.Params param : option.getParams()) {
                    params.add(new Option.Params(param));
                }
                paramsByControl.put(option.getControlId(), params);
            }

            optionsByControl.put(option.getControlId(), new Option(option));
        }

        if (layoutId != null) {
            // Layout resources are named "layout_" plus the id; for example, id 147 gives
            // "layout_147".
            layoutName = "layout_" + layoutId;
            resources = ResourcesManager.getInstance(getContext()).getResources(ResourcesManager.ResourceType.LAYOUT);
            Log.d("LayoutName", layoutName);
        } else {
            // Without a layout id the form reports ERROR_NO_SUPPORT, and layoutName and resources
            // stay null.
            AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_NO_SUPPORT.code()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Binding needs a view: when inflation fails, ERROR_NO_SUPPORT is reported and a null view
        // is returned.
        View v = inflateLayout(layoutName);
        if (v != null) {
            bindControls(v, layoutName);
            // Only layout id 147 with bound buttons hands the callback and button map to the
            // device pinpad, the map once the form is laid out (the buttons' places are known
            // then). onDestroyView clears both under the same condition.
            if (buttons != null && !buttons.isEmpty() && layoutId.equals(String.valueOf(147))) {
                AbstractTerminal.getInstance().getCryptoDevice().setPinPadCallback(pinPadCallback);
                // The listener fires again on each later layout change and resends the same map,
                // so the device always receives it after the buttons have been placed.
                v.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                        AbstractTerminal.getInstance().getCryptoDevice().setPinPadUIButtons(buttons));
            }
        } else {
            AbstractLogic.getInstance().setResult(new FormResult("", "", ErrorCode.CommonError.ERROR_NO_SUPPORT.code()));
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saves the original option list rather than the copied maps, which onCreate rebuilds from
        // it.
        outState.putString(KEY_LAYOUT_ID, this.layoutId);
        outState.putParcelableArrayList(KEY_LAYOUT_OPTIONS, (ArrayList<Option>) this.options);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Clearing before super.onDestroyView means the device no longer holds this fragment's
        // callback or button views once they are torn down.
        if (buttons != null && !buttons.isEmpty() && layoutId.equals("147")) {
            AbstractTerminal.getInstance().getCryptoDevice().setPinPadCallback(null);
            AbstractTerminal.getInstance().getCryptoDevice().setPinPadUIButtons(null);
        }
        hideKeyboard();
        super.onDestroyView();
    }
}
