/*
 * Lists four tutorial entries as image rows and opens the entry on which the user releases a
 * touch. onCreateView lets the system choose the orientation and binds a BaseAdapter over four
 * drawables. Rows 0 to 2 store their position as tutorialIndex in ControllerState and replace this
 * screen with TutorialImageFragment under the tag TutorialFrag in R.id.maincontent. Row 3 starts
 * PlayVideoActivity with a slide-up transition instead.
 */
package com.landara.smarttraincontroller;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class TutorialListFragment extends Fragment {
    private ListView tutorialList;
    private DccActivity activity;
    private TextView titleView;

    private int screenHeight;
    private int[] imageIds;

    TutorialListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // Clears any fixed orientation, so the system decides it again while this list is shown.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        activity = (DccActivity) this.getActivity();

        // Row positions 0 to 2 match TutorialImageFragment groups 0 to 2, and position 3 is the
        // video row.
        imageIds = new int[]{R.drawable.tutoriallist1, R.drawable.tutoriallist2, R.drawable.tutoriallist3, R.drawable.tutoriallist4};
        screenHeight = ControllerState.getInstance().getScreenHeight();

        titleView = (TextView) rootView.findViewById(R.id.TutorialTitle);
        titleView.setText(R.string.TutorialTitle);
        tutorialList = (ListView) rootView.findViewById(R.id.TutorialList);
        adapter = new TutorialListAdapter(getActivity());
        tutorialList.setAdapter(adapter);

        return rootView;
    }

    private class TutorialListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public TutorialListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            return imageIds.length;
        }

        @Override
        public Object getItem(int position) {
            // Returns the drawable resource id, boxed as an Integer.
            return imageIds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Each call inflates a new row; the recycled view passed in is not reused.
            convertView = inflater.inflate(R.layout.tutorial_list_row,
                    null);

            LinearLayout rowLayout = (LinearLayout) convertView
                    .findViewById(R.id.TutorialRowLayout);
            // The row's own layout params are read and set back unchanged; setLayoutParams also
            // requests a new layout.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rowLayout
                    .getLayoutParams();
            rowLayout.setLayoutParams(layoutParams);

            ImageView imageView = (ImageView) convertView
                    .findViewById(R.id.TutorialListImage);
            imageView.setBackgroundResource(imageIds[position]);

            convertView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Pressing highlights the row light grey, and cancel or release clears it to
                    // transparent. Returning true consumes every
                    // event, so no click listener on the row fires.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            view.setBackgroundColor(0xffdddddd);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            view.setBackgroundColor(Color.TRANSPARENT);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setBackgroundColor(Color.TRANSPARENT);
                            // Only position 3 starts the video activity, and this list fragment
                            // stays attached while it runs.
                            if (position == 3) {
                                Intent intent = new Intent(getActivity().getBaseContext(), PlayVideoActivity.class);
                                TutorialListFragment.this.startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                            }
                            else {
                                // The index is stored only when a fragment tagged TutorialFrag is
                                // found; otherwise TutorialImageFragment reads whatever
                                // tutorialIndex held before.
                                activity.tutorialFragment = getFragmentManager().findFragmentByTag("TutorialFrag");
                                if (activity.tutorialFragment != null) {

                                    // The remove and the add are two separate transactions,
                                    // committed in this order.
                                    getFragmentManager().beginTransaction().remove(activity.tutorialFragment).commit();
                                    ControllerState.getInstance().setTutorialIndex(position);
                                }

                                // The new fragment reads tutorialIndex in its onCreateView, which
                                // runs when these commits execute, after the index above has been
                                // set.
                                activity.tutorialFragment = new TutorialImageFragment();
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                fragmentTransaction.add(R.id.maincontent, activity.tutorialFragment, "TutorialFrag");
                                fragmentTransaction.commit();
                            }
                            break;
                    }
                    return true;
                }
            });

            return convertView;
        }
    }
}
