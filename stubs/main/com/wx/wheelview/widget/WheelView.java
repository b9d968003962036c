// Stand-in for com.wx.wheelview.widget.WheelView (WheelView library, served by no registry), written
// from its caller DcOperationFragment.
package com.wx.wheelview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wx.wheelview.adapter.BaseWheelAdapter;

import java.util.List;

/**
 * A list of items; tapping one selects it. Every selection, also the one set in code, is reported
 * once to the item-selected listener, after the calls of the moment (so a listener set just after
 * setSelection hears it).
 */
public class WheelView<T> extends ListView {

    public enum Skin { Common, Holo, None }

    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T item);
    }

    private BaseWheelAdapter<T> wheelAdapter;
    private OnWheelItemSelectedListener<T> listener;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Here an item is chosen only by tapping it, while the real WheelView chooses the item
        // that scrolling leaves in the centre.
        setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setSelection(position);
            }
        });
    }

    public void setWheelAdapter(BaseWheelAdapter<T> adapter) {
        wheelAdapter = adapter;
        setAdapter(adapter);
    }

    public void setWheelData(List<T> list) {
        wheelAdapter.setData(list);
    }

    /** Look only; this stand-in draws every skin the same. */
    public void setSkin(Skin skin) {
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public void setSelection(final int position) {
        super.setSelection(position);
        post(new Runnable() {
            public void run() {
                if (listener != null && position >= 0 && position < wheelAdapter.getCount()) {
                    listener.onItemSelected(position, wheelAdapter.getItem(position));
                }
            }
        });
    }
}
