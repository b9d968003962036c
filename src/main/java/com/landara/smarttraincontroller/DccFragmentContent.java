/*
 * Reads four car lists and the current address from the launching intent's "extraAddress" bundle
 * and shows one row per car, with a tick on the current one. onCreate turns the lists into
 * index-aligned arrays that CarListAdapter reads per row. A touch that ends on a row calls
 * setResultAddress and finishes, while the Done button finishes without an address.
 */
package com.landara.smarttraincontroller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the cars passed in by the caller and returns the tapped car's address. Its row layout
 * depends on the screen width and density stored in ControllerState.
 */
public class DccFragmentContent extends android.support.v7.app.AppCompatActivity {

    private ListView carListView;


    /**
     * Index i in each array describes the same car. getCount uses addresses, so the other three
     * arrays must be at least as long.
     */
    String addresses[], names[], imageNames[], galleryImages[];

    ArrayList<String> addressList, nameList, imageList, galleryImageList;

    /**
     * Holds the gallery image that getView decoded most recently, and onDestroy recycles it.
     */
    Bitmap bitmap;

    private TextView titleView;

    CarListAdapter adapter = null;

    private int selectedIndex;

    /**
     * RESULT_CANCELED is also what an activity returns when it finishes without setting a result,
     * so a caller can tell a pick from Done only by whether the intent carries CarAddress.
     */
    public void setResultAddress(String address) {
        Intent mIntent = new Intent();
        mIntent.putExtra("CarAddress", address);
        setResult(RESULT_CANCELED, mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dcc_fragment_content);
        //Do not allow the screen to fall asleep when displaying the app
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        selectedIndex = 0;

        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("extraAddress");
        // A missing CurrentAddress gives null, and unboxing it throws NullPointerException. The
        // four list keys are required as well, since size() is called on each below.
        int currentAddress = (Integer) bundle.getSerializable("CurrentAddress");
        addressList = (ArrayList<String>) bundle.getSerializable("CarAddress");
        nameList = (ArrayList<String>) bundle.getSerializable("CarName");
        imageList = (ArrayList<String>) bundle.getSerializable("CarImage");
        galleryImageList = (ArrayList<String>) bundle.getSerializable("CarGalleryImage");

        //Set layout
        titleView = (TextView) findViewById(R.id.CarList_Title);

        addresses = new String[addressList.size()];
        addresses = addressList.toArray(addresses);

        names = new String[nameList.size()];
        names = nameList.toArray(names);

        imageNames = new String[imageList.size()];
        imageNames = imageList.toArray(imageNames);

        galleryImages = new String[galleryImageList.size()];
        galleryImages = galleryImageList.toArray(galleryImages);

        // Compares each address string with currentAddress written as text, so "3" matches 3 but
        // "03" does not. The last match wins, and with no match selectedIndex stays 0, so the
        // first row is ticked.
        for (int i = 0; i < addresses.length; i++) {
            if (addresses[i].equals(String.valueOf(currentAddress))) {
                selectedIndex = i;
            }
        }
        carListView = (ListView) findViewById(R.id.CarlistView);
        adapter = new CarListAdapter(this);
        carListView.setAdapter(adapter);

        Button carlistDone = (Button) findViewById(R.id.CarList_Done);
        carlistDone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (bitmap != null && !bitmap.isRecycled()) {
            //回收并且置为null
            bitmap.recycle();
            bitmap = null;
            System.out.println("DEV Fragment bitmapResized ");
        }
        System.gc();
    }

    private class CarListAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public CarListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }


        @Override
        public int getCount() {
            return addresses.length;
        }

        @Override
        public Object getItem(int position) {
            return addresses[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = inflater.inflate(R.layout.dcc_car_row_listview, null);

            ImageView carImage = (ImageView) view.findViewById(R.id.dcccarlistimage);
            LinearLayout carImageLayout = (LinearLayout) view.findViewById(R.id.dcccarlistimagelayout);

            int screenWidth = ControllerState.getInstance().getScreenWidth();
            int carImageWidth = 350;

            // The image area is 10/11 of the screen width, using integer division. A 1080-pixel
            // screen gives 981, which fits two 350-pixel images, so at density 2 each side gets
            // (981 - 700) / 2 = 140 pixels and no vertical padding.
            boolean wideScreen = screenWidth * 10 / 11 >= carImageWidth * 2;
            // Only a stored density of exactly 2 counts, so a wide screen at density 3 takes the
            // other branch.
            boolean isHires = ControllerState.getInstance().getScreenDensity() == 2;

            if (wideScreen & isHires) {
                int marginRemainder = screenWidth * 10 / 11 - carImageWidth * 2;
                int sidePadding = marginRemainder / 2;
                carImageLayout.setPadding(sidePadding, 0, sidePadding, 0);
            } else {
                // Centres one 350-pixel image. A 720-pixel screen gives 654, so each side gets
                // (654 - 350) / 2 = 152 pixels, plus 35 above and below. At 0 or less, the row
                // keeps the padding it was inflated with.
                int marginRemainder = screenWidth * 10 / 11 - carImageWidth;
                int sidePadding = marginRemainder / 2;
                if (sidePadding > 0) {
                    carImageLayout.setPadding(sidePadding, 35, sidePadding, 35);
                }
            }

            //Set images
            ImageView markerImageView = (ImageView) view.findViewById(R.id.dcccarlistselected);
            Drawable tickImage = getResources().getDrawable(R.drawable.done_black);
            int activeBlue = 0xff2f6fa6;
            // A multiply color of 0 removes the icon's own colors, and the added color paints it
            // activeBlue. LightingColorFilter leaves alpha alone, so the tick keeps its shape.
            tickImage.setColorFilter(new LightingColorFilter(0x00000000, activeBlue));
            markerImageView.setImageDrawable(tickImage);

            TextView addressTextView = (TextView) view.findViewById(R.id.dcccarlistaddress);
            TextView nameTextView = (TextView) view.findViewById(R.id.dcccarlistname);

            // Each row is inflated fresh, so only rows other than selectedIndex need hiding.
            if (position != selectedIndex) {
                markerImageView.setVisibility(View.INVISIBLE);
            }
            addressTextView.setText(getString(R.string.AddressLand) + addresses[position] + getString(R.string.Address1));
            nameTextView.setText(names[position]);

            //Set layout images
            int resImageSource;
            // A gallery path takes precedence over the resource name. imageNames is used only when
            // the path is null, and a null name there falls back to the default car image.
            if(galleryImages[position] != null)
            {
                bitmap = BitmapFactory.decodeFile(galleryImages[position], ControllerState.getInstance().getBitmapOptions());
                carImage.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
            else
            {
                if(imageNames[position] != null){
                    // With a null type argument, the resource type has to come from the name
                    // string itself.
                    resImageSource=getResources().getIdentifier(imageNames[position], null, getPackageName());
                }
                else{
                    resImageSource=getResources().getIdentifier("@drawable/multifcarimg_default",null,getPackageName());
                }
                carImage.setBackgroundDrawable(getResources().getDrawable(resImageSource));
            }
            //Add listener to parent view
            view.setOnTouchListener(new View.OnTouchListener() {

                // Returning true for ACTION_DOWN keeps the later events of the gesture coming to
                // this listener. DOWN greys the row, UP clears it, returns this row's address and
                // closes the list, and CANCEL only clears it.
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setBackgroundColor(0xffdddddd);
                            break;
                        case MotionEvent.ACTION_UP:
                            v.setBackgroundColor(0x00000000);
                            setResultAddress(addresses[position]);
                            finish();
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            v.setBackgroundColor(0x00000000);
                            break;
                    }
                    return true;
                }
            });


            return view;
        }
    }


}
