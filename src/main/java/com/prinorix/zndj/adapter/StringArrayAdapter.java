/*
 * Spinner adapter over strings that colours the chosen row in the open drop-down list.
 */
package com.prinorix.zndj.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter over names; the current item is marked in the drop-down list.
 */
public class StringArrayAdapter extends ArrayAdapter<String> {
    /**
     * Defaults to 0, so the first row is marked until setCurrentItem is called.
     */
    private int currentItem;

    public StringArrayAdapter(Context context, List<String> items) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setCurrentItem(int currentItem) {
        // Nothing is notified here; the new mark appears the next time the drop-down rows are
        // built.
        this.currentItem = currentItem;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        // The marked row is blue, the others dark grey; convertView is reused, so both colours
        // must be set each time.
        view.setTextColor(position == currentItem ? Color.rgb(21, 101, 192) : Color.rgb(33, 33, 33));
        return view;
    }
}
