/*
 * Shows one tutorial as a swipeable series of full images, with a title and a back control.
 * onCreateView reads tutorialIndex from the shared ControllerState and picks a title and an image
 * array for groups 0 to 2; any other value gets group 0. It then hands the array to a PagerAdapter
 * that builds one page per image. The back control swaps this screen for TutorialListFragment in
 * the same container under the same tag, TutorialFrag, which TutorialListFragment uses in the
 * other direction.
 */
package com.landara.smarttraincontroller;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TutorialImageFragment extends Fragment {
    private ViewPager pager;
    private TutorialImagePagerAdapter pagerAdapter;
    private TextView titleView, backTextView;
    private LinearLayout backButton;
    private ImageView backImage;
    private DccActivity activity;

    private int tutorialGroup = 0;
    /**
     * Set by the switch in onCreateView; the adapter reads it for both the page count and each
     * page's image.
     */
    private int[] imageIds;
    private int screenWidth = 0;

    //スライドを監視するリスナー
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

        }

        //フリックしている間呼ばれる
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }


        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tutorial_image, container, false);

        activity = (DccActivity) this.getActivity();
        screenWidth = activity.screenWidth;
        // The group index comes from tutorialIndex, which TutorialListFragment sets to the tapped
        // row.
        tutorialGroup = ControllerState.getInstance().getTutorialIndex();

        titleView = (TextView) rootView.findViewById(R.id.TutorialImageTitle);
        backTextView = (TextView) rootView.findViewById(R.id.TutorialTitleBackText);
        backTextView.setText(R.string.TutorialTitle);
        backImage = (ImageView) rootView.findViewById(R.id.TutorialTitleBackimg);
        Drawable backIcon = getResources().getDrawable(R.drawable.keyboard_arrow_left);
        // A LightingColorFilter with a multiply of 0 replaces each color channel with the add
        // color's value and leaves alpha alone, so the arrow shows as a solid shape in that one
        // color.
        backIcon.setColorFilter(new LightingColorFilter(0, 0xff2f6fa6));
        backImage.setImageDrawable(backIcon);
        backButton = (LinearLayout) rootView.findViewById(R.id.TutorialTitleBackBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finds the fragment stored under TutorialFrag, removes it, and then adds a fresh
                // list to R.id.maincontent under the same tag, so the next lookup by that tag
                // finds the list.
                activity.tutorialFragment = getFragmentManager().findFragmentByTag("TutorialFrag");
                if (activity.tutorialFragment != null) {

                    getFragmentManager().beginTransaction().remove(activity.tutorialFragment).commit();
                }
                activity.tutorialFragment = new TutorialListFragment();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.maincontent, activity.tutorialFragment, "TutorialFrag");
                fragmentTransaction.commit();

            }
        });
        // Groups 0, 1 and 2 have 4, 5 and 6 pages; for example, a tutorialIndex of 1 shows the
        // five tutorial_2 images under the second title.
        switch (tutorialGroup) {
            case 0:
                titleView.setText(R.string.TutorialImageTitle1);
                imageIds = new int[]{R.drawable.tutorial_1_1, R.drawable.tutorial_1_2, R.drawable.tutorial_1_3, R.drawable.tutorial_1_4};
                break;
            case 1:
                titleView.setText(R.string.TutorialImageTitle2);
                imageIds = new int[]{R.drawable.tutorial_2_1, R.drawable.tutorial_2_2, R.drawable.tutorial_2_3, R.drawable.tutorial_2_4, R.drawable.tutorial_2_5};
                break;
            case 2:
                titleView.setText(R.string.TutorialImageTitle3);
                imageIds = new int[]{R.drawable.tutorial_3_1, R.drawable.tutorial_3_2, R.drawable.tutorial_3_3, R.drawable.tutorial_3_4, R.drawable.tutorial_3_5, R.drawable.tutorial_3_6};
                break;
            default:
                titleView.setText(R.string.TutorialImageTitle1);
                imageIds = new int[]{R.drawable.tutorial_1_1, R.drawable.tutorial_1_2, R.drawable.tutorial_1_3, R.drawable.tutorial_1_4};
                break;
        }
        pager = (ViewPager) rootView.findViewById(R.id.TutViewpager_1);
        // The adapter reads imageIds when the pager asks for the count, so the switch must run
        // before setAdapter; because the switch has a default case, imageIds is never null by
        // then.
        pagerAdapter = new TutorialImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        //リスナー追加
        pager.addOnPageChangeListener(pageListener);


        return rootView;
    }

    /**
     * Each page's view serves as its own key object, which is why isViewFromObject compares by
     * identity.
     */
    private class TutorialImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public TutorialImagePagerAdapter() {

        }


        @Override
        public int getCount() {
            return imageIds.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default returns POSITION_UNCHANGED, so notifyDataSetChanged would not rebuild
            // pages already created.
            return super.getItemPosition(object);

        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is taken from the host activity each time a page is built.
            inflater = (LayoutInflater) TutorialImageFragment.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.tutorial_imageview, container, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.TutorialImageView);
            // The image is set as the background, so it is stretched to the view's bounds instead
            // of being scaled by an ImageView scale type.
            imageView.setBackgroundResource(imageIds[position]);

            // The adapter must add the page to the container itself, because ViewPager does not.
            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned as the key.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;

        }
    }
}
