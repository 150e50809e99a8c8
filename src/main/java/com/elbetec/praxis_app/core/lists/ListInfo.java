/*
 * Base row description that ListAdapter keeps per row: createView picks a cell class from type,
 * and setupView fills whichever view it is given. Subclasses override the one-argument setupView
 * and createView; the three-argument form only forwards.
 */
package com.elbetec.praxis_app.core.lists;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.lists.ui.HeaderCell;
import com.elbetec.praxis_app.services.ItemCell;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.Icons;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.AppHelper;

@SuppressWarnings("WeakerAccess")
public class ListInfo {

    public String  icon           = "";
    public String  name           = "";
    public String  group          = "";
    public String  classname      = "";
    public String type           = "item";
    public boolean isClickable    = true;
    public boolean isLongClickable    = false;
    public int     recyclableId   = 1; // 100500 keeps the view in the adapter's recyclable pool

    public ServiceListItem getServiceListItem() {
        // Instantiates the class named by classname and casts it, so a class that isn't a
        // ServiceListItem fails the cast.
        return (ServiceListItem) Utils.newInstance(classname);
    }


    public void setupView(View v, ViewGroup parent, BaseAdapter adapter) {
        setupView(v);
    }

    public void setupView(View v) {
        if (v instanceof ItemCell) {
            ItemCell cell = (ItemCell) v;
            // Item cells show the localized string for name and the icon key unchanged.
            cell.setText(AppHelper.getString(name));
            cell.setIcon(icon);
        }
        else if (v instanceof HeaderCell) {
            HeaderCell cell = (HeaderCell) v;
            // Header cells get name as the base key for their _cap and _desc resources.
            cell.setTexts(name);
        } else {
            Log.w("ListInfo", "using deprecated stuff");
            TextView label = (TextView) v.findViewById(R.id.label);
            if (label != null) {
                label.setText(AppHelper.getString(name));
            }

            // This local shadows the icon field, hence this.icon below.
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            if (icon != null) {
                icon.setImageDrawable(Icons.getIcon(this.icon, 128f, R.color.primaryColor));
            }
        }
    }

    public View createView(ViewGroup parent) {
        if (this.type.equals("item")) {
            return new ItemCell(parent.getContext());
        } else if (this.type.equals("header")) {
            return new HeaderCell(parent.getContext());
        }
        // Other types return null, making ListAdapter inflate a list_<type> layout instead.
        return null;
    }

}
