// Stand-in for com.wx.wheelview.adapter.BaseWheelAdapter (WheelView library, served by no registry),
// written from its callers DcOperationFragment and WheelView.
package com.wx.wheelview.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/** A wheel's adapter: the data list mList, and bindView builds one item's view. */
public abstract class BaseWheelAdapter<T> extends BaseAdapter {

    protected List<T> mList;

    protected abstract View bindView(int position, View convertView, ViewGroup parent);

    public void setData(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count here is always the plain list size; the real adapter can also loop, and then
        // reports a count far beyond the list.
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }
}
