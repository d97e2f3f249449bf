/*
 * Adapter for NsdServiceInfo rows, built on the platform's single-line list layout, whose root
 * view is a TextView.
 */
package app.cardboard;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists the discovered services by name.
 */
public final class ServiceAdapter extends ArrayAdapter<NsdServiceInfo> {
    public ServiceAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because simple_list_item_1 is a bare TextView. The service name replaces
        // the default toString text.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getServiceName());
        return view;
    }
}
