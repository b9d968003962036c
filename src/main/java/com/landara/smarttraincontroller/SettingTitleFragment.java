/*
 * Shows a placeholder pane: it inflates fragment_empty and sets its SettingTitle view to the
 * SettingTitleTwo string.
 */
package com.landara.smarttraincontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SettingTitleFragment extends android.support.v4.app.Fragment {

    private TextView titleView;

    /**
     * Kept public and argument-free so that Android can recreate the fragment.
     */
    public SettingTitleFragment(){
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_empty,container,false);
        titleView = (TextView)rootView.findViewById(R.id.SettingTitle);
        titleView.setText(R.string.SettingTitleTwo);

        return rootView;
    }
}
