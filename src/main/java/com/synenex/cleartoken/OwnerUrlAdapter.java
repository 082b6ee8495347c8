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
        super(context, 0, urls);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //Get the data item for this position
        OwnerUrlEntry url = getItem(position);
        //check to see if an existing view is being used, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_balances, parent, false);
        }

        TextView tvHome = (TextView) convertView.findViewById(R.id.tvOwner);
        TextView tvHometown = (TextView) convertView.findViewById(R.id.tvURL);
        tvHome.setText(url.owner);
        tvHometown.setText(url.url);

        return convertView;
    }
}
