/*
 * Adapter that renders each RssItem into the row layout and colors the title from the CommonParam
 * favorite and history lists: blue for a favorite, gray for history only, black otherwise.
 */
package com.obrinia.android;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

public class RowItemAdapter extends ArrayAdapter<RssItem> {
    private LayoutInflater layoutinflater;

    public RowItemAdapter(Context context, int resource, List<RssItem> items) {
        super(context, resource, items);
        layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RssItem rssItem = getItem(position);

        if (convertView == null) {
            convertView = layoutinflater.inflate(R.layout.row, null);
        }

        TextView title = convertView.findViewById(R.id.textView);
        title.setText(rssItem.getTitle());

        // お気に入りと履歴と一致すれば色を変更する
        title.setTextColor(Color.BLACK);
        // Black is set just above because a recycled row keeps its old color; both lists are read
        // fresh from CommonParam for every row.
        CommonParam commonParam = CommonParam.getInstance();
        List<RssItem> favoriteNewsList = commonParam.GetFavoriteNewsList();
        List<RssItem> historyNewsList = commonParam.GetHistoryNewsList();

        int fNewsSize = favoriteNewsList.size();
        int hNewsSize = historyNewsList.size();

        // Walks both lists in one loop up to the longer length, checking each index only where
        // that list has an entry.
        int loopNum = Math.max(favoriteNewsList.size(), historyNewsList.size());

        // お気に入りと履歴に同一の記事があった場合にお気に入りを優先
        HashSet tmpLinkSet = new HashSet();
        // The set holds only this item's link, so contains acts as an equality test on links.
        tmpLinkSet.add(rssItem.getLink());

        // A favorite match sets blue and stops; a history match sets gray but keeps looking, so a
        // later favorite still wins. Example: a link at history index 0 and favorite index 3 turns
        // gray at i = 0, then blue at i = 3.
        for (int i = 0; i < loopNum; i++) {
            if (i < fNewsSize && tmpLinkSet.contains(favoriteNewsList.get(i).getLink())) {
                title.setTextColor(Color.BLUE);
                break;
            } else if (i < hNewsSize && tmpLinkSet.contains(historyNewsList.get(i).getLink())) {
                title.setTextColor(Color.GRAY);
            }
        }

        TextView topTitle = convertView.findViewById(R.id.textView2);
        topTitle.setText(rssItem.getDisplayDate() + "\n" + rssItem.getTopTitle());

        return convertView;
    }
}
