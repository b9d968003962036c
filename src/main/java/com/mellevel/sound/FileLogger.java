/*
 * Writes timestamped debug lines to a file in the app's external cache directory through one
 * output stream that every instance shares. Constructing a logger closes any open stream and calls
 * logStartupInfo, which reopens the file, truncating it because isCreated is false, and records
 * device, audio and display details; log then appends lines until closeLog. Errors while opening,
 * writing or closing are caught and printed to the console, not thrown.
 */
package com.mellevel.sound;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class FileLogger {
	/**
	 * Static: a new FileLogger closes the stream that earlier instances use, and they go on
	 * writing to the reopened one.
	 */
	private static FileOutputStream  logStream = null;
	private Uri    logUri    = null;
	private String logFileName = "e-Train.log";
	private String deviceInfo = "Device Info: " + Build.MANUFACTURER + " - " + Build.MODEL
			+ " OS ver:" + Build.VERSION.RELEASE + " API: " + Build.VERSION.SDK_INT;
	private boolean create = false;
	/**
	 * Passed as the append flag; false means each open starts with an empty file.
	 */
	private boolean isCreated = false;
	private Context context;
	
	public FileLogger(Context c) {
		context = c;
		// Closing first makes logStartupInfo open a new stream.
		closeLog();
		logStartupInfo();
	}
	
	public String timestamp() {
		Calendar calendar = Calendar.getInstance();
    	// "HH" is the 24-hour clock, so 13:05 and 1:05 print apart.
    	SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
		return formatter.format(calendar.getTime());
    }
	
	/**
	 * Timestamp and message are written with no separator; if the stream is null, the
	 * NullPointerException is caught and only a console line is printed.
	 */
	public void log(String message) {
		try {
			logStream.write(this.timestamp().getBytes());
			logStream.write(message.getBytes());
			logStream.write("\n".getBytes());
        } catch (Exception e){
            e.printStackTrace();
            System.out.println("Write log err");
        }
    }
	public void logStartupInfo(){
		try{
			if(logStream == null) {
                File file = new File(this.context.getExternalCacheDir(), this.logFileName);
                // Opened only when no stream exists, so calling this again just repeats the info
                // lines.
                logStream = new FileOutputStream(file, this.isCreated);
                this.logUri = Uri.fromFile(file);
            }
			log(deviceInfo);
            AudioManager audioManager = null;
            String sampleRate = "";
            String outputBuffSize = "";
            audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            sampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            outputBuffSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            log("[Audio out] Buffer Size and sample rate - Size :" + outputBuffSize + " & Rate: " + sampleRate);
            log("------------------------------------------------------");
            int bSize = 0;
            int sampling_rate = 0;
            List<Integer> sampleRates = Arrays.asList(8000, 11025, 16000, 22050, 44100);
            for (int i = 0; i < sampleRates.size(); i++ ){
                sampling_rate = sampleRates.get(i);
                // getMinBufferSize gives a positive byte count for a supported rate and a negative
                // error code otherwise, so only supported rates are logged.
                bSize = AudioRecord.getMinBufferSize(sampling_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (bSize > 0) {
                    log("     Mic sampling rate: " + sampling_rate + " bSize supported: " + bSize);
                }
            }
            log("------------------------------------------------------");
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            log(" System default audio sampling rate  : " +
                    am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) + " minBuffer :  " +
                    am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) + "\n");
            log("------------------------------------------------------");
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            log("  Viewable   DisplayMetrics :" +
                    context.getResources().getDisplayMetrics().widthPixels + " " +
                    context.getResources().getDisplayMetrics().heightPixels);
            float density = metrics.density;
            String dpiName = "ldpi";
            // Maps density to the nearest lower bucket: 2.75 gives xhdpi, and anything under 1.0
            // keeps ldpi.
            if (density >= 4.0) {
                dpiName = "xxxhdpi";
            } else if (density >= 3.0) {
                dpiName = "xxhdpi";
            } else if (density >= 2.0) {
                dpiName = "xhdpi";
            } else if (density >= 1.5) {
                dpiName = "hdpi";
            } else if (density >= 1.0) {
                dpiName = "mdpi";
            }
            log("  \t\t\t\t             :" + dpiName + " density : " + density + " dpi: " + metrics.densityDpi);
            log("------------------------------------------------------");
        } catch (Exception e){
			e.printStackTrace();
			System.out.println("Create log err");
		}
	}
	public void closeLog(){
		try{
			 if(logStream != null) {
				 logStream.close();
				 // Nulling lets the next logStartupInfo open the file again.
				 logStream = null;
			 }
		} catch(Exception e) {
			e.printStackTrace();
			System.out.println("Close log err");	 
		}
	}
}
