/*
 * List adapter that shows Option.Params rows using one named layout from
 * ControlClassNames.resourcePackage. getView reuses or inflates the row view. bindOption then
 * parses the same layout's XML again, finds the DynamicTextView and DynamicImageView elements,
 * resolves their ids, and writes the option's value into each matching DynamicTextView. The
 * constructor fetches the layout Resources once, and both inflation and parsing use them.
 */
package com.sdk.common.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrovik.cardterminal.ui.controls.DynamicTextView;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.ControlClassNames;
import com.sdk.common.ui.ResourceLoader;
import com.sdk.common.ui.resources.ResourcesManager;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OptionsAdapter extends BaseAdapter {
    private String layoutName;
    private List<Option.Params> options;
    private Context context;
    private Resources resources;

    public OptionsAdapter(Context context, String layoutName, List<Option.Params> options) {
        this.context = context;
        this.options = options;
        this.layoutName = layoutName;
        resources = ResourcesManager.getInstance(context).getResources(ResourcesManager.ResourceType.LAYOUT);
    }

    private void bindOption(View view, String layoutName, Option.Params option) {
        if (null == layoutName) {
            return;
        }

        int layoutResourceId = 0;
        XmlResourceParser layoutParser;

        layoutResourceId = resources.getIdentifier(layoutName, "layout", ControlClassNames.resourcePackage);
        layoutParser = resources.getXml(layoutResourceId);

        //render data
        String tag;
        String idName;
        int rId;

        View component;

        // Starts at -1, so the first pass does no tag check and only moves the parser to its first
        // event.
        int nodetype = -1;
        while (nodetype != XmlPullParser.END_DOCUMENT) {
            if (nodetype == XmlPullParser.START_TAG) {
                tag = layoutParser.getName();
                if (tag != null &&
                        (tag.equals(ControlClassNames.dynamicTextViewClassName)
                                || tag.equals(ControlClassNames.dynamicImageViewClassName))) {

                    idName = layoutParser.getAttributeValue(ControlClassNames.platformName, "id");
                    if (idName != null) {
                        // Expects the id attribute as "@" followed by a decimal resource id, so
                        // "@123" gives 123. Any other form makes parseInt throw
                        // NumberFormatException.
                        rId = Integer.parseInt(idName.replace("@", ""));
                        if (rId > 0) {
                            component = view.findViewById(rId);
                            // Image views are matched by tag as well, but only DynamicTextView
                            // components receive the option text.
                            if (component instanceof DynamicTextView) {
                                ((DynamicTextView) component).setText(option.getValue());
                            }
                        }
                    }
                }
            }
            try {
                // Exceptions are only printed: nodetype keeps its previous value and the loop
                // calls next again.
                nodetype = layoutParser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        layoutParser.close();
    }

    @Override
    public int getCount() {
        // A null options list reports zero rows.
        return options != null ? options.size() : 0;
    }

    @Override
    public Object getItem(int index) {
        return options != null ? options.get(index) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View rowView;

        rowView = convertView;

        // Only new rows are inflated, but binding below runs on every call, so a recycled row
        // shows the option for its new position.
        if (rowView == null) {
            rowView = ResourceLoader.inflateLayout(resources, layoutName, ControlClassNames.resourcePackage, context);
        }

        // If inflation returns null, an empty View is returned so the list still gets a non-null
        // row.
        if (null != rowView) {
            Option.Params option = getOption(position);
            bindOption(rowView, layoutName, option);

            return rowView;
        } else
            return new View(context);

    }

    public Option.Params getOption(int index) {
        return (Option.Params) getItem(index);
    }
}
