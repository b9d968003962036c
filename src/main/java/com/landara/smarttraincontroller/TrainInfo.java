/*
 * Stores one entry of ControllerState's musicTracks list as Serializable data: a file path fixed
 * at construction, an album-art path, title and artist strings, an int position, an int volume,
 * two flags and five time strings. Each accessor pair reads and writes one field, but the field
 * names differ from the accessor names, so go by the pairs; for example, getRemainingSeconds and
 * setRemainingSeconds both use addressLow.
 */
package com.landara.smarttraincontroller;

import java.io.Serializable;

public class TrainInfo implements Serializable {
    private String name;
    private String description;
    /**
     * Backs getPositionSeconds and setPositionSeconds and starts at 0.
     */
    private int speed = 0;
    private boolean inUse = false;
    private boolean powered = false;

    /**
     * The volume slider value, 0 to 100. Defaults to 100.
     */
    private int maxSpeed = 100;
    private String shortName = null;
    private String longName = null;

    /**
     * The time parts are kept as strings, not numbers, and no method parses or checks them. Minute
     * fields start at "0" and second fields at "00", so joining a pair with a colon gives 0:00
     * before anything is set.
     */
    private String directionCode = "00";
    private String addressHigh = "0";
    private String addressLow = "00";
    private String speedCode = "0";
    private String functionCode = "00";


    /**
     * The path given here is what getFilePath returns, and it has no setter; the album-art path
     * starts null until setAlbumArtPath is called.
     */
    public TrainInfo(String name) {
        this.name = name;
        description = null;
    }

    public String getAlbumArtPath() {
        return description;
    }

    public void setPositionSeconds(int speed) {
        this.speed = speed;
    }

    public void setAlbumArtPath(String path) {
        this.description = path;
    }

    public void setPaused(boolean inUse) {
        this.inUse = inUse;
    }

    public int getPositionSeconds() {
        return speed;
    }

    public void setRemainingSeconds(String seconds) {
        this.addressLow = seconds;
    }

    public void setFinished(boolean powered) {
        this.powered = powered;
    }

    /**
     * Stored without a range check.
     */
    public void setVolumePercent(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public String getRemainingSeconds() {
        return addressLow;
    }

    public void setRemainingMinutes(String minutes) {
        this.addressHigh = minutes;
    }

    public String getRemainingMinutes() {
        return addressHigh;
    }

    public void setArtist(String artist) {
        this.longName = artist;
    }

    public String getArtist() {
        return longName;
    }

    public void setTrackTitle(String title) {
        this.shortName = title;
    }

    public String getTrackTitle() {
        return shortName;
    }

    public void setDurationSeconds(String seconds) {
        this.directionCode = seconds;
    }

    public String getFilePath() {
        return name;
    }

    public void setElapsedMinutes(String minutes) {
        this.speedCode = minutes;
    }

    public boolean isPaused() {
        return inUse;
    }

    public void setElapsedSeconds (String seconds) {
        this.functionCode = seconds;
    }

    public String getDurationSeconds() {
        return directionCode;
    }

    public int getVolumePercent() {
        return maxSpeed;
    }

    public String getElapsedMinutes() {
        return speedCode;
    }

    public String getElapsedSeconds() {
        return functionCode;
    }

    public boolean isFinished() {
        return powered;
    }
}
