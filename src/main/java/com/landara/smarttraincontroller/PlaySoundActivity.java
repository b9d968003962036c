/*
 * Shows one locomotive's sound controls and hands the choices back through a single result intent.
 * onCreate fills the name and picture from the extras, binds both bars to that intent, and wires
 * the stop, music and back buttons. Every change calls setResult again with the same intent, so
 * the caller receives whatever was set last when the screen finishes. The stop button acts on the
 * shared ControllerState: it queues stop commands, turns power and the coder off, and then ends
 * the sound threads.
 */
package com.landara.smarttraincontroller;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * The sound screen, opened from a DCC page (extras Address, Name, ImagePath, ImagePathGallery,
 * SynValue, VolValue) or from the Analog tab. Sync and volume (0..1, bars 0..100) go back to the
 * DCC page as soundsyncbarLv / soundvolumebarLv with CarAddress. Stop stops the locomotives and the
 * signal and tells both callers (StopFromSound, StopFromSoundAnalog). Music opens PlayMusic, and
 * opens it again when it returns 10 with ReopenPlayMusic.
 */
public class PlaySoundActivity extends AppCompatActivity {

    private static final int PLAY_MUSIC = 1;

    /**
     * Shared by every setResult call, so the extras added by the bars and by stop accumulate in
     * it.
     */
    private Intent result = new Intent();
    private Button stopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_sound);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.PlaySoundName)).setText(intent.getStringExtra("Name"));
        ImageView image = (ImageView) findViewById(R.id.PlaySoundImage);
        // A gallery file takes priority over a drawable name; with neither extra, the layout's own
        // image stays.
        if (intent.getStringExtra("ImagePathGallery") != null) {
            image.setImageBitmap(BitmapFactory.decodeFile(intent.getStringExtra("ImagePathGallery"), ControllerState.getInstance().getBitmapOptions()));
        } else if (intent.getStringExtra("ImagePath") != null) {
            // With a null type, getIdentifier needs the full resource name, which it resolves in
            // this package.
            image.setImageResource(getResources().getIdentifier(intent.getStringExtra("ImagePath"), null, getPackageName()));
        }

        // Stored as a string; an intent without Address yields "0".
        result.putExtra("CarAddress", String.valueOf(intent.getIntExtra("Address", 0)));
        bindBar(R.id.PlaySoundSyncBar, "soundsyncbarLv", intent.getFloatExtra("SynValue", 0.5f));
        bindBar(R.id.PlaySoundVolumeBar, "soundvolumebarLv", intent.getFloatExtra("VolValue", 0.5f));

        stopButton = (Button) findViewById(R.id.PlaySoundStop);
        // The icon shows the power state at opening; only stopAll changes it later.
        stopButton.setBackgroundResource(ControllerState.getInstance().isPowerOn() ? R.drawable.soundstopon : R.drawable.soundstopoff);
        stopButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                stopAll();
            }
        });

        findViewById(R.id.PlaySoundMusic).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(PlaySoundActivity.this, PlayMusic.class), PLAY_MUSIC);
            }
        });

        findViewById(R.id.PlaySoundBackLayout).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** The bar shows value 0..1 as 0..100; every change goes into the result as a float string. */
    private void bindBar(int id, final String extra, float value) {
        result.putExtra(extra, String.valueOf(value));
        // Also called at creation, so leaving with back still returns RESULT_OK with both starting
        // values.
        setResult(RESULT_OK, result);
        SeekBar bar = (SeekBar) findViewById(id);
        // Example: 0.5 shows as 50 and 0.333 as 33.
        bar.setProgress(Math.round(value * 100));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 37 is returned as "0.37".
                result.putExtra(extra, String.valueOf(progress / 100f));
                setResult(RESULT_OK, result);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /** Stops the locomotives, the signal and the sounds the way the accessories screen does. */
    private void stopAll() {
        result.putExtra("StopFromSound", "StopFromSound");
        result.putExtra("StopFromSoundAnalog", "StopFromSoundAnalog");
        setResult(RESULT_OK, result);
        stopButton.setBackgroundResource(R.drawable.soundstopoff);

        // Stop commands go out for every saved address before the coder is stopped below, so
        // AudioCoder's stop() can drain them to the track.
        for (int i = 0; i < ControllerState.getInstance().getTrainAddresses().size(); i++) {
            // Defaults to type 1 when the type list is shorter than the address list.
            int addressType = 1;
            if (ControllerState.getInstance().getTrainAddressTypes().size() > i)
                addressType = ControllerState.getInstance().getTrainAddressTypes().get(i);
            // Speed char 0 becomes AudioCoder's speed byte 0x80, step 0 forward. The loop is
            // skipped when no coder is set.
            if (ControllerState.getInstance().getCoder() != null)
                ControllerState.getInstance().getCoder().sendCommand(ControllerState.getInstance().getTrainAddresses().get(i), addressType, '\0', '\u9680', '\u4430', '\u1d20');
        }

        // Only runs while power is on, so a second press does not stop the coder again. Playback
        // is cleared before stop() blocks on draining.
        if (ControllerState.getInstance().isPowerOn()) {
            ControllerState.getInstance().setPowerOn(false);
            if (ControllerState.getInstance().getCoder() != null) {
                ControllerState.getInstance().getCoder().setPlaybackState(0);
                ControllerState.getInstance().getCoder().stop();
            }
        }

        for (int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++) {
            if (ControllerState.getInstance().getPlayThreads()[i] != null) {
                // The channel's flag is cleared before the interrupt, and the slot is nulled so a
                // later stop skips it.
                ControllerState.getInstance().getChannels()[i].setPlaying(false);
                ControllerState.getInstance().getPlayThreads()[i].interrupt();
                ControllerState.getInstance().getPlayThreads()[i] = null;
            }
        }

        // Left set in ControllerState for other screens to read.
        ControllerState.getInstance().setStoppedFromSubScreen(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER + 9 is 10. The reopen uses the same request code, so PlayMusic can ask
        // again each time it closes.
        if (requestCode == PLAY_MUSIC && resultCode == RESULT_FIRST_USER + 9
                && data != null && "Yes".equals(data.getStringExtra("ReopenPlayMusic"))) {
            startActivityForResult(new Intent(this, PlayMusic.class), PLAY_MUSIC);
        }
    }
}
