/*
 * Drives the music list under Robolectric by opening the DCC screen and then the sound screen, and
 * filling the list through Add. Add's picker is answered with rows from a fake media store
 * registered under the "media" authority. The shadow media player is told that each fake track
 * path lasts 245.3 s, so a row reads 0:00 and -4:05 until it plays. Playback is moved on by
 * advancing the main looper's clock and then polling, because the list updates its times from a
 * separate thread. That thread and the coder are stopped after every test, and saving is checked
 * by deserializing the file the list writes to its files directory.
 */
package com.landara.smarttraincontroller;

import static com.landara.smarttraincontroller.SoundScreenTest.idle;
import static com.landara.smarttraincontroller.SoundScreenTest.openMusic;
import static com.landara.smarttraincontroller.SoundScreenTest.openSound;
import static com.landara.smarttraincontroller.SoundScreenTest.returnResult;
import static com.landara.smarttraincontroller.SoundScreenTest.startedMusic;
import static com.landara.smarttraincontroller.SoundScreenTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** The music list (PlayMusic) opened from the sound screen (issue 12, jobs 4-7; job 8 is in SoundScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    /** The phone's media store: track n is "Track n" by "Artist n", 245.3 s long, without album art. */
    public static class MediaStoreRows extends ContentProvider {
        /**
         * Returning true marks the provider as loaded, so queries reach it.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(columns);
            // Album queries get an empty cursor, so no track finds album art.
            if (uri.getPath().contains("/albums")) return c;
            // The track number is the picked URI's last segment. For example, .../media/3 gives
            // "3", which yields path /sdcard/Music/track3.mp3, title "Track 3" and artist "Artist
            // 3".
            String n = uri.getLastPathSegment();
            Object[] row = new Object[columns.length];
            // The row is built in the caller's column order, because a MatrixCursor row must line
            // up with the column array it was created with.
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i]) {
                    case MediaStore.Audio.Media.DATA: row[i] = "/sdcard/Music/track" + n + ".mp3"; break;
                    // 245300 ms is 4 min 5.3 s, which the list shows truncated as "-4:05"
                    // remaining before playing.
                    case MediaStore.Audio.Media.DURATION: row[i] = 245300; break;
                    case MediaStore.Audio.Media.TITLE: row[i] = "Track " + n; break;
                    case MediaStore.Audio.Media.ARTIST: row[i] = "Artist " + n; break;
                    // Any other requested column gets "9", so reading it never yields null.
                    default: row[i] = "9";
                }
            }
            c.addRow(row);
            return c;
        }
        /**
         * The list only queries the store; these stubs do nothing.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Presses Add and answers the picker with media-store track n (which the player can play). */
    static void pickTrack(PlayMusic pm, int n) {
        // The fake provider is registered on every pick, so the picker's content URI always
        // resolves to it.
        Robolectric.setupContentProvider(MediaStoreRows.class, "media");
        // Without media info for this path the shadow player has nothing to prepare. The 245300 ms
        // duration matches what the provider reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/track" + n + ".mp3"),
                new ShadowMediaPlayer.MediaInfo(245300, 0));
        pm.findViewById(R.id.PlayMusicAdd).performClick();
        // Add must have started the picker for a result. Answering that same intent keeps its
        // request code, so the activity accepts the reply.
        Intent pick = shadowOf(pm).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // For n = 2 this returns EXTERNAL_CONTENT_URI/2, which the provider turns into "Track 2"
        // by "Artist 2".
        shadowOf(pm).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, n)));
    }

    private DccActivity dcc;
    private PlaySoundActivity sound;
    private MediaPlayer player;

    @Before
    public void startApp() throws Exception {
        // Setting the private static instance to null makes each launch, including the relaunch in
        // the first test, build a fresh ControllerState from the saved files.
        java.lang.reflect.Field f = ControllerState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        dcc = Robolectric.buildActivity(DccActivity.class).setup().get();
        idle();
        sound = openSound(dcc, R.id.dccsoundbtn);
        // The shared player is kept so later assertions can inspect it through its shadow.
        player = ControllerState.getInstance().getMediaPlayer();
    }

    /** A track left playing keeps its polling thread, which would read (and reset) the next test's player. */
    @After
    public void stopPolling() throws InterruptedException {
        // join(1000) bounds the wait, so a thread that ignores the interrupt cannot hang the
        // suite.
        Thread poll = ControllerState.getInstance().getMusicThread();
        if (poll != null) {
            poll.interrupt();
            poll.join(1000);
        }
        // and the signal the music started, which the next test's track checks would hear
        if (ControllerState.getInstance().getCoder() != null)
            ControllerState.getInstance().getCoder().stop();
    }

    /** The music list holding tracks 1..count, each added through Add (the list reopens after each). */
    private PlayMusic musicWith(int count) {
        // Each round picks a track, hands the result back to the sound screen and takes the list
        // it reopens. The previous pm is stale after each round.
        PlayMusic pm = openMusic(sound);
        for (int n = 1; n <= count; n++) {
            pickTrack(pm, n);
            returnResult(pm, sound);
            pm = startedMusic(sound);
        }
        return pm;
    }

    private static SwipeMenuLayout row(PlayMusic pm, int i) {
        // Child index equals track index only while every row is on screen, which holds for the
        // few tracks used here.
        return (SwipeMenuLayout) ((ViewGroup) pm.findViewById(R.id.PlayMusicListView)).getChildAt(i);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Lets the music clock run (the player's position follows it) and waits for the list's 0.9 s poll. */
    private static void play(long seconds, BooleanSupplier until) throws InterruptedException {
        // The shadow clock jumps at once and the player's position follows it. The row text
        // changes only when the poll thread's update runs on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Waits at most 50 × 100 ms = 5 s of real time, idling the looper after each sleep so
        // posted updates run, and stops early once until holds. A supplier that is always false
        // waits the full 5 s.
        for (int i = 0; i < 50 && !until.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    private void start(View row) {
        row.findViewById(R.id.PlayMusicStart).performClick();
        // Playback begins only after the prepared listener fires, and the shadow does not fire it
        // here by itself.
        shadowOf(player).invokePreparedListener(); // the phone reports "prepared" after prepare()
    }

    private int savedTracks(PlayMusic pm) throws Exception {
        // The file holds the serialized track list, so its size is the number of saved tracks.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(pm.getFilesDir(), "PlayMusicList.srl")));
        int n = ((ArrayList<?>) in.readObject()).size();
        in.close();
        return n;
    }

    @Test
    public void job4_addedTrackIsShownSavedAndReadAtStart() throws Exception {
        PlayMusic pm = musicWith(1);
        View r = row(pm, 0).getContentView();
        assertEquals("Track 1", text(r, R.id.MusicTitle));
        assertEquals("Artist 1", text(r, R.id.MusicArtist));
        // At rest the elapsed time is 0:00 and the remaining time is the whole 245.3 s.
        assertEquals("0:00", text(r, R.id.MusicStartTime));
        assertEquals("-4:05", text(r, R.id.MusicRemainTime));
        assertEquals(1, savedTracks(pm));

        // Running the @Before method again clears the singleton and relaunches, so the row can
        // only come from the saved file.
        startApp(); // the app starts again and reads the list
        r = row(openMusic(sound), 0).getContentView();
        assertEquals("Track 1", text(r, R.id.MusicTitle));
        assertEquals("0:00", text(r, R.id.MusicStartTime));
        assertEquals("-4:05", text(r, R.id.MusicRemainTime));
    }

    @Test
    public void job5_playPauseResumeAndEnd() throws Exception {
        final View r = row(musicWith(1), 0).getContentView();
        start(r);
        assertTrue(player.isPlaying());
        // After 70 s the elapsed time is 1:10 and the remaining time is 245.3 − 70 = 175.3 s,
        // shown as -2:55.
        play(70, () -> text(r, R.id.MusicStartTime).equals("1:10"));
        assertEquals("1:10", text(r, R.id.MusicStartTime));
        assertEquals("-2:55", text(r, R.id.MusicRemainTime));

        r.findViewById(R.id.PlayMusicStart).performClick(); // pause
        assertFalse(player.isPlaying());
        // 30 s of clock pass while paused, and the position must stay at 70 s.
        play(30, () -> false);
        assertEquals(70, player.getCurrentPosition() / 1000);
        r.findViewById(R.id.PlayMusicStart).performClick(); // resume
        assertTrue(player.isPlaying());
        play(10, () -> text(r, R.id.MusicStartTime).equals("1:20"));
        assertEquals("1:20", text(r, R.id.MusicStartTime));

        // 200 s more runs past the 245.3 s end, so the row falls back to its rest times and the
        // player is reset to IDLE.
        play(200, () -> text(r, R.id.MusicRemainTime).equals("-4:05"));
        assertEquals("0:00", text(r, R.id.MusicStartTime));
        assertEquals("-4:05", text(r, R.id.MusicRemainTime));
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    @Test
    public void job6_seekAndVolumeBars() {
        View r = row(musicWith(1), 0).getContentView();
        r.findViewById(R.id.PlayMusicStart).performClick();
        // At the bar's starting value of 100 the player volume is 1.0.
        assertEquals(1f, shadowOf(player).getLeftVolume(), 1e-6); // volume 100 is full, not infinite
        shadowOf(player).invokePreparedListener();

        SeekBar progress = r.findViewById(R.id.PlayMusicProgressSeekbar);
        // setProgress alone does nothing to the player; the touch makes it a user change, so the
        // player seeks to the bar value, 100 s here.
        progress.setProgress(100);
        touch(progress, MotionEvent.ACTION_MOVE, 50);
        idle(); // the player finishes the seek
        assertEquals(100, player.getCurrentPosition() / 1000);

        SeekBar volume = r.findViewById(R.id.PlayMusicVolumeSeekbar);
        volume.setProgress(90);
        touch(volume, MotionEvent.ACTION_MOVE, 50);
        // Bar 90 gives 1 − ln 10 / ln 100 = 0.5, and the bar value is also kept on the track as
        // its volume percent.
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 1e-3);
        assertEquals(90, ControllerState.getInstance().getMusicTracks().get(0).getVolumePercent());
        volume.setProgress(100);
        touch(volume, MotionEvent.ACTION_MOVE, 50);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 1e-6);
    }

    @Test
    public void job7_editModeAndSwipeDeleteTracks() throws Exception {
        PlayMusic pm = musicWith(2);
        pm.findViewById(R.id.PlayMusicEdit).performClick();
        assertEquals("Done", ((Button) pm.findViewById(R.id.PlayMusicEdit)).getText().toString());
        SwipeMenuLayout r = row(pm, 1);
        ImageView remove = r.getContentView().findViewById(R.id.PlayMusicDeleteImg);
        assertNotNull(remove.getDrawable());
        remove.performClick();
        // The remove icon only opens the row's swipe menu; child 0 of that menu is Delete.
        assertTrue(r.isOpen());
        ((ViewGroup) r.getMenuView()).getChildAt(0).performClick(); // Delete
        assertEquals(1, ControllerState.getInstance().getMusicTracks().size());
        assertEquals("Track 1", ControllerState.getInstance().getMusicTracks().get(0).getTrackTitle());
        // Deleting rewrites the saved file at once, leaving Track 1 alone.
        assertEquals(1, savedTracks(pm));
        returnResult(pm, sound);

        // swipe the playing track to the left and delete it
        pm = startedMusic(sound);
        r = row(pm, 0);
        start(r.getContentView());
        View list = pm.findViewById(R.id.PlayMusicListView);
        // Dragging from x 300 to 60 in 40-pixel steps moves far enough left for the list to open
        // the row's menu.
        touch(list, MotionEvent.ACTION_DOWN, 300);
        for (int x = 260; x >= 60; x -= 40) touch(list, MotionEvent.ACTION_MOVE, x);
        touch(list, MotionEvent.ACTION_UP, 60);
        assertTrue(r.isOpen());
        ((ViewGroup) r.getMenuView()).getChildAt(0).performClick();
        assertEquals(0, ControllerState.getInstance().getMusicTracks().size());
        // Deleting the only, playing track stops the player, leaves no track selected (-1), saves
        // an empty list and closes the screen.
        assertEquals(-1, ControllerState.getInstance().getSelectedTrack());
        assertFalse(player.isPlaying());
        assertEquals(0, savedTracks(pm));
        assertTrue(pm.isFinishing());
    }

    /** Issue 15.4: deleting a row above the playing last track; its clock keeps running on that track. */
    @Test
    public void deleteAboveThePlayingTrack() throws Exception {
        PlayMusic pm = musicWith(3);
        start(row(pm, 2).getContentView());
        pm.findViewById(R.id.PlayMusicEdit).performClick();
        SwipeMenuLayout r = row(pm, 0);
        r.getContentView().findViewById(R.id.PlayMusicDeleteImg).performClick();
        ((ViewGroup) r.getMenuView()).getChildAt(0).performClick();
        // After row 0 is deleted, the playing third track moves to index 1, and its position must
        // keep following the clock there.
        TrainInfo playing = ControllerState.getInstance().getMusicTracks().get(1);
        play(70, () -> playing.getPositionSeconds() == 70);
        assertEquals("Track 3", playing.getTrackTitle());
        assertEquals(70, playing.getPositionSeconds());
    }

    /** Issue 15.5: a track started again plays at the volume its bar holds (50: 1 - ln 50 / ln 100). */
    @Test
    public void trackStartsAtItsVolumeBar() {
        PlayMusic pm = musicWith(2);
        View first = row(pm, 0).getContentView();
        start(first);
        SeekBar volume = first.findViewById(R.id.PlayMusicVolumeSeekbar);
        volume.setProgress(50);
        touch(volume, MotionEvent.ACTION_MOVE, 50);
        start(row(pm, 1).getContentView());
        start(first);
        // Bar 50 gives 1 − ln 50 / ln 100 ≈ 1 − 0.8495 = 0.1505. Starting the track again must
        // apply its bar rather than full volume.
        assertEquals(0.1505f, shadowOf(player).getLeftVolume(), 1e-3);
        assertTrue(player.isPlaying());
    }
}
