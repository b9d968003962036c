/*
 * Shows the music tracks kept in the shared ControllerState singleton as swipeable rows, each with
 * title, artist, elapsed and remaining time, a seek slider, a volume slider and a play/pause
 * button backed by album art. Starting a track resets the shared media player, plays the file and
 * starts a polling thread that about every 900 ms stores elapsed and remaining time strings in the
 * track object and posts the row index to progressHandler, which updates labels on the main thread
 * or resets the row when the track ends. Each row's views are also kept in parallel lists that the
 * handler, the polling threads and the edit button index by track position. Adding goes through
 * the system audio picker into onActivityResult, deleting through the swipe menu; both save the
 * list to a file and finish with a result. onPause and onResume pause and later resume the coder,
 * engine sound, channels and player when the screen is left other than by its back row.
 */
package com.landara.smarttraincontroller;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Screen state lives mostly in ControllerState (track list, selected index, player, polling
 * thread, power and edit flags), so it outlives this activity when it finishes and is reopened.
 */
public class PlayMusic extends AppCompatActivity {

    // instance variables
    SwipeMenuListView listView = null;
    /**
     * Arrow image in the back row, tinted with backIcon in onCreate.
     */
    private ImageView backImage;
    /**
     * Tapping anywhere in this layout finishes the screen without pausing sound.
     */
    private LinearLayout backLayout;
    private TextView backText;
    private TextView titleText;
    /**
     * Opens the system audio picker with request code 1.
     */
    private Button addButton;
    /**
     * Toggles the shared edit mode and its label between the edit and done strings.
     */
    private Button editButton;
    /**
     * Arrow drawable recoloured blue by a LightingColorFilter in onCreate.
     */
    private Drawable backIcon;
    /**
     * Red removal icon shown in each row's delete image while edit mode is on, and cleared to null
     * when it is off.
     */
    private Drawable removeIcon;
    /**
     * Set to the activity in onCreate so the anonymous swipe menu creator can build its menu item
     * with it.
     */
    private Context context;

    /**
     * Built once in onCreate; its rows read the track list straight from ControllerState.
     */
    PlayMusicAdapter adapter = null;
    /**
     * saveTrackList points this at the ControllerState list before writing it, so both names then
     * refer to the same list.
     */
    private ArrayList<TrainInfo> tracks = new ArrayList<TrainInfo>();

    /**
     * Bitmap decoded by the last row that had album art; recycled in onDestroy.
     */
    Bitmap albumArt;

    /**
     * One delete image per inflated row, appended in getView, so the edit button can show or hide
     * the removal icon on rows already built.
     */
    private ArrayList <ImageView> deleteImages = new ArrayList <ImageView>();
    /**
     * Elapsed time labels in the order rows were inflated; the handler and the reset loop read
     * them by track position.
     */
    private ArrayList <TextView> startTimeViews = new ArrayList <TextView>();
    /**
     * Remaining time labels, kept in the same order as startTimeViews and written with a leading
     * minus sign.
     */
    private ArrayList <TextView> remainTimeViews = new ArrayList <TextView>();
    /**
     * Seek sliders whose range is the track length in seconds; the polling threads set their max
     * and progress.
     */
    private ArrayList <SeekBar> progressBars = new ArrayList <SeekBar>();
    private ArrayList <SeekBar> volumeBars = new ArrayList <SeekBar>();
    /**
     * Play/pause buttons; their size is what bounds the loop that resets other rows when a new
     * track starts.
     */
    private ArrayList <ImageView> startImages = new ArrayList <ImageView>();

    /**
     * Created while the activity is built, so messages from the polling threads are handled on the
     * main thread. msg.what is the track position. If the track is not flagged as finished, only
     * the two time labels are refreshed. If it is, the polling thread reached the end of the track
     * and the row is reset to its start.
     */
    private Handler progressHandler = new Handler () {

        // Runs on the main thread for each message a polling thread posts, so the label text set
        // here is the text that thread stored just before sending.
        public void handleMessage(Message msg) {

            // The progress slider is not touched in this branch, because the polling thread
            // already moved it before sending.
            if (! ControllerState.getInstance().getMusicTracks().get(msg.what).isFinished()) {
                String currentTime = ControllerState.getInstance().getMusicTracks().get(msg.what).getElapsedMinutes() +
                        ":" + ControllerState.getInstance().getMusicTracks().get(msg.what).getElapsedSeconds();
                startTimeViews.get(msg.what).setText(currentTime);

                String remainTime = "-" + ControllerState.getInstance().getMusicTracks().get(msg.what).getRemainingMinutes() +
                        ":" + ControllerState.getInstance().getMusicTracks().get(msg.what).getRemainingSeconds();
                remainTimeViews.get(msg.what).setText(remainTime);
            } else {
                // Cleared first so later messages for this row go back to the label-only branch.
                ControllerState.getInstance().getMusicTracks().get(msg.what).setFinished(false);
                startImages.get(msg.what).setImageResource(R.drawable.playarrowblack);

                // Slider, elapsed strings and remaining strings all return to the start so the row
                // shows the whole track again.
                progressBars.get(msg.what).setProgress(0);

                ControllerState.getInstance().getMusicTracks().get(msg.what).setElapsedMinutes("0");
                ControllerState.getInstance().getMusicTracks().get(msg.what).setElapsedSeconds("00");
                String currentTime = ControllerState.getInstance().getMusicTracks().get(msg.what).getElapsedMinutes() +
                        ":" + ControllerState.getInstance().getMusicTracks().get(msg.what).getElapsedSeconds();
                startTimeViews.get(msg.what).setText(currentTime);

                // getDurationSeconds() holds the track length in whole seconds as a string, so
                // Integer.valueOf throws on any other text. Example: 245 resets the remaining
                // label to "-4:05".
                int duration = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(msg.what).getDurationSeconds());
                // Example: 245 seconds gives 245 / 60 = 4 minutes.
                ControllerState.getInstance().getMusicTracks().get(msg.what).setRemainingMinutes(String.valueOf(duration / 60));
                // %02d pads the seconds, so 245 % 60 = 5 becomes "05".
                ControllerState.getInstance().getMusicTracks().get(msg.what).setRemainingSeconds(String.format("%02d", duration % 60));
                String remainTime = "-" + ControllerState.getInstance().getMusicTracks().get(msg.what).getRemainingMinutes() +
                        ":" + ControllerState.getInstance().getMusicTracks().get(msg.what).getRemainingSeconds();
                remainTimeViews.get(msg.what).setText(remainTime);

                // Stops the player and replaces the finished polling thread with an unstarted
                // empty Thread, so code that later calls getMusicThread().interrupt() or isAlive()
                // still has a non-null thread.
                ControllerState.getInstance().getMediaPlayer().reset();
                ControllerState.getInstance().getMusicThread().interrupt();
                ControllerState.getInstance().setMusicThread(null);
                ControllerState.getInstance().setMusicThread(new Thread ());

                // The coder is told playback stopped only while power is on.
                if (ControllerState.getInstance().isPowerOn()) {
                    ControllerState.getInstance().getCoder().setPlaybackState(0);
                }
            }
        }
    };

    /**
     * Restarts the selected track from its saved position, getPositionSeconds() in whole seconds, and starts
     * a new polling thread bound to the current row views. getView calls this when the selected
     * row is inflated while the player is playing, so the fresh views receive progress updates.
     */
    private void playTrack() {

        // Poll interval in milliseconds, so the labels update a little more often than once per
        // second.
        final int SleepTime = 900;
        // Captured for the start only; each poll below finds the track again, as a delete above may move it
        // later.
        final int selected = ControllerState.getInstance().getSelectedTrack();

        // The player is reset and any earlier polling thread interrupted before the file is
        // loaded, so no old thread keeps writing into this track's row.
        ControllerState.getInstance().getMediaPlayer().reset();
        ControllerState.getInstance().getMusicThread().interrupt();
        ControllerState.getInstance().setMusicThread(null);
        // playAudio is handed the shared player and the track's file path; playback then continues
        // from the seek below.
        ControllerState.getInstance().playAudio(ControllerState.getInstance().getMediaPlayer(),
                                                ControllerState.getInstance().getMusicTracks().get(selected).getFilePath());
        final int startSeconds = ControllerState.getInstance().getMusicTracks().get(selected).getPositionSeconds();
        // The saved position is in seconds and seekTo takes milliseconds, so 83 seconds becomes
        // 83000.
        ControllerState.getInstance().getMediaPlayer().seekTo(startSeconds * 1000);

        // Maps the 0-100 volume slider value kept in getVolumePercent() onto a log curve: volume = 1 -
        // log(100 - p) / log(100). p = 0 gives 0, p = 90 gives 1 - log 10 / log 100 = 0.5, p = 99
        // gives 1. Only the left channel is set; the right is always 0.
        float out = (float) (Math.log(Math.max(1, 100 - ControllerState.getInstance().getMusicTracks().get(selected).getVolumePercent())) / Math.log(100));
        ControllerState.getInstance().getMediaPlayer().setVolume(1 - out, 0);
        // The track object itself is kept, so each poll can look up its current index with indexOf
        // instead of trusting the captured position.
        final TrainInfo track = ControllerState.getInstance().getMusicTracks().get(selected);

        // The new thread is stored in ControllerState before it starts, so the handler, the delete
        // action and onPause can interrupt it.
        ControllerState.getInstance().setMusicThread(new Thread(new Runnable() {
            public void run() {

                // Duration is whole seconds, truncated: a 245900 ms track gives 245.
                int duration = ControllerState.getInstance().getMediaPlayer().getDuration() / 1000;
                // These slider calls run on the polling thread, before the first sleep.
                progressBars.get(selected).setMax(duration);
                progressBars.get(selected).setProgress(startSeconds);

                // Starting at 0 lets the loop run at least once for any track longer than a
                // second.
                int current = 0;

                // The loop ends when the position in whole seconds reaches the duration, or the
                // shared player becomes null.
                while (ControllerState.getInstance().getMediaPlayer() != null && current < duration) {

                    try {
                        // Sleeping first means the first update arrives about 900 ms after the
                        // start.
                        Thread.sleep(SleepTime);
                        current = ControllerState.getInstance().getMediaPlayer().getCurrentPosition() / 1000;
                    } catch (InterruptedException InEx) {
                        return;
                    } catch (Exception Ex) {
                        return;
                    }
                    final int selected = ControllerState.getInstance().getMusicTracks().indexOf(track);

                    // Example: duration 245 and current 100 set the slider to 100 of 245.
                    progressBars.get(selected).setProgress(current);

                    // Storing the position lets playTrack resume here when the row is built again.
                    ControllerState.getInstance().getMusicTracks().get(selected).setPositionSeconds(current);

                    // Same example: 145 seconds remain, giving 145 / 60 = 2 and 145 % 60 = 25,
                    // shown as "-2:25".
                    final int minutesRemaining = (duration - current) / 60;
                    final int secondsRemaining = (duration - current) % 60;
                    ControllerState.getInstance().getMusicTracks().get(selected).setRemainingMinutes(String.valueOf(minutesRemaining));
                    ControllerState.getInstance().getMusicTracks().get(selected).setRemainingSeconds(String.format("%02d", secondsRemaining));

                    // Same example: 100 seconds elapsed gives 1 and 40, shown as "1:40".
                    final int minutesElapsed = current / 60;
                    final int secondsElapsed = current % 60;
                    ControllerState.getInstance().getMusicTracks().get(selected).setElapsedMinutes(String.valueOf(minutesElapsed));
                    ControllerState.getInstance().getMusicTracks().get(selected).setElapsedSeconds(String.format("%02d", secondsElapsed));

                    // The row index travels in msg.what; the handler reads the strings just stored
                    // on the track.
                    Message message = new Message();
                    message.what = selected;
                    progressHandler.sendMessage(message);

                }

                // Reached when the position has caught up with the duration. Setting finished tells
                // the handler to reset this row.
                if (ControllerState.getInstance().getMediaPlayer() != null) {
                    // The index is looked up again here, since the row may have moved while the
                    // last poll slept.
                    final int selected = ControllerState.getInstance().getMusicTracks().indexOf(track);
                    ControllerState.getInstance().getMusicTracks().get(selected).setFinished(true);
                    Message message = new Message();
                    message.what = selected;
                    progressHandler.sendMessage(message);
                }
            }
        }));

        // Started only after setMusicThread, so getMusicThread() returns this running thread.
        ControllerState.getInstance().getMusicThread().start();
    }

    /**
     * Writes the whole shared track list with Java serialization to PlayMusicList.srl in the app's
     * files directory, replacing the file each time.
     */
    private void saveTrackList() {

        tracks = ControllerState.getInstance().getMusicTracks();
        try {
            ObjectOutput out = new ObjectOutputStream(
                    new FileOutputStream(getFilesDir() + "" + File.separator + "PlayMusicList.srl"));
            out.writeObject(tracks);
            out.close();
        } catch (FileNotFoundException e) {
            // Write failures are only printed; the in-memory list keeps the change even when the
            // file does not.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Saves first, so the file already holds the change when the screen finishes.
     */
    private void saveAndReturn() {
        // save the track list including any updates
        saveTrackList();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("ReopenPlayMusic", "Yes");
        // RESULT_FIRST_USER is 1, so the caller receives result code 10 with the ReopenPlayMusic
        // extra set to "Yes".
        setResult(RESULT_FIRST_USER + 9, returnIntent);

        finish();
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest whole pixel.
     */
    public int dpToPx (float dp) {
        float px = dp * getResources().getDisplayMetrics().density;
        // Example: 90 dp at density 2.625 gives 236.25, plus 0.5 is 236.75, cast down to 236.
        return (int) (px + 0.5f);
    }

    /**
     * Handles the audio picker started by the add button; other request codes and cancelled picks
     * change nothing.
     */
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {

                    // Asks the picked content URI for its file path, duration in milliseconds,
                    // title, artist and album id.
                    Cursor cursor = managedQuery(data.getData(), new String[]{MediaStore.Audio.Media.DATA,
                            MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.TITLE,
                            MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM_ID},
                                                 null,
                                                 null,
                                                 null);
                    // Only the first row of the result is used.
                    cursor.moveToFirst();
                    String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                    // Example: 245300 ms gives 245 seconds, then 245 / 60 = 4 minutes and 245 % 60
                    // = 5 seconds.
                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DURATION));
                    int minutes = duration / 1000 / 60;
                    int seconds = duration / 1000 % 60;
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
                    String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));

                    // The album id links the track to its row in the albums table, which holds the
                    // album art path.
                    String albumId = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ALBUM_ID));
                    Cursor albumCursor = getContentResolver().query(
                            MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                            new String[]{ MediaStore.Audio.Albums._ID, MediaStore.Audio.AlbumColumns.ALBUM_ART },
                            MediaStore.Audio.Albums._ID+"=?",
                            new String[] { albumId },
                            null);
                    // Stays null when no album row matches. getView then leaves the play button
                    // without artwork, since it skips a null getAlbumArtPath().
                    String artLocation = null;
                    // moveToFirst returns false when no album row matches, which leaves
                    // artLocation null.
                    if (albumCursor.moveToFirst ()) {
                        artLocation = albumCursor.getString (albumCursor.getColumnIndex (MediaStore.Audio.AlbumColumns.ALBUM_ART));
                    }
                    // The album cursor comes from a plain query, so it is closed here; the first
                    // cursor is managed by the activity.
                    albumCursor.close();

                    // index of the new track at the end of the list
                    int index = 0;
                    // A null list keeps index at 0.
                    if (ControllerState.getInstance().getMusicTracks() != null) {
                        index = ControllerState.getInstance().getMusicTracks().size();
                    }
                    // The new track goes at the end, so index addresses it for the setters that
                    // follow.
                    ControllerState.getInstance().getMusicTracks().add(new TrainInfo (fileName));
                    // The length is stored as a string of whole seconds, the form that
                    // Integer.valueOf later parses.
                    ControllerState.getInstance().getMusicTracks().get(index).setDurationSeconds(String.valueOf(duration / 1000));
                    // Remaining time starts at the full length, since the track has not been
                    // played.
                    ControllerState.getInstance().getMusicTracks().get(index).setRemainingMinutes(String.valueOf(minutes));
                    ControllerState.getInstance().getMusicTracks().get(index).setRemainingSeconds(String.format("%02d", seconds));
                    ControllerState.getInstance().getMusicTracks().get(index).setTrackTitle(title);
                    ControllerState.getInstance().getMusicTracks().get(index).setArtist(artist);
                    ControllerState.getInstance().getMusicTracks().get(index).setAlbumArtPath(artLocation);

                    // Saving and finishing right after the add returns the result that the caller
                    // receives with the reopen extra.
                    saveAndReturn();


                } catch (Exception Ex) {

                    // Any exception in the queries or setup is printed; when it happens before
                    // saveAndReturn the screen stays open.
                    Ex.printStackTrace();

                }
            }
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_music);
        // Keeps the display on while this screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // LightingColorFilter multiplies RGB by 0 and adds the second colour, so each visible
        // pixel becomes solid red while alpha keeps the icon's shape.
        removeIcon = getResources().getDrawable(R.drawable.removecircleblack);
        removeIcon.setColorFilter(new LightingColorFilter(0x000000, Color.RED));

        // Same recolouring, to the blue 0xff2f6fa6.
        backIcon = getResources().getDrawable(R.drawable.keyboard_arrow_left);
        backIcon.setColorFilter(new LightingColorFilter(0x000000, 0xff2f6fa6));

        backText = (TextView) findViewById(R.id.PlayMusicBackText);
        backText.setText(R.string.PlaySoundTitle);

        titleText = (TextView) findViewById(R.id.PlayMusicTitle);
        titleText.setText(R.string.MusicLibrary);

        // create the swipe left to delete option
        context = this;
        // Each row's swipe menu gets one red Delete item, so menu index 0 is always that item.
        SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // set background to opaque red
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        context);
                deleteItem.setBackground(new ColorDrawable(Color.RED));
                // 90 dp is converted to pixels, so the item has the same physical width on any
                // screen.
                deleteItem.setWidth(dpToPx(90));
                deleteItem.setTitle("Delete");
                deleteItem.setTitleSize(20);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);

            }
        };

        // handle the delete option of the swipe menu
        listView = (SwipeMenuListView) findViewById(R.id.PlayMusicListView);
        listView.setMenuCreator(menuCreator);
        // Deletes the swiped track, keeping the selected index pointing at the same track.
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu,
                                         int index) {
                // The menu has a single item, so only index 0 is handled.
                switch (index) {
                    case 0:
                        if (ControllerState.getInstance().getMusicTracks().get(position) != null) {
                            int selected = ControllerState.getInstance().getSelectedTrack();
                            // Example: with track 3 selected, deleting track 1 moves the selection
                            // to 2, which is the same track after the removal.
                            if (position < selected) {
                                ControllerState.getInstance().setSelectedTrack(selected - 1);
                            } else {
                                // Deleting a track below the selection leaves the selected index
                                // unchanged.
                                if (position == selected) {
                                    // deleting the actively played track so clean up
                                    ControllerState.getInstance().getMediaPlayer().reset();
                                    ControllerState.getInstance().getMusicThread().interrupt();
                                    ControllerState.getInstance().setMusicThread(null);
                                    ControllerState.getInstance().setSelectedTrack(-1);
                                }
                            }
                            // Removed after the index fix-up, so the shifts above are computed
                            // against the old positions.
                            ControllerState.getInstance().getMusicTracks().remove(position);
                            // An empty list leaves edit mode before the activity finishes.
                            if (ControllerState.getInstance().getMusicTracks().size() == 0) {
                                ControllerState.getInstance().setMusicEditMode(false);
                            }
                            // Saves and finishes, so the list is rebuilt when the screen is opened
                            // again.
                            saveAndReturn();
                        }
                        break;
                }
                return false;
            }
        });

        // swipe start and end need no action
        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        // The adapter reads ControllerState on every call, so it needs no copy of the list.
        adapter = new PlayMusicAdapter(this);
        listView.setAdapter(adapter);

        backImage = (ImageView) findViewById(R.id.PlayMusicBackImg);
        backImage.setImageDrawable(backIcon);
        backLayout = (LinearLayout) findViewById(R.id.PlayMusicBackLayout);
        // The click target is the whole back layout, not only the arrow and text.
        backLayout.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Cleared before finishing, so the onPause that follows skips pausing the
                // coder, engine sound and channels.
                ControllerState.getInstance().setPauseOnLeave(false);
                finish();
            }
        });

        addButton = (Button) findViewById(R.id.PlayMusicAdd);
        addButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                                           MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                // Request code 1 is the code onActivityResult checks for a pick.
                startActivityForResult(intent, 1);
            }
        });

        editButton = (Button) findViewById(R.id.PlayMusicEdit);
        // Edit mode is stored in ControllerState, so the label matches the mode that was set
        // before the screen was reopened.
        if (ControllerState.getInstance().isMusicEditMode()) {
            editButton.setText(R.string.MusicDone);
        } else {
            editButton.setText(R.string.MusicEdit);
        }
        editButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Switching the mode updates the label and the delete images of rows already
                // inflated; rows built later read the mode in getView.
                if (! ControllerState.getInstance().isMusicEditMode()) {
                    ControllerState.getInstance().setMusicEditMode(true);
                    editButton.setText(R.string.MusicDone);
                    for (int i = 0; i < deleteImages.size(); i++) {
                        deleteImages.get(i).setImageDrawable(removeIcon);
                    }
                } else {
                    ControllerState.getInstance().setMusicEditMode(false);
                    editButton.setText(R.string.MusicEdit);
                    for (int i = 0; i < deleteImages.size(); i++) {
                        deleteImages.get(i).setImageDrawable(null);
                    }
                }
            }
        });

    }


    @Override
    public void onDestroy() {
        // Frees the decoded album art bitmap after the activity is torn down.
        super.onDestroy();
        // albumArt holds only the most recently decoded album art. Bitmaps decoded for other
        // rows are not referenced here.
        if (albumArt != null)
        {
            // The isRecycled check keeps recycle from being called on a bitmap already freed.
            if (! albumArt.isRecycled()) {
                albumArt.recycle();
                albumArt = null;
                System.out.println("WHS PlayMusic SelectedImage ");
            }
        }
        // Only a request to the runtime to collect garbage.
        System.gc();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key press is reported as unhandled, and super.onKeyDown is never called.
        return false;
    }


    @Override
    public void onPause() {
        super.onPause();
        // A selected value of -1 means no track is selected, so the block below is skipped.
        int selected = ControllerState.getInstance().getSelectedTrack();
        if (selected >= 0) {
            // track paused while on hold
            if (ControllerState.getInstance().getMusicTracks().get(selected).isPaused()) {
                // A held track is put back to 0:00 with its full remaining time and a saved
                // position of 0.
                ControllerState.getInstance().getMusicTracks().get(selected).setPaused(false);
                ControllerState.getInstance().getMusicTracks().get(selected).setElapsedMinutes("0");
                ControllerState.getInstance().getMusicTracks().get(selected).setElapsedSeconds("00");
                // Example: "245" gives 4 minutes and "05" seconds remaining.
                int duration = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(selected).getDurationSeconds());
                ControllerState.getInstance().getMusicTracks().get(selected).setRemainingMinutes(String.valueOf(duration / 60));
                ControllerState.getInstance().getMusicTracks().get(selected).setRemainingSeconds(String.format("%02d", duration % 60));
                ControllerState.getInstance().getMusicTracks().get(selected).setPositionSeconds(0);
                // The player is reset only when it exists.
                if (ControllerState.getInstance().getMediaPlayer() != null) {
                    ControllerState.getInstance().getMediaPlayer().reset();
                }
                // A live polling thread is interrupted and replaced with an unstarted empty
                // Thread, as the handler does at the end of a track.
                if (ControllerState.getInstance().getMusicThread().isAlive()) {
                    ControllerState.getInstance().getMusicThread().interrupt();
                    ControllerState.getInstance().setMusicThread(null);
                    ControllerState.getInstance().setMusicThread(new Thread ());
                }
                // The coder is told playback stopped only while power is on.
                if (ControllerState.getInstance().isPowerOn()) {
                    ControllerState.getInstance().getCoder().setPlaybackState(0);
                }
            }
        }

        // Runs only when the screen is left some other way than its back row. The sound paused flag
        // tells onResume that the coder, engine sound and channels were paused here. The music paused
        // flag tells it the player itself was playing and must be restarted.
        if (ControllerState.getInstance().isPauseOnLeave()) {
            // Nothing is paused while power is off, so onResume then finds the sound paused flag
            // unset.
            if (ControllerState.getInstance().isPowerOn()) {
                ControllerState.getInstance().setSoundPaused(true);
                // The coder is stopped rather than just given a playback state.
                ControllerState.getInstance().getCoder().stop();
                if (ControllerState.getInstance().getEngineSound() != null) {
                    ControllerState.getInstance().getEngineSound().pause();
                }
                // Each channel with a live play thread entry is marked paused and its track
                // paused, so onResume resumes only those channels.
                for (int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++) {
                    if (ControllerState.getInstance().getPlayThreads()[i] != null) {
                        ControllerState.getInstance().getPausedChannels()[i] = true;
                        ControllerState.getInstance().getChannels()[i].getTrack().pause();
                    }
                }
                // The player is paused only if it is playing now; a held track already reset above
                // is not playing.
                if (ControllerState.getInstance().getMediaPlayer().isPlaying()) {
                    ControllerState.getInstance().getMediaPlayer().pause();
                    ControllerState.getInstance().getCoder().setPlaybackState(0);
                    ControllerState.getInstance().setMusicPaused(true);
                }
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume, so leaving next time pauses sound unless the back row clears the
        // flag first.
        ControllerState.getInstance().setPauseOnLeave(true);

        // Undoes what onPause did when it set sound paused. If the flag is not set, nothing was
        // paused and nothing is resumed.
        if (ControllerState.getInstance().isSoundPaused()) {
            // The flag is cleared first, so a second resume does not start things twice.
            ControllerState.getInstance().setSoundPaused(false);
            ControllerState.getInstance().getCoder().start();
            if (ControllerState.getInstance().getEngineSound() != null) {
                ControllerState.getInstance().getEngineSound().resume();
            }
            // Only channels with a play thread are played again, the same set onPause paused.
            for (int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++) {
                if (ControllerState.getInstance().getPlayThreads()[i] != null) {
                    ControllerState.getInstance().getPausedChannels()[i] = false;
                    ControllerState.getInstance().getChannels()[i].getTrack().play();
                }
            }
            // The player is restarted only if onPause paused it, and the coder is then told
            // playback is running.
            if (ControllerState.getInstance().isMusicPaused()) {
                ControllerState.getInstance().setMusicPaused(false);
                ControllerState.getInstance().getMediaPlayer().start();
                ControllerState.getInstance().getCoder().setPlaybackState(1);
            }
        }

    }



    /**
     * Builds one row per track in the ControllerState list; the item id is the position.
     */
    private class PlayMusicAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public PlayMusicAdapter (Context context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // With no list the count is 0, so no rows are built.
            if (ControllerState.getInstance().getMusicTracks() != null) {
                return ControllerState.getInstance().getMusicTracks().size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return ControllerState.getInstance().getMusicTracks().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount () {
            // One view type per track makes ListView recycle a row view only for the same
            // position, which is why getView builds views only when convertView is null.
            if (ControllerState.getInstance().getMusicTracks().size() > 0) {
                return getCount();
            } else {
                return 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own type, matching getViewTypeCount.
            return position;
        }

        @Override
        public View getView (final int position, View convertView, ViewGroup parent) {

            // A new view is needed only the first time a position is shown, thanks to the
            // per-position view types.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.play_music_row_list, null);
                final PlayMusicRowHolder holder = new PlayMusicRowHolder();
                // holder.position can later be changed by this row's polling thread, so listeners
                // read it at the time of the event.
                holder.position = position;

                holder.deleteImage = (ImageView) convertView.findViewById(R.id.PlayMusicDeleteImg);
                if (ControllerState.getInstance().isMusicEditMode()) {
                    holder.deleteImage.setImageDrawable(removeIcon);
                } else {
                    holder.deleteImage.setImageDrawable(null);
                }
                // Tapping the delete image opens the same swipe menu a swipe would.
                holder.deleteImage.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        listView.smoothOpenMenu(holder.position);
                    }
                });
                // Appended in inflation order; the edit button walks this list.
                deleteImages.add(holder.deleteImage);

                holder.titleView = (TextView) convertView.findViewById(R.id.MusicTitle);
                holder.titleView.setText(ControllerState.getInstance().getMusicTracks().get(holder.position).getTrackTitle());

                holder.artistView = (TextView) convertView.findViewById(R.id.MusicArtist);
                holder.artistView.setText(ControllerState.getInstance().getMusicTracks().get(holder.position).getArtist());

                holder.startTimeView = (TextView) convertView.findViewById(R.id.MusicStartTime);
                startTimeViews.add(holder.startTimeView);
                // Elapsed text comes from the strings stored on the track, for example "1:40".
                String currentTime = ControllerState.getInstance().getMusicTracks().get(holder.position).getElapsedMinutes() +
                        ":" + ControllerState.getInstance().getMusicTracks().get(holder.position).getElapsedSeconds();
                holder.startTimeView.setText(currentTime);

                holder.remainTimeView = (TextView) convertView.findViewById(R.id.MusicRemainTime);
                remainTimeViews.add(holder.remainTimeView);
                // Remaining text gets a leading minus, for example "-2:25".
                String remainTime = "-" + ControllerState.getInstance().getMusicTracks().get(holder.position).getRemainingMinutes() +
                        ":" + ControllerState.getInstance().getMusicTracks().get(holder.position).getRemainingSeconds();
                holder.remainTimeView.setText(remainTime);

                ShapeDrawable oval = new ShapeDrawable(new OvalShape());
                // The thumb is sized from the screen width; for a width of 1080, integer division
                // by 23 gives 46 pixels.
                oval.setIntrinsicHeight(ControllerState.getInstance().getScreenWidth() / 23);
                oval.setIntrinsicWidth (ControllerState.getInstance().getScreenWidth() / 23);
                // Opaque red thumb for the seek slider.
                oval.getPaint().setColor(0xffff0000);
                holder.progressBar = (SeekBar) convertView.findViewById(R.id.PlayMusicProgressSeekbar);
                holder.progressBar.setThumb(oval);
                progressBars.add(holder.progressBar);

                // The bar's range is the track length in seconds, the same unit getPositionSeconds() uses
                // for the saved position.
                final int duration = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(holder.position).getDurationSeconds());
                // Example: a 245-second track gives a range of 0 to 245.
                holder.progressBar.setMax(duration);
                // The saved position places the thumb where playback last stopped.
                holder.progressBar.setProgress(ControllerState.getInstance().getMusicTracks().get(holder.position).getPositionSeconds());
                // Touch listeners run before the SeekBar's own handling, so returning true keeps
                // an event from the SeekBar and false passes it on.
                holder.progressBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // On MOVE the player seeks only when this row is the selected track; other
                        // rows' sliders still move.
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {

                            if (holder.position == ControllerState.getInstance().getSelectedTrack()) {
                                // The value read here is the progress before the SeekBar handles
                                // this MOVE event, since the listener runs first.
                                int progress = holder.progressBar.getProgress();
                                // Progress is in seconds and seekTo takes milliseconds: 100
                                // becomes 100000.
                                ControllerState.getInstance().getMediaPlayer().seekTo(progress * 1000);
                            }

                        } else if (event.getAction() != MotionEvent.ACTION_UP) {
                            // other touch events are consumed
                            return true;
                        }
                        return false;
                    }
                });

                // A new drawable is made because each SeekBar needs its own thumb instance.
                oval = new ShapeDrawable(new OvalShape());
                oval.setIntrinsicHeight(ControllerState.getInstance().getScreenWidth() / 23);
                oval.setIntrinsicWidth (ControllerState.getInstance().getScreenWidth() / 23);
                // Light grey thumb for the volume slider.
                oval.getPaint().setColor(0xffeeeeee);
                holder.volumeBar = (SeekBar) convertView.findViewById(R.id.PlayMusicVolumeSeekbar);
                holder.volumeBar.setThumb(oval);
                volumeBars.add(holder.volumeBar);
                // The stored volume, 0 to 100, restores the slider position.
                holder.volumeBar.setProgress(ControllerState.getInstance().getMusicTracks().get(holder.position).getVolumePercent());
                // Uses the same touch filtering as the progress bar. On MOVE for the selected
                // track, the value is applied with the log curve and stored with setVolumePercent, so
                // it is saved with the list and used by playTrack. Sliders of other rows still
                // move, but their value is not stored.
                holder.volumeBar.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        if (event.getAction() == MotionEvent.ACTION_MOVE) {

                            if (holder.position == ControllerState.getInstance().getSelectedTrack()) {
                                int progress = holder.volumeBar.getProgress();
                                // Example: progress 50 gives in 50 and out log 50 / log 100, about
                                // 0.849, so the volume is about 0.151.
                                float in = Math.max(1, 100 - progress);
                                float out = (float) (Math.log(in) / Math.log(100));
                                // The left channel gets the curved volume and the right gets 0, as
                                // in playTrack.
                                ControllerState.getInstance().getMediaPlayer().setVolume(1 - out, 0);
                                holder.volumeBar.setProgress(progress);
                                // The stored value is what playTrack and a fresh start apply next
                                // time.
                                ControllerState.getInstance().getMusicTracks().get(holder.position).setVolumePercent(progress);
                            }
                            // MOVE is passed on so the SeekBar moves its thumb.
                            return false;

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            return false;
                        }
                        // Other events, including DOWN, are consumed here.
                        return true;
                    }
                });


                holder.startButton = (ImageView) convertView.findViewById(R.id.PlayMusicStart);
                // Appended in inflation order, alongside the other row view lists.
                startImages.add(holder.startButton);

                // Without an art path the button keeps its layout background.
                if (ControllerState.getInstance().getMusicTracks().get(holder.position).getAlbumArtPath()!= null) {
                    String art = ControllerState.getInstance().getMusicTracks().get(holder.position).getAlbumArtPath();
                    // The description holds the album art file path, decoded with the shared
                    // bitmap options. albumArt is overwritten by every row that has art.
                    albumArt = BitmapFactory.decodeFile(art, ControllerState.getInstance().getBitmapOptions());
                    // The art is set as the background, so the play or pause image drawn below
                    // sits on top of it.
                    holder.startButton.setBackgroundDrawable(new BitmapDrawable(albumArt));
                }

                // Restarting here happens when a row is built while its track is the selected one
                // and the player is playing.
                boolean playing = ControllerState.getInstance().getMediaPlayer().isPlaying();
                // The single & evaluates both sides; the result is the same as with && here.
                if ((ControllerState.getInstance().getSelectedTrack() == holder.position) & playing) {
                    // playTrack resumes from the saved position and starts a polling thread tied
                    // to this row's new views.
                    holder.startButton.setImageResource(R.drawable.pauseblack);
                    playTrack ();
                } else {
                    // Rows that are not playing show the play arrow.
                    holder.startButton.setImageResource(R.drawable.playarrowblack);
                }
                // Chooses between pausing, resuming and starting fresh from the selected index,
                // the player state and the track's paused flag.
                holder.startButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Read at click time, since the player may have stopped since the row was
                        // built.
                        boolean playing = ControllerState.getInstance().getMediaPlayer().isPlaying();

                        // There are three cases. A playing selected track is paused and marked
                        // held with setPaused(true). A held selected track is resumed. Any other
                        // track starts from 0:00.
                        if ((ControllerState.getInstance().getSelectedTrack() == holder.position) & playing) {
                            // pause an actively playing music piece
                            holder.startButton.setImageResource(R.drawable.playarrowblack);
                            // Pausing leaves the polling thread running; it keeps reading the same
                            // position until playback resumes.
                            ControllerState.getInstance().getMediaPlayer().pause();
                            // The paused flag is what the else branch and onPause use to recognise
                            // a held track.
                            ControllerState.getInstance().getMusicTracks().get(holder.position).setPaused(true);
                            // The coder is told playback stopped only while power is on.
                            if (ControllerState.getInstance().isPowerOn()) {
                                ControllerState.getInstance().getCoder().setPlaybackState(0);
                            }

                        } else {

                            // start an inactive music piece or switch to one already on hold
                            holder.startButton.setImageResource(R.drawable.pauseblack);
                            // Resuming needs both conditions, this row selected and its paused
                            // flag set; otherwise the track starts fresh.
                            boolean inUse = ControllerState.getInstance().getMusicTracks().get(holder.position).isPaused();
                            if ((ControllerState.getInstance().getSelectedTrack() == holder.position) & inUse) {
                                // resume audio already on hold
                                ControllerState.getInstance().getMediaPlayer().start();
                                // Clearing the flag stops onPause from resetting this track as
                                // held.
                                ControllerState.getInstance().getMusicTracks().get(holder.position).setPaused(false);
                                // The coder is resumed only when power was not yet on.
                                if (! ControllerState.getInstance().isPowerOn()) {
                                    ControllerState.getInstance().setPowerOn(true);
                                    ControllerState.getInstance().getCoder().start();
                                }
                                // Playback state 1 is set in both cases of the power check.
                                ControllerState.getInstance().getCoder().setPlaybackState(1);

                            } else {
                                // start music from scratch
                                ControllerState.getInstance().setSelectedTrack(holder.position);

                                // Resets every other inflated row to 0:00 and its full length,
                                // clearing its finished flag and play icon, so only the new
                                // selection shows progress. The loop covers only rows inflated so
                                // far, as counted by startImages.
                                for (int i = 0; i < startImages.size(); i++) {
                                    // The selected row is skipped, so its labels are left for the
                                    // new polling thread.
                                    if (i != ControllerState.getInstance().getSelectedTrack()) {
                                        // Clearing finished keeps a late message from that row
                                        // from resetting it again.
                                        ControllerState.getInstance().getMusicTracks().get(i).setFinished(false);
                                        startImages.get(i).setImageResource(R.drawable.playarrowblack);
                                        progressBars.get(i).setProgress(0);
                                        ControllerState.getInstance().getMusicTracks().get(i).setElapsedMinutes("0");
                                        ControllerState.getInstance().getMusicTracks().get(i).setElapsedSeconds("00");
                                        String currentTime = ControllerState.getInstance().getMusicTracks().get(i).getElapsedMinutes() +
                                                ":" + ControllerState.getInstance().getMusicTracks().get(i).getElapsedSeconds();
                                        startTimeViews.get(i).setText(currentTime);

                                        // Example: "245" resets the remaining label to "-4:05".
                                        int duration = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(i).getDurationSeconds());
                                        ControllerState.getInstance().getMusicTracks().get(i).setRemainingMinutes(String.valueOf(duration / 60));
                                        ControllerState.getInstance().getMusicTracks().get(i).setRemainingSeconds(String.format("%02d", duration % 60));
                                        String remainTime = "-" + ControllerState.getInstance().getMusicTracks().get(i).getRemainingMinutes() +
                                                ":" + ControllerState.getInstance().getMusicTracks().get(i).getRemainingSeconds();
                                        remainTimeViews.get(i).setText(remainTime);
                                    }
                                }

                                // The player is reset before loading the new file.
                                ControllerState.getInstance().getMediaPlayer().reset();
                                ControllerState.getInstance().playAudio(ControllerState.getInstance().getMediaPlayer(),
                                                                        ControllerState.getInstance().getMusicTracks().get(holder.position).getFilePath());
                                // Starts from zero even if the track has a saved position; only
                                // playTrack uses getPositionSeconds().
                                ControllerState.getInstance().getMediaPlayer().seekTo(0);
                                // The track's stored volume goes through the same log curve as the
                                // volume slider.
                                float in = Math.max(1, 100 - (ControllerState.getInstance().getMusicTracks().get(holder.position).getVolumePercent()));
                                float out = (float) (Math.log(in) / Math.log(100));
                                ControllerState.getInstance().getMediaPlayer().setVolume(1 - out, 0);

                                // Any earlier polling thread is interrupted so two threads never
                                // write the same labels.
                                if (ControllerState.getInstance().getMusicThread() != null) {
                                    ControllerState.getInstance().getMusicThread().interrupt();
                                    ControllerState.getInstance().setMusicThread(null);
                                }
                                // Kept so each poll can find this track again by indexOf.
                                final TrainInfo track = ControllerState.getInstance().getMusicTracks().get(holder.position);
                                // Same polling loop as playTrack, but it starts at 0, writes its
                                // index into holder.position, and turns power on from this thread.
                                ControllerState.getInstance().setMusicThread(new Thread(new Runnable() {
                                    public void run() {

                                        // Duration in whole seconds; the range is set from the
                                        // player, since it may differ from the stored length.
                                        int duration = ControllerState.getInstance().getMediaPlayer().getDuration() / 1000;
                                        progressBars.get(holder.position).setMax(duration);
                                        // Power is switched on and the coder started from the
                                        // polling thread if power was off.
                                        if (! ControllerState.getInstance().isPowerOn()) {
                                            ControllerState.getInstance().setPowerOn(true);
                                            ControllerState.getInstance().getCoder().start();
                                        }
                                        // State 1 tells the coder music is playing.
                                        ControllerState.getInstance().getCoder().setPlaybackState(1);

                                        int current = 0;

                                        // Ends when the position reaches the duration or the
                                        // shared player becomes null.
                                        while (ControllerState.getInstance().getMediaPlayer() != null && current < duration) {

                                            try {
                                                // Same 900 ms interval as SleepTime in playTrack.
                                                Thread.sleep(900);
                                                current = ControllerState.getInstance().getMediaPlayer().getCurrentPosition() / 1000;
                                            } catch (InterruptedException InEx) {
                                                return;
                                            } catch (Exception Ex) {
                                                return;
                                            }
                                            // A delete above this track moves its row, so the poll finds it again.
                                            holder.position = ControllerState.getInstance().getMusicTracks().indexOf(track);

                                            // The slider of the row now holding the track is
                                            // moved.
                                            progressBars.get(holder.position).setProgress(current);

                                            ControllerState.getInstance().getMusicTracks().get(holder.position).setPositionSeconds(current);

                                            // Example: duration 245 and current 100 give "-2:25"
                                            // remaining and "1:40" elapsed.
                                            final int minutesRemaining = (duration - current) / 60;
                                            final int secondsRemaining = (duration - current) % 60;
                                            ControllerState.getInstance().getMusicTracks().get(holder.position).setRemainingMinutes(String.valueOf(minutesRemaining));
                                            ControllerState.getInstance().getMusicTracks().get(holder.position).setRemainingSeconds(String.format("%02d", secondsRemaining));

                                            final int minutesElapsed = current / 60;
                                            final int secondsElapsed = current % 60;
                                            ControllerState.getInstance().getMusicTracks().get(holder.position).setElapsedMinutes(String.valueOf(minutesElapsed));
                                            ControllerState.getInstance().getMusicTracks().get(holder.position).setElapsedSeconds(String.format("%02d", secondsElapsed));

                                            // The index in msg.what tells the handler which row's
                                            // labels to refresh.
                                            Message message = new Message();
                                            message.what = holder.position;
                                            progressHandler.sendMessage(message);

                                        }

                                        // Flagging finished makes the handler reset the row, stop
                                        // the player and replace this thread.
                                        if (ControllerState.getInstance().getMediaPlayer() != null) {
                                            ControllerState.getInstance().getMusicTracks().get(holder.position).setFinished(true);
                                            Message message = new Message();
                                            message.what = holder.position;
                                            progressHandler.sendMessage(message);
                                        }
                                    }
                                }));

                                // Started only after it is stored, so later interrupts reach this
                                // thread.
                                ControllerState.getInstance().getMusicThread().start();

                            }
                        }
                    }
                });

                // The holder is kept on the view, so a later getView call for the same position
                // finds it.
                convertView.setTag(holder);

            } else {
                // A view passed back is the one already built for this position, so nothing is
                // rebound.
                final PlayMusicRowHolder holder = (PlayMusicRowHolder) convertView.getTag();
            }

            // The same view object is returned for a position each time it is shown.
            return convertView;
        }
    }

    /**
     * Per-row view references and the row's current track index, shared by the row's listeners and
     * its polling thread.
     */
    private class PlayMusicRowHolder {
        /**
         * Starts as the adapter position and is rewritten by the row's polling thread when deletes
         * move the track.
         */
        int position;
        ImageView deleteImage;
        TextView titleView;
        TextView artistView;
        TextView startTimeView;
        TextView remainTimeView;
        SeekBar progressBar;
        SeekBar volumeBar;
        ImageView startButton;
    }

}
