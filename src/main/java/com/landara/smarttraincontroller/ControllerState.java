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

/**
 * Process-wide holder of controller, train and audio state, shared through getInstance(). Its
 * fields are public, so they can change without going through the setters below.
 */
public class ControllerState {
    /**
     * Stays null until the first getInstance() call builds the object.
     */
    private static ControllerState instance = null;
    public ArrayList<Integer> addresses;
    public ArrayList<Integer> otherAddresses;
    public Thread[] playThreads;
    public AudioChannel[] channels;
    public boolean[] pausedChannels;
    public ArrayList<TrainInfo> trains;
    public MediaPlayer mediaPlayer;
    public Thread thread;
    public double scaleFactor;
    public double offset;
    public BitmapFactory.Options options;
    public int locoAddress;
    public int secondaryAddress;
    public boolean running;
    public boolean stopped;
    public boolean emergencyStop;
    public boolean soundOn;
    public int throttle;
    public int selectedIndex;
    public int selectedTrain;
    public boolean connected;
    public int pendingCommand;
    public boolean recording;
    public int lastCommand;
    public boolean lightsOn;
    public boolean hornOn;
    public boolean bellOn;
    public boolean reverse;
    public int speedStepA;
    public int speedStepB;
    public int speedStepC;
    public int speedStepD;
    public int speedStepE;
    public int speedStepF;
    public int speedStepG;
    public int speedStepH;
    public int pageSize;
    public int pageCount;
    public CvProgrammer handler;
    public boolean sessionActive;
    public boolean soundEnabled;
    public boolean debugMode;
    public double gainLevel;
    public boolean overrideRunning;
    public ESAudioCoderModule.Coder listener;
    public SoundPlayer connection;
    public boolean ready;
    public boolean busy;
    public float leftVolume;
    public float rightVolume;
    public int tutorialGroup;
    public boolean tutorialShown;
    public boolean hintsEnabled;
    public int volumeLevel;
    public boolean autoStart;
    public Activity activity;

    private ControllerState() {
        scaleFactor = 1.0;
        offset = 0.0;
        // An inSampleSize of 8 decodes bitmaps at 1/8 width and height, which is 1/64 of the
        // pixels. For example, an 800x480 source decodes to 100x60.
        options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        trains = new ArrayList<>();
        addresses = new ArrayList<>();
        otherAddresses = new ArrayList<>();
        // playThreads, channels and pausedChannels all have length 13 and share the same channel
        // index. playStream reads channels[channel] and pausedChannels[channel], so a channel
        // outside 0..12 throws ArrayIndexOutOfBoundsException.
        playThreads = new Thread[13];
        channels = new AudioChannel[13];
        pausedChannels = new boolean[13];
        mediaPlayer = new MediaPlayer();
        thread = new Thread();
        locoAddress = 0;
        secondaryAddress = 0;
        running = false;
        stopped = false;
        emergencyStop = false;
        soundOn = false;
        throttle = 0;
        // -1 marks that nothing is selected, because valid list positions start at 0.
        selectedIndex = -1;
        selectedTrain = -1;
        connected = false;
        volumeLevel = 0;
        // Each AudioChannel builds its own AudioTrack, so creating this state allocates 13 tracks
        // at once.
        for (int ix = 0; ix < channels.length; ix++) {
            channels[ix] = new AudioChannel();
        }
        listener = null;
        connection = null;
        ready = false;
        busy = false;
        leftVolume = 0.5f;
        rightVolume = 0.5f;
        tutorialShown = false;
        hintsEnabled = true;
        autoStart = true;
        // pendingCommand and lastCommand start at -1, meaning no value has been recorded yet.
        pendingCommand = -1;
        recording = false;
        lastCommand = -1;
        lightsOn = false;
        hornOn = false;
        bellOn = false;
        reverse = false;
        speedStepA = 0;
        speedStepB = 0;
        speedStepC = 0;
        speedStepD = 0;
        speedStepE = 1;
        speedStepF = 3;
        speedStepG = 0;
        speedStepH = 0;
        pageSize = 1;
        pageCount = 1;
        handler = null;
        sessionActive = false;
        soundEnabled = true;
        debugMode = false;
        overrideRunning = false;
        gainLevel = 0.0;
        for (int ix = 0; ix < pausedChannels.length; ix++) {
            pausedChannels[ix] = false;
        }
    }

    /**
     * Returns the one shared instance and builds it on the first call. Every later call returns
     * that same object.
     */
    public static ControllerState getInstance() {
        if (instance == null) {
            instance = new ControllerState();
        }
        return instance;
    }

    public int getLocoAddress() {
        return locoAddress;
    }

    public Thread[] getPlayThreads() {
        return playThreads;
    }

    /**
     * Returns the live array rather than a copy, so writes by callers change the shared channel
     * state.
     */
    public AudioChannel[] getChannels() {
        return channels;
    }

    public boolean[] getPausedChannels() {
        return pausedChannels;
    }

    /**
     * Returns the live list. Adding or removing entries here changes what every other reader sees.
     */
    public ArrayList<TrainInfo> getTrains() {
        return trains;
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public int getSelectedTrain() {
        return selectedTrain;
    }

    public Thread getThread() {
        return thread;
    }

    public boolean isConnected() {
        return connected;
    }

    public int getPendingCommand() {
        return pendingCommand;
    }

    public boolean isRecording() {
        return recording;
    }

    public int getLastCommand() {
        return lastCommand;
    }

    public boolean isLightsOn() {
        return lightsOn;
    }

    public boolean isHornOn() {
        return hornOn;
    }

    public boolean isBellOn() {
        return bellOn;
    }

    public boolean isReverse() {
        return reverse;
    }

    public int getSpeedStepA() {
        return speedStepA;
    }

    public int getSpeedStepB() {
        return speedStepB;
    }

    public int getSpeedStepC() {
        return speedStepC;
    }

    public int getSpeedStepD() {
        return speedStepD;
    }

    public int getSpeedStepE() {
        return speedStepE;
    }

    public int getSpeedStepF() {
        return speedStepF;
    }

    public int getSpeedStepG() {
        return speedStepG;
    }

    public CvProgrammer getHandler() {
        return handler;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public int getSpeedStepH() {
        return speedStepH;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public double getGainLevel() {
        return gainLevel;
    }

    public boolean isOverrideRunning() {
        return overrideRunning;
    }

    public void setGainLevel(double gain) {
        gainLevel = gain;
    }

    public void setLeftVolume(float vol) {
        leftVolume = vol;
    }

    public void setLocoAddress(int addr) {
        locoAddress = addr;
    }

    public void setHandler(ESAudioCoderModule.Coder coder) {
        this.listener = coder;
    }

    public void setActivity(Activity a) {
        activity = a;
    }

    // Writes the stream to the track while the channel plays; waits while the channel is paused
    public void playStream(AudioTrack at, int channel, DataInputStream dis) {
        // Reads up to 2048 bytes per pass. Near the end of the stream, amount can be smaller, and
        // only amount bytes are written.
        byte[] audioData = new byte[2048];
        int amount = 0;
        try {
            // The channel volume goes to the left side only, and the right side is fixed at 0.
            at.setStereoVolume(channels[channel].getVolume(), 0.0f);
            at.play();
            // The loop ends when read returns -1 at end of stream, or when the channel's playing
            // flag is cleared. Because & does not short-circuit, read runs before the flag is
            // checked, so one more chunk is consumed but not written once playback stops.
            while ((amount = dis.read(audioData, 0, 2048)) > -1
                    & channels[channel].isPlaying()) {
                // While the channel is paused, the thread polls once a second. The chunk already
                // read is written after resuming, so resuming can lag by up to one second.
                if (pausedChannels[channel]) {
                    do {
                        Thread.sleep(1000);
                    } while (pausedChannels[channel]);
                }
                at.write(audioData, 0, amount);
            }
        } catch (FileNotFoundException e) {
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
        try {
            // The listener is set before prepare(), so it is in place when the player reports ready.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            mp.setDataSource(targetUrl);
            mp.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setHandler(CvProgrammer handler) {
        this.handler = handler;
    }

    public void setConnection(SoundPlayer connection) {
        this.connection = connection;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

    public void setTrains(ArrayList<TrainInfo> trains) {
        this.trains = trains;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setRightVolume(float rightVolume) {
        this.rightVolume = rightVolume;
    }

    public void setSecondaryAddress(int secondaryAddress) {
        this.secondaryAddress = secondaryAddress;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public int getSecondaryAddress() {
        return secondaryAddress;
    }

    public void setTutorialGroup(int tutorialGroup) {
        this.tutorialGroup = tutorialGroup;
    }

    public void setHintsEnabled(boolean hintsEnabled) {
        this.hintsEnabled = hintsEnabled;
    }

    public int getTutorialGroup() {
        return tutorialGroup;
    }

    public void setVolumeLevel(int volumeLevel) {
        this.volumeLevel = volumeLevel;
    }

    public void setTutorialShown(boolean tutorialShown) {
        this.tutorialShown = tutorialShown;
    }

    public double getOffset() {
        return offset;
    }

    public void setThrottle(int throttle) {
        this.throttle = throttle;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public double getScaleFactor() {
        return scaleFactor;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setSelectedTrain(int selectedTrain) {
        this.selectedTrain = selectedTrain;
    }

    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public ESAudioCoderModule.Coder getListener() {
        return listener;
    }

    public void setPendingCommand(int pendingCommand) {
        this.pendingCommand = pendingCommand;
    }

    public void setEmergencyStop(boolean emergencyStop) {
        this.emergencyStop = emergencyStop;
    }

    public SoundPlayer getConnection() {
        return connection;
    }

    public void setLastCommand(int lastCommand) {
        this.lastCommand = lastCommand;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }

    public void setSpeedStepA(int speedStepA) {
        this.speedStepA = speedStepA;
    }

    public boolean isReady() {
        return ready;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setSpeedStepB(int speedStepB) {
        this.speedStepB = speedStepB;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setSpeedStepC(int speedStepC) {
        this.speedStepC = speedStepC;
    }

    public ArrayList<Integer> getAddresses() {
        return addresses;
    }

    public void setLightsOn(boolean lightsOn) {
        this.lightsOn = lightsOn;
    }

    public void setSpeedStepD(int speedStepD) {
        this.speedStepD = speedStepD;
    }

    public ArrayList<Integer> getOtherAddresses() {
        return otherAddresses;
    }

    public void setHornOn(boolean hornOn) {
        this.hornOn = hornOn;
    }

    public void setSpeedStepE(int speedStepE) {
        this.speedStepE = speedStepE;
    }

    public float getLeftVolume() {
        return leftVolume;
    }

    public void setBellOn(boolean bellOn) {
        this.bellOn = bellOn;
    }

    public float getRightVolume() {
        return rightVolume;
    }

    public void setSpeedStepF(int speedStepF) {
        this.speedStepF = speedStepF;
    }

    public void setReverse(boolean reverse) {
        this.reverse = reverse;
    }

    public boolean isHintsEnabled() {
        return hintsEnabled;
    }

    public void setSpeedStepG(int speedStepG) {
        this.speedStepG = speedStepG;
    }

    public void setSessionActive(boolean sessionActive) {
        this.sessionActive = sessionActive;
    }

    public boolean isTutorialShown() {
        return tutorialShown;
    }

    public void setSpeedStepH(int speedStepH) {
        this.speedStepH = speedStepH;
    }

    public void setSoundEnabled(boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public int getVolumeLevel() {
        return volumeLevel;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setOverrideRunning(boolean overrideRunning) {
        this.overrideRunning = overrideRunning;
    }

    public BitmapFactory.Options getBitmapOptions() {
        return options;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isEmergencyStop() {
        return emergencyStop;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public int getThrottle() {
        return throttle;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
