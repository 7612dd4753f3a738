/*
 * Shows the scanned list one row per entry of the caller's own list, with the good and its kind,
 * the barcode and the count, reusing rows Android passes back.
 */
package com.example.tvoytishen.shoprecalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// список насканированного: товар (вид), штрихкод, количество
public class myAdapter extends BaseAdapter {

    LayoutInflater lInflater;
    ArrayList<scanListItem> objects;

    myAdapter(Context context, ArrayList<scanListItem> items) {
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
        // Row position serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item, parent, false);
        }
        // The count is turned into a string below because TextView.setText with an int would look
        // it up as a string resource.
        scanListItem p = objects.get(position);
        ((TextView) view.findViewById(R.id.tvGood)).setText(p.good + " (" + p.goodkind + ")");
        ((TextView) view.findViewById(R.id.tvBarcode)).setText(p.barcode);
        ((TextView) view.findViewById(R.id.tvCount)).setText(Integer.toString(p.count));
        return view;
    }
}
