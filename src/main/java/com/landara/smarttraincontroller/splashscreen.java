package com.landara.smarttraincontroller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

public class splashscreen extends AppCompatActivity {
    private Thread timerThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);

        // Keeps the screen on while the splash is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Wait for 1.5 sec and then open the main activity
        timerThread = new Thread(){
            public void run(){
                try{
                    sleep(1500);
                    // Start next activity
                    Intent intent = new Intent(getApplicationContext(), DccActivity.class);
                    startActivity(intent);
                    // Finishing the splash removes it from the back stack, so Back does not return
                    // to it.
                    finish();
                }catch(InterruptedException e){
                    // If the wait is interrupted, the main activity is never started.
                    e.printStackTrace();
                }
            }
        };
        timerThread.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A rotation starts a new wait and Back leaves the app, so this wait opens nothing.
        timerThread.interrupt();
    }
}
