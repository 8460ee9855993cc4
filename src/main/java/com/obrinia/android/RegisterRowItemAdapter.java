/*
 * Adapter that renders each RssItem into the row layout, with the title in the first text view and
 * the display date and top title on two lines in the second; unlike RowItemAdapter, it never
 * recolors titles.
 */
package com.obrinia.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class RegisterRowItemAdapter extends ArrayAdapter<RssItem> {
    private LayoutInflater layoutinflater;

    public RegisterRowItemAdapter(Context context, int resource, List<RssItem> items) {
        super(context, resource, items);
        layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RssItem rssItem = getItem(position);

        // Inflates a new row only when the list has no recycled view to reuse; both text views are
        // rewritten every time, so a reused row shows the new item.
        if (convertView == null) {
            convertView = layoutinflater.inflate(R.layout.row, null);
        }

        TextView title = convertView.findViewById(R.id.textView);
        title.setText(rssItem.getTitle());

        TextView topTitle = convertView.findViewById(R.id.textView2);
        topTitle.setText(rssItem.getDisplayDate() + "\n" + rssItem.getTopTitle());

        return convertView;
    }
}
