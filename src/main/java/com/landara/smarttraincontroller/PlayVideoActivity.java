/*
 * Plays the raw "demo" video from the app's own package in a VideoView with a MediaController,
 * starting as soon as the activity is created, and keeps the screen on while it shows.
 */
package com.landara.smarttraincontroller;

import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class PlayVideoActivity extends android.support.v7.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        final VideoView videoView = (VideoView) findViewById(R.id.videoView);

        final MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);

        // The android.resource scheme with the package name and raw/demo points to the res/raw
        // resource named demo in this app.
        Uri video = Uri.parse("android.resource://" + getPackageName() + "/raw/" + "demo");

        videoView.setMediaController(mediaController);
        videoView.setVideoURI(video);
        videoView.requestFocus();
        videoView.start();

    }

}
