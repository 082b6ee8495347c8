/*
 * Shows a list of owner and URL pairs, filling one row_balances row per pair.
 */
package com.synenex.cleartoken;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class OwnerUrlAdapter extends ArrayAdapter<OwnerUrlEntry> {

    public OwnerUrlAdapter(Context context, ArrayList<OwnerUrlEntry> urls) {
        // Resource id 0 is passed because getView inflates its own layout rather than using
        // ArrayAdapter's default one.
        super(context, 0, urls);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Get the data item for this position
        OwnerUrlEntry entry = getItem(position);
        //check to see if an existing view is being used, otherwise inflate the view
        if (convertView == null) {
            // A recycled row skips inflation and only gets new text below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_balances, parent, false);
        }

        TextView ownerView = (TextView) convertView.findViewById(R.id.tvOwner);
        TextView urlView = (TextView) convertView.findViewById(R.id.tvURL);
        ownerView.setText(entry.owner);
        urlView.setText(entry.url);

        return convertView;
    }
}
