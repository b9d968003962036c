/*
 * Holds the app's shared mutable state in one lazily created instance: screen metrics, edit and
 * navigation flags, CV programming settings, audio channels and music playback objects. Every
 * field is public, and the accessors read or write the fields directly, so both paths reach the
 * same values. The constructor fills in defaults and builds 13 AudioChannel objects, each with its
 * own AudioTrack, plus one MediaPlayer. playStream feeds a DataInputStream into an AudioTrack on
 * the calling thread. It reads the channel's volume once at the start and its playing and pause
 * flags on every pass, so other threads steer that playback by changing those values. playAudio
 * prepares a MediaPlayer and starts it once it is ready.
 */
package com.landara.smarttraincontroller;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import com.mellevel.sound.CvProgrammer;
import com.mellevel.sound.SoundPlayer;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ControllerState {
    /**
     * Stays null until the first getInstance call creates the object.
     */
    private static ControllerState instance = null;
    public ArrayList<Integer> trainAddresses;
    public ArrayList<Integer> trainAddressTypes;
    /**
     * Slots start null because the constructor creates no threads here, unlike the AudioChannel
     * slots.
     */
    public Thread[] playThreads;
    /**
     * Indexed by the same channel number as pausedChannels; playStream uses one index for both
     * arrays.
     */
    public AudioChannel[] channels;
    /**
     * While an entry is true, playStream for that channel stops writing and sleeps in one-second
     * steps until the entry turns false.
     */
    public boolean[] pausedChannels;
    /**
     * setMusicTracks replaces this list outright, so a list obtained earlier from getMusicTracks
     * is no longer the one stored here.
     */
    public ArrayList<TrainInfo> musicTracks;
    public MediaPlayer mediaPlayer;
    /**
     * Starts as an empty, unstarted Thread, so it is not null before setMusicThread is called.
     */
    public Thread musicThread;
    public double scaleFactor;
    public double offset;
    public BitmapFactory.Options options;
    public int screenWidth;
    public int screenHeight;
    public boolean settingEditMode;
    public boolean saveOnReturn;
    public boolean pickingImage;
    public boolean restoreScroll;
    public int savedScrollX;
    public int savedScrollY;
    public int selectedTrack;
    public boolean musicEditMode;
    public int cvScreen;
    public boolean audioPortConnected;
    public int explanationIndex;
    public boolean startVoltageOn;
    public boolean accelerationOn;
    public boolean decelerationOn;
    public boolean maxVoltageOn;
    public int startVoltage;
    public int acceleration;
    public int deceleration;
    public int maxVoltage;
    public int addressType;
    public int programAddress;
    public int direction;
    public int checkedAddress;
    public int checkedAddressType;
    public int cvResult;
    public CvProgrammer cvProgrammer;
    public boolean cvReadMode;
    public boolean pauseOnLeave;
    public boolean soundPaused;
    public double gainLevel;
    public boolean musicPaused;
    public ESAudioCoderModule.Coder coder;
    public SoundPlayer engineSound;
    public boolean powerOn;
    public boolean stoppedFromSubScreen;
    public float soundVolume;
    public float outputLevel;
    public int screenDensity;
    public boolean engineSoundRunning;
    public boolean analogForward;
    public int tutorialIndex;
    public boolean autoStart;
    public Activity activity;

    private ControllerState() {
        scaleFactor = 1.0;
        offset = 0.0;
        options = new BitmapFactory.Options();
        // An inSampleSize of 8 makes BitmapFactory decode at one eighth of the width and height;
        // for example, a 4000 by 3000 image decodes to 500 by 375, which is 1/64 of the pixels.
        options.inSampleSize = 8;
        musicTracks = new ArrayList<>();
        trainAddresses = new ArrayList<>();
        trainAddressTypes = new ArrayList<>();
        // All three per-channel arrays have length 13, so channel numbers 0 to 12 are valid, and
        // any other number makes playStream throw ArrayIndexOutOfBoundsException.
        playThreads = new Thread[13];
        channels = new AudioChannel[13];
        pausedChannels = new boolean[13];
        // One MediaPlayer is created here for sharing; playAudio requires the player it is given
        // to be idle, because MediaPlayer accepts setDataSource only in that state.
        mediaPlayer = new MediaPlayer();
        musicThread = new Thread();
        screenWidth = 0;
        screenHeight = 0;
        settingEditMode = false;
        saveOnReturn = false;
        pickingImage = false;
        restoreScroll = false;
        savedScrollX = 0;
        // This is -1, unlike savedScrollX, which is 0; selectedTrack below is also -1, which is
        // not a valid index into musicTracks.
        savedScrollY = -1;
        selectedTrack = -1;
        musicEditMode = false;
        tutorialIndex = 0;
        // Each channel builds its own AudioTrack, so creating the singleton allocates 13 tracks at
        // once.
        for (int ix = 0; ix < channels.length; ix++) {
            channels[ix] = new AudioChannel();
        }
        coder = null;
        engineSound = null;
        powerOn = false;
        stoppedFromSubScreen = false;
        soundVolume = 0.5f;
        outputLevel = 0.5f;
        engineSoundRunning = false;
        analogForward = true;
        autoStart = true;
        // cvScreen and explanationIndex start at -1, meaning no value has been recorded yet.
        cvScreen = -1;
        audioPortConnected = false;
        explanationIndex = -1;
        startVoltageOn = false;
        accelerationOn = false;
        decelerationOn = false;
        maxVoltageOn = false;
        startVoltage = 0;
        acceleration = 0;
        deceleration = 0;
        maxVoltage = 0;
        addressType = 1;
        programAddress = 3;
        direction = 0;
        checkedAddress = 0;
        checkedAddressType = 1;
        cvResult = 1;
        cvProgrammer = null;
        cvReadMode = false;
        pauseOnLeave = true;
        soundPaused = false;
        musicPaused = false;
        gainLevel = 0.0;
        for (int ix = 0; ix < pausedChannels.length; ix++) {
            pausedChannels[ix] = false;
        }
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * a value that one screen sets, such as tutorialIndex, is what another screen reads.
     */
    public static ControllerState getInstance() {
        if (instance == null) {
            instance = new ControllerState();
        }
        return instance;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public Thread[] getPlayThreads() {
        return playThreads;
    }

    /**
     * Returns the stored array itself, so replacing an element here changes the channel that
     * playStream looks up.
     */
    public AudioChannel[] getChannels() {
        return channels;
    }

    /**
     * Returns the stored array itself, so setting an entry through it pauses or resumes the
     * playStream loop for that channel.
     */
    public boolean[] getPausedChannels() {
        return pausedChannels;
    }

    public ArrayList<TrainInfo> getMusicTracks() {
        return musicTracks;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }

    public Thread getMusicThread() {
        return musicThread;
    }

    public boolean isMusicEditMode() {
        return musicEditMode;
    }

    public int getCvScreen() {
        return cvScreen;
    }

    public boolean isAudioPortConnected() {
        return audioPortConnected;
    }

    public int getExplanationIndex() {
        return explanationIndex;
    }

    public boolean isStartVoltageOn() {
        return startVoltageOn;
    }

    public boolean isAccelerationOn() {
        return accelerationOn;
    }

    public boolean isDecelerationOn() {
        return decelerationOn;
    }

    public boolean isMaxVoltageOn() {
        return maxVoltageOn;
    }

    public int getStartVoltage() {
        return startVoltage;
    }

    public int getAcceleration() {
        return acceleration;
    }

    public int getDeceleration() {
        return deceleration;
    }

    public int getMaxVoltage() {
        return maxVoltage;
    }

    public int getAddressType() {
        return addressType;
    }

    public int getProgramAddress() {
        return programAddress;
    }

    public int getDirection() {
        return direction;
    }

    public CvProgrammer getCvProgrammer() {
        return cvProgrammer;
    }

    public boolean isCvReadMode() {
        return cvReadMode;
    }

    public int getCheckedAddress() {
        return checkedAddress;
    }

    public int getCheckedAddressType() {
        return checkedAddressType;
    }

    public int getCvResult() {
        return cvResult;
    }

    public boolean isPauseOnLeave() {
        return pauseOnLeave;
    }

    public boolean isSoundPaused() {
        return soundPaused;
    }

    public double getGainLevel() {
        return gainLevel;
    }

    public boolean isMusicPaused() {
        return musicPaused;
    }

    /**
     * Stored as given, with no range check.
     */
    public void setGainLevel(double gain) {
        gainLevel = gain;
    }

    public void setSoundVolume(float vol) {
        soundVolume = vol;
    }

    public void setScreenWidth(int addr) {
        screenWidth = addr;
    }

    public void setCoder(ESAudioCoderModule.Coder coder) {
        this.coder = coder;
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    // Writes the stream to the track while the channel plays; waits while the channel is paused
    public void playStream(AudioTrack at, int channel, DataInputStream dis) {
        // 2048 bytes is 512 frames of 16-bit stereo, about 11.6 ms at 44100 Hz, for a track in the
        // format AudioChannel builds.
        byte[] audioData = new byte[2048];
        int amount = 0;
        try {
            // The left gain is the channel volume and the right gain is 0, so output comes from
            // the left side only; the volume is read just this once, so later setVolume calls do
            // not affect a stream already running.
            at.setStereoVolume(channels[channel].getVolume(), 0.0f);
            at.play();
            // The loop ends at end of stream, when read returns -1, or when the channel's playing
            // flag is false. The flag is tested after a read, so the buffer read on the last pass
            // is never written. A read of 0 bytes keeps the loop going.
            while ((amount = dis.read(audioData, 0, 2048)) > -1
                    & channels[channel].isPlaying()) {
                // The pause test follows the read, so the buffer just read is held during the
                // pause and written on resume; a resume is noticed within about one second.
                if (pausedChannels[channel]) {
                    do {
                        Thread.sleep(1000);
                    } while (pausedChannels[channel]);
                }
                // Writes only the bytes actually read; in stream mode this write blocks until the
                // track has room, which keeps the loop at playback speed.
                at.write(audioData, 0, amount);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException comes before IOException, its superclass, because Java rejects
            // a catch for a subclass placed after its superclass.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Keeps the interrupt for the thread that runs this.
            Thread.currentThread().interrupt();
        } finally {
            // The track is stopped and the stream closed however the loop ends, a caught
            // exception included.
            at.stop();
            try {
                // The close has its own try, so a failure while closing prints a trace instead of
                // escaping from the finally block.
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * prepare() is synchronous, so this call blocks until the source at targetUrl is ready. The
     * listener starts playing at the volume the caller set.
     */
    public void playAudio(MediaPlayer mp, String targetUrl) {
        // Only IOException is caught here; an IllegalStateException from a player in the wrong
        // state reaches the caller.
        try {
            // The listener is set before prepare(), so it is in place when the player reports ready.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // This parameter is the player that was prepared, mp, not the mediaPlayer
                    // field of this class.
                    mediaPlayer.start();
                }
            });
            // mp must be new or reset before this call, because MediaPlayer allows setDataSource
            // only in the idle state.
            mp.setDataSource(targetUrl);
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setCvProgrammer(CvProgrammer cvProgrammer) {
        this.cvProgrammer = cvProgrammer;
    }

    public void setEngineSound(SoundPlayer engineSound) {
        this.engineSound = engineSound;
    }

    public void setMusicThread(Thread musicThread) {
        this.musicThread = musicThread;
    }

    /**
     * The list is stored by reference, so later changes the caller makes to it show up here.
     */
    public void setMusicTracks(ArrayList<TrainInfo> musicTracks) {
        this.musicTracks = musicTracks;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    public void setOutputLevel(float outputLevel) {
        this.outputLevel = outputLevel;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setStoppedFromSubScreen(boolean stoppedFromSubScreen) {
        this.stoppedFromSubScreen = stoppedFromSubScreen;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenDensity(int screenDensity) {
        this.screenDensity = screenDensity;
    }

    public void setAnalogForward(boolean analogForward) {
        this.analogForward = analogForward;
    }

    public int getScreenDensity() {
        return screenDensity;
    }

    /**
     * TutorialImageFragment reads this value to choose its image group; values other than 0 to 2
     * fall back to group 0 there.
     */
    public void setTutorialIndex(int tutorialIndex) {
        this.tutorialIndex = tutorialIndex;
    }

    public void setEngineSoundRunning(boolean engineSoundRunning) {
        this.engineSoundRunning = engineSoundRunning;
    }

    public double getOffset() {
        return offset;
    }

    public void setSavedScrollX(int savedScrollX) {
        this.savedScrollX = savedScrollX;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setSavedScrollY(int savedScrollY) {
        this.savedScrollY = savedScrollY;
    }

    public void setSettingEditMode(boolean settingEditMode) {
        this.settingEditMode = settingEditMode;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * No bounds check, so -1 or an index past the end of musicTracks is stored as given.
     */
    public void setSelectedTrack(int selectedTrack) {
        this.selectedTrack = selectedTrack;
    }

    public void setSaveOnReturn(boolean saveOnReturn) {
        this.saveOnReturn = saveOnReturn;
    }

    public ESAudioCoderModule.Coder getCoder() {
        return coder;
    }

    public void setCvScreen(int cvScreen) {
        this.cvScreen = cvScreen;
    }

    public void setPickingImage(boolean pickingImage) {
        this.pickingImage = pickingImage;
    }

    public SoundPlayer getEngineSound() {
        return engineSound;
    }

    public void setExplanationIndex(int explanationIndex) {
        this.explanationIndex = explanationIndex;
    }

    public void setRestoreScroll(boolean restoreScroll) {
        this.restoreScroll = restoreScroll;
    }

    public void setStartVoltage(int startVoltage) {
        this.startVoltage = startVoltage;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setMusicEditMode(boolean musicEditMode) {
        this.musicEditMode = musicEditMode;
    }

    public void setAcceleration(int acceleration) {
        this.acceleration = acceleration;
    }

    public boolean isStoppedFromSubScreen() {
        return stoppedFromSubScreen;
    }

    public void setAudioPortConnected(boolean audioPortConnected) {
        this.audioPortConnected = audioPortConnected;
    }

    public void setDeceleration(int deceleration) {
        this.deceleration = deceleration;
    }

    /**
     * Returns the stored list itself, so additions made through it are seen by every holder of the
     * instance.
     */
    public ArrayList<Integer> getTrainAddresses() {
        return trainAddresses;
    }

    public void setStartVoltageOn(boolean startVoltageOn) {
        this.startVoltageOn = startVoltageOn;
    }

    public void setMaxVoltage(int maxVoltage) {
        this.maxVoltage = maxVoltage;
    }

    public ArrayList<Integer> getTrainAddressTypes() {
        return trainAddressTypes;
    }

    public void setAccelerationOn(boolean accelerationOn) {
        this.accelerationOn = accelerationOn;
    }

    public void setAddressType(int addressType) {
        this.addressType = addressType;
    }

    public float getSoundVolume() {
        return soundVolume;
    }

    public void setDecelerationOn(boolean decelerationOn) {
        this.decelerationOn = decelerationOn;
    }

    public float getOutputLevel() {
        return outputLevel;
    }

    public void setProgramAddress(int programAddress) {
        this.programAddress = programAddress;
    }

    public void setMaxVoltageOn(boolean maxVoltageOn) {
        this.maxVoltageOn = maxVoltageOn;
    }

    public boolean isAnalogForward() {
        return analogForward;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public void setCvReadMode(boolean cvReadMode) {
        this.cvReadMode = cvReadMode;
    }

    public boolean isEngineSoundRunning() {
        return engineSoundRunning;
    }

    public void setCheckedAddress(int checkedAddress) {
        this.checkedAddress = checkedAddress;
    }

    public void setPauseOnLeave(boolean pauseOnLeave) {
        this.pauseOnLeave = pauseOnLeave;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setCheckedAddressType(int checkedAddressType) {
        this.checkedAddressType = checkedAddressType;
    }

    public void setSoundPaused(boolean soundPaused) {
        this.soundPaused = soundPaused;
    }

    public int getTutorialIndex() {
        return tutorialIndex;
    }

    public void setCvResult(int cvResult) {
        this.cvResult = cvResult;
    }

    public void setMusicPaused(boolean musicPaused) {
        this.musicPaused = musicPaused;
    }

    /**
     * Returns the shared Options object, so changing inSampleSize on it affects every later decode
     * that uses it.
     */
    public BitmapFactory.Options getBitmapOptions() {
        return options;
    }

    public boolean isSettingEditMode() {
        return settingEditMode;
    }

    public boolean isSaveOnReturn() {
        return saveOnReturn;
    }

    public boolean isPickingImage() {
        return pickingImage;
    }

    public boolean isRestoreScroll() {
        return restoreScroll;
    }

    public int getSavedScrollX() {
        return savedScrollX;
    }

    /**
     * Returns -1 unless a value has been stored since construction.
     */
    public int getSavedScrollY() {
        return savedScrollY;
    }
}
