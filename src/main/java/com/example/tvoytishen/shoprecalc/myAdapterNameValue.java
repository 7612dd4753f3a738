/*
 * Shows price information as name/value rows taken from its public list, reusing rows Android
 * passes back.
 */
package com.example.tvoytishen.shoprecalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// информация о ценах: имя и значение
public class myAdapterNameValue extends BaseAdapter {

    LayoutInflater lInflater;
    // MainActivity подменяет список и вызывает notifyDataSetChanged
    public ArrayList<nameValue> objects;

    myAdapterNameValue(Context context, ArrayList<nameValue> items) {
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
            view = lInflater.inflate(R.layout.item_name_value, parent, false);
        }
        // A null name or value shows as an empty field, since TextView.setText treats null as
        // empty text.
        nameValue p = objects.get(position);
        ((TextView) view.findViewById(R.id.tvName)).setText(p.name);
        ((TextView) view.findViewById(R.id.tvValue)).setText(p.value);
        return view;
    }
}
