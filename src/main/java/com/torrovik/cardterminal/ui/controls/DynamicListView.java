package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.ListView;

import com.sdk.common.ResourceConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.adapter.OptionsAdapter;
import com.sdk.common.ui.controls.ActionTarget;
import com.sdk.common.ui.controls.ActionCallback;
import com.sdk.common.ui.controls.ControlConfigurable;

/**
 * A custom {@link ListView} that dynamically configures its adapter and behavior
 * from XML attributes.
 *
 * <p>This view uses {@link OptionsAdapter} to display a list of {@link Option.Params}
 * items, where each cell layout is defined in XML. It also supports action binding
 * through {@link ActionCallback}.</p>
 *
 * <p>When an item is clicked, the selected parameter is returned via
 * {@link FormResult} if the calling context matches the configuration.</p>
 *
 * <p>Implements:</p>
 * <ul>
 *     <li>{@link ControlConfigurable} — to configure from XML</li>
 *     <li>{@link ActionTarget} — to handle user actions</li>
 * </ul>
 *
 * @see ListView
 * @see OptionsAdapter
 * @see ControlConfigurable
 * @see ActionTarget
 */
public class DynamicListView extends ListView implements ControlConfigurable, ActionTarget {

    /** XML attribute key for the cell layout resource */
    private static final String CELL_LAYOUT_ATTR = "list_cell_layout";

    // --------------------------
    // Constructors
    // --------------------------
    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Adapter responsible for rendering list cells */
    private OptionsAdapter adapter;

    /** Action to be performed on item selection */
    private ActionCallback action;

    /** Control identifier */
    protected String controlId;

    // --------------------------
    // ControlConfigurable interface
    // --------------------------

    @Override
    public void setAction(ActionCallback action) {
        this.action = action;
    }

    @Override
    public void setId(String id) {
        this.controlId = id;
    }

    @Override
    public void configureFromXml(XmlResourceParser parser, Option option) {

        // Nothing to display if no parameters available
        if ((option == null) || (option.getParams() == null)) {
            return;
        }

        // Retrieve cell layout resource name from XML attributes
        String cellLayout = parser.getAttributeValue(ControlClassNames.sdkVersion, CELL_LAYOUT_ATTR);

        // Initialize and assign adapter with provided parameters
        adapter = new OptionsAdapter(getContext(), cellLayout, option.getParams());
        setAdapter(adapter);

        // Handle item click events
        setOnItemClickListener((parent, v, position, id) -> {
            if (adapter == null) return;

            Option.Params selectedParam = adapter.getOption(position);

            // Ensure context matches resource configuration before dispatching action
            if ((getContext().getClass().equals(ResourceConfig.getResourceClass())) && (action != null)) {
                // The result code is the row position offset by 8000. For example, the third row
                // (position 2) sends "8002".
                action.onAction(new FormResult(controlId, selectedParam.getParamId(), String.valueOf(position + 8000)));
            }
        });
    }
}
