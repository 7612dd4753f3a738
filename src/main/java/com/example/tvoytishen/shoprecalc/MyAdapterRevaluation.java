/*
 * Feeds a ListView one row per revaluation item, reading straight from the list passed in, so
 * changes the caller makes to that list show once the view is refreshed; rows are reused when
 * Android passes back an old view.
 */
package com.example.tvoytishen.shoprecalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// товары к переоценке: товар (характеристика), штрихкод, количество, отсканировано
public class MyAdapterRevaluation extends BaseAdapter {

    LayoutInflater lInflater;
    ArrayList<GoodsForRevaluationItem> objects;

    /**
     * Keeps the caller's list by reference; it is assigned, not copied.
     */
    MyAdapterRevaluation(Context context, ArrayList<GoodsForRevaluationItem> items) {
        objects = items;
        lInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Inflate only when there is no recycled view; a reused view still has all four texts
        // overwritten below.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_revaluation, parent, false);
        }
        GoodsForRevaluationItem p = objects.get(position);
        ((TextView) view.findViewById(R.id.tvGood)).setText(p.good + " (" + p.property + ")");
        ((TextView) view.findViewById(R.id.tvBarcode)).setText(p.barCode);
        ((TextView) view.findViewById(R.id.tvCount)).setText("количество: " + p.count);
        ((TextView) view.findViewById(R.id.tvCountScanned)).setText("отсканировано: " + p.countScanned);
        return view;
    }
}
