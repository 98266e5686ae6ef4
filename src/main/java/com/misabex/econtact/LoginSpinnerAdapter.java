/*
 * Supplies service names to the login spinner and colours the chosen row differently from the
 * rest. Rows reuse recycled views through a ViewHolder tag, and setChosenService changes the
 * highlighted index and redraws the rows through notifyDataSetChanged.
 */
package com.misabex.econtact;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Custom Adapter for Login Spinner, to make it possible different colors for options.
 */
public class LoginSpinnerAdapter extends BaseAdapter {

    private String[] serviceList;
    private Context mContext;
    /**
     * Index of the highlighted row, starting from the constructor's firstService.
     */
    private int chosenService = 0, mTextFieldId = 0;


    public LoginSpinnerAdapter(Context context, String[] services, int firstService) {
        mContext = context;
        serviceList = services;
        chosenService = firstService;
    }

    @Override
    public int getCount() {
        return serviceList.length;
    }

    @Override
    public Object getItem(int i) {
        return serviceList[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Inflates login_service_row only when no recycled view is given and keeps its TextView in a
     * holder tag, so later calls skip findViewById. BaseAdapter's getDropDownView delegates here,
     * so the dropdown shows the same rows and colours.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View rowView = view;
        ViewHolder holder = null;
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.login_service_row, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) rowView.findViewById(R.id.serviceName);
            rowView.setTag(holder);
        } else
            holder = (ViewHolder) rowView.getTag();

        holder.nameView.setText(serviceList[position]);
        // The chosen row gets the highlight colour; every other row is reset, since rows are
        // recycled.
        if (position == chosenService) {
            holder.nameView.setTextColor(ContextCompat.getColor(mContext,R.color.login_choose_text));
        } else {
            holder.nameView.setTextColor(ContextCompat.getColor(mContext,R.color.text_dark));
        }
        return rowView;

    }

    /**
     * notifyDataSetChanged makes the spinner redraw its rows so the new index gets the highlight
     * colour.
     */
    public void setChosenService(int chosenService) {
        this.chosenService = chosenService;
        notifyDataSetChanged();
    }

    public int getChosenService() {
        return chosenService;
    }

    private static class ViewHolder {

        TextView nameView;

    }
}
