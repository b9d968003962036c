/*
 * Drives a decoder through an audio coder and reads its answers from the microphone. Each public
 * call packs an operation code and its arguments into an int array, runs it on a ProgramTask and
 * blocks on get() for the ProgramResult. The task opens the microphone and coder with startMic,
 * clears the verified flag, dispatches to easy check, CV read, CV write or easy programming, and
 * closes both with stopMic. While recording, a reader thread turns samples into levels, feeds
 * positive levels into a 50-slot history and sets gMicHigh once their average passes gNoiseValue.
 * Each probe clears that state with resetMicHandler, sends one bit check, waits 800 ms and then
 * reads gMicHigh, so probes must run one at a time between startMic and stopMic.
 */
package com.mellevel.sound;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.TextView;
import com.landara.smarttraincontroller.ESAudioCoderModule;

import java.util.concurrent.ExecutionException;

public class CvProgrammer {

    /**
     * Static, so whichever constructor ran last decides console debug output for every instance.
     */
    private static boolean debugEnabled = true;

    private int[] gLevelToCntHistory = new int[50]; // ring buffer of recent mic input levels
    /**
     * Next slot pushLevel writes; it wraps from 49 back to 0.
     */
    private int gLevelQueueHead = 0;
    private int gLevelQueueTail = 0;
    /**
     * Never stays at 50: pushLevel calls dropOldestLevel as soon as it reaches 50, so after 49
     * pushes it holds at 49.
     */
    private int gLevelQueueCount = 0;
    private int[] gLevelHistogram = new int[64]; // histogram of mic input levels, for debugging
    /**
     * Samples per microphone read; startMic replaces the default with half the minimum buffer size
     * in bytes, since each 16-bit sample takes two bytes.
     */
    private int gBufferSizeFixed = 4096;
    private AudioRecord gAudioRecorder = null;
    private Thread gAudioThread = null;
    /**
     * Set on the task thread and polled by the reader thread's loop; volatile so that clearing it
     * in stopMic ends that loop.
     */
    private volatile boolean gRecording = false;
    private int gBufferSizeFixedFactor = 2;
    /**
     * Set to 1 by the reader thread and cleared to 0 by resetMicHandler; the task thread reads it
     * after each 800 ms wait.
     */
    private volatile int gMicHigh = 0;
    private ESAudioCoderModule.AudioCoder coder = null;

    private Context context = null;
    private ProgressDialog progressDialog = null;
    private TextView statusView = null;

    /**
     * Operation codes carried in p[0] of the task's parameter array; being final and initialized
     * with constants, they can serve as switch case labels.
     */
    private final int gTypeEasyCheck = 1;
    private final int gTypeReadCV = 2;
    private final int gTypeWriteCV = 3;
    private final int gTypeEasyProgram = 4;

    private final int gWaitTime = 300;
    private final float gNoiseValue = 8; // averaged mic level above which the signal counts as high
    /**
     * Cleared at the start of every task; caches a successful verifyDecoder so later probes in the
     * same task skip it.
     */
    private boolean isDecoderVerified = false;
    private FileLogger logger = null;
    String freshDebugMessage = "";

    public static String debugMessage = "";

    /**
     * Creates a file logger only when debug is on; every logging call below checks logger for
     * null, so with debugON false nothing reaches the file.
     */
    public CvProgrammer(Context c, boolean debugON) {
        context = c;
        debugEnabled = debugON;
        if (this.logger == null && debugON) {
            this.logger = new FileLogger(context);
        }
    }

    /**
     * Leaves logger null; since debugEnabled is static, this also turns console debug output off
     * for instances created earlier.
     */
    public CvProgrammer(Context c) {
        context = c;
        debugEnabled = false;
    }

    private void setStatus(String s) {
        // Keeps the last status text; it is printed to the console only when a status view is set.
        freshDebugMessage = s;
        if (statusView != null) {
            System.out.println(freshDebugMessage);
        }
    }

    /**
     * Returns -1 when the decoder never answered or no coder exists, otherwise whatever
     * coder.writeCv returns.
     */
    private int writeCvDirect(int cv, int value) {
        int ret = -1;
        if (!isDecoderVerified) {
            isDecoderVerified = verifyDecoder(1);
        }
        if (isDecoderVerified && coder != null) {
            ret = coder.writeCv(cv, value);
        }
        return ret;
    }

    /**
     * Sets the verified flag without calling verifyDecoder, so easy programming runs without the
     * CV1 check. The coder gets 0 and 0 before direction.
     */
    private int easyProgramDirect(int address, int addressType, int startVoltage, int acceleration, int deceleration, int maxVoltage, int direction) {
        int ret = -1;
        isDecoderVerified = true;
        if (isDecoderVerified && coder != null) {
            ret = coder.easyProgram(address, addressType, startVoltage, acceleration, deceleration, maxVoltage, 0, 0, direction);
        }
        return ret;
    }


    // Checks bit 0 of CV1 with the values 0 and 1; a mic response to either means the decoder answers
    private boolean verifyDecoder(int cv) {
        boolean ret = false;
        int[] values = {0, 1};
        int bitValue = 0;
        long startTime = System.currentTimeMillis();
        int bitReference = 0;

        if (debugEnabled && logger != null) {
            logger.log("       Verify Decoder Start");
        }
        try {
            for (int index = 0; index < values.length; index++) {
                bitValue = values[index];
                // Cleared before each pass so a response left over from the previous probe is not
                // counted.
                resetMicHandler();
                startTime = System.currentTimeMillis();
                if (coder != null) {
                    coder.checkCvBit(1, bitReference, bitValue);
                }
                // wait 800 ms for the mic response
                while ((System.currentTimeMillis() - startTime) < 800)
                    Thread.sleep(10);
                if (debugEnabled && logger != null) {
                    logger.log("======> Verify Decoder result: " + " [1] = " + values[index] + "? Result=" + gMicHigh);
                }
                // A high on either pass is enough, and ret is never set back to false, so an
                // exception on the second pass still returns true if the first pass saw a
                // response.
                if (gMicHigh == 1) {
                    ret = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (debugEnabled && logger != null) {
                logger.log(Log.getStackTraceString(e));
            }
        }

        return ret;
    }

    // Reads a CV bit by bit; a mic response means the bit is set
    private int doReadCVDirectBits(int cv) {
        int ret = -1;
        int bitReference = 0;
        int bitValue = 0;
        long startTime = System.currentTimeMillis();

        // Verifies once per task; if no response is seen the method returns -1 without probing any
        // bits.
        if (!isDecoderVerified) {
            isDecoderVerified = verifyDecoder(1);
        }
        if (isDecoderVerified) {
            // Bits found high are added to this starting value, giving a result from 0 to 255.
            ret = 0;
            try {

                for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
                    bitReference = bitIndex; // 0-7 for bit value
                    bitValue = 1;

                    // Each bit gets its own clean window, so a response to one bit cannot carry
                    // into the next.
                    resetMicHandler();
                    startTime = System.currentTimeMillis();
                    Thread.sleep(10);
                    if (coder != null) {
                        coder.checkCvBit(cv, bitReference, bitValue);
                    }
                    while ((System.currentTimeMillis() - startTime) < 800)
                        Thread.sleep(10);
                    if (gMicHigh == 1) {
                        // Example: highs on bits 0 and 2 give 1 + 4 = 5; all eight high give 255.
                        ret += (int) Math.pow(2, bitReference);
                        if (debugEnabled) {
                            System.out.println("======> Bit [" + bitReference + "] = " + bitValue);
                        }
                    }
                    if (debugEnabled && logger != null) {
                        logger.log(logger.timestamp() + "======> Bit [" + bitReference + "] = " + gMicHigh);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                if (debugEnabled && logger != null) {
                    logger.log(Log.getStackTraceString(e));
                }
            }
        }
        if (debugEnabled && logger != null) {
            logger.log(logger.timestamp() + "======> Final CV value: " + ret);
        }
        return ret;
    }

    /**
     * Runs on the recorder thread until gRecording turns false; it only ever raises gMicHigh, and
     * resetMicHandler on the task thread lowers it.
     */
    private void readMicHandler() {
        short[] mySamples = new short[gBufferSizeFixed];

        int[] tmpBuff = new int[64]; // per-buffer level counts
        int cnt = 0;
        int dataRead = 0;
        float levelAvg = 0;
        float levelSum = 0;
        float levelMax = 0.f;
        float maxLevel = 0.f;
        int bucketIndex = 0;
        if (debugEnabled && logger != null) {
            logger.log("---- Start Mic handler ----");
        }
        while (gRecording == true) {
            // dataRead is the number of samples actually delivered and bounds the loop below.
            dataRead = gAudioRecorder.read(mySamples, 0, gBufferSizeFixed);

            for (int x = 0; x < 64; x++) {
                tmpBuff[x] = 0;
            }
            maxLevel = 0;
            cnt = 0;
            levelSum = 0;
            for (int i = 0; i < dataRead; i++) {
                // Integer division maps a 16-bit sample to a level from 0 to 31: 5000 / 1024 = 4,
                // 32767 gives 31, and any negative sample is clamped to 0.
                bucketIndex = mySamples[i] / 1024;
                if (bucketIndex < 0) {
                    bucketIndex = 0;
                }
                if ((bucketIndex >= 0) && (bucketIndex < 64)) {
                    gLevelHistogram[bucketIndex]++;
                    tmpBuff[bucketIndex]++;
                    cnt++;
                    levelSum += bucketIndex;
                } else {
                    System.out.println("Error value is : " + bucketIndex);
                }

                // Only positive levels enter the history, so samples below 1024 leave the average
                // unchanged.
                if (bucketIndex > 0) {
                    pushLevel(bucketIndex);
                    levelAvg = averageLevel();
                    // Example: once averageLevel reports 8.4 the flag goes to 1 and stays there
                    // until the next resetMicHandler; while it is already 1 no log line repeats.
                    if (
                            (levelAvg > gNoiseValue)
                                    && (gMicHigh == 0)
                    ) {
                        gMicHigh = 1;
                        if (debugEnabled && logger != null) {
                            logger.log("Real .. Mic signal high! " + levelAvg);
                        }
                    }
                    // maxLevel and levelMax feed only the debug log.
                    if (debugEnabled) {
                        if (maxLevel < levelAvg) {
                            maxLevel = levelAvg;
                        }
                        if (levelMax < bucketIndex) {
                            levelMax = bucketIndex;
                        }
                    }
                }
            }
            if (debugEnabled && logger != null) {

                // cnt is the number of samples counted in this buffer; the log shows only the
                // first eleven level buckets.
                if (cnt > 0) {
                    logger.log("    BufferRead: " + cnt + "     avgLevel: " + String.format("%.2f", (levelSum / cnt)) + " Max :" + String.format("%.2f", maxLevel) + "\t" +
                            "----------------" +
                            "[ " + tmpBuff[0] + " " + tmpBuff[1] + " " + tmpBuff[2] + " " + tmpBuff[3] + " " + tmpBuff[4] + " " + tmpBuff[5] + " " + tmpBuff[6] + " " + tmpBuff[7] + " " + tmpBuff[8] + " " + tmpBuff[9] + " " + tmpBuff[10] +
                            "]");
                } else {
                    logger.log("    BufferRead: " + cnt + " Max :" + String.format("%.2f", maxLevel) + "\t\t" +
                            "----------------" +
                            "[ " + tmpBuff[0] + " " + tmpBuff[1] + " " + tmpBuff[2] + " " + tmpBuff[3] + " " + tmpBuff[4] + " " + tmpBuff[5] + " " + tmpBuff[6] + " " + tmpBuff[7] + " " + tmpBuff[8] + " " + tmpBuff[9] + " " + tmpBuff[10] +
                            "]");
                }
            }

        } // while loop
        if (debugEnabled && logger != null) {
            // Only the first 32 buckets can be non-zero, since levels never exceed 31.
            for (int x = 0; x < 32; x++) {
                logger.log(" [" + x + "] =  " + gLevelHistogram[x]);
            }
        }
    }

    /**
     * Returns value -1 and resultType -1 when the decoder never answers.
     */
    private ProgramResult easyCheck() {
        ProgramResult result = new ProgramResult();
        result.value = -1;
        result.resultType = -1;
        // Runs on the task's worker thread, so the view update is posted to the UI thread; this
        // needs context to be an Activity.
        if (statusView != null) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText("");
                }
            });
        }
        try {
            if (!isDecoderVerified) {
                isDecoderVerified = verifyDecoder(1);
            }
            if (isDecoderVerified) {
                resetMicHandler();
                if (debugEnabled && logger != null) {
                    logger.log(logger.timestamp() + " Read CV29 bit 5 ");
                }
                long startTime = System.currentTimeMillis();
                if (coder != null) {
                    // Probes whether CV29 bit 5 is set.
                    coder.checkCvBit(29, 5, 1);
                }
                while ((System.currentTimeMillis() - startTime) < 800)
                    Thread.sleep(10);
                // CV29 bit 5 selects between the address in CV17/CV18 and the one in CV1
                if (gMicHigh == 1) {
                    if (debugEnabled && logger != null) {
                        logger.log(logger.timestamp() + " Read CV17");
                    }
                    int highPart = doReadCVDirectBits(17);
                    if (debugEnabled && logger != null) {
                        logger.log(logger.timestamp() + " Read CV18");
                    }
                    int lowPart = doReadCVDirectBits(18);
                    // Example: CV17 = 195 and CV18 = 10 give (195 - 192) * 256 + 10 = 778, with
                    // resultType 2.
                    highPart -= 192;
                    result.value = highPart * 256 + lowPart;
                    result.resultType = 2;
                } else {
                    if (debugEnabled && logger != null) {
                        logger.log(logger.timestamp() + " Read CV1 ");
                    }
                    // The decoder is verified at this point, so the value is 0 to 255 and
                    // resultType 1 marks it as read from CV1.
                    result.value = doReadCVDirectBits(1);
                    result.resultType = 1;
                    setStatus(" Read CV1 done and return value is " + result.value);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (debugEnabled && logger != null) {
                logger.log(Log.getStackTraceString(e));
            }
        }
        if (debugEnabled && logger != null) {
            logger.log(logger.timestamp() + " finalValue =" + result.value);
        }
        // Set whether or not the decoder answered.
        setStatus("Easy program done! ");
        return result;
    }

    /**
     * Blocks the caller until the background task finishes; any exception from execute or get
     * gives -1.
     */
    public int writeCv(int cv, int value_to_write){

        ProgramResult ret = null;
        int[] param = {gTypeWriteCV, cv, value_to_write};
        try {
            // sound processing is done in background task
            ret = new ProgramTask().execute(param).get(); // blocking until gets the result
        } catch (Exception e) {
            e.printStackTrace();
            if (debugEnabled && logger != null) {
                logger.log(Log.getStackTraceString(e));
            }
            return -1;
        }
        // Returns the task's programResult field: the write's result, -1 if no decoder answered, else
        // 0.
        return ret.programResult;
    }

    // sends an easy program command with seven values
    public int easyProgram(int address, int addressType, int startVoltage, int acceleration, int deceleration, int maxVoltage, int direction) {
        ProgramResult result = null;
        // The layout must match what doProgramTaskFromBack reads: the code, then the seven values
        // in this order, eight entries in all.
        int[] param = {gTypeEasyProgram, address, addressType, startVoltage, acceleration, deceleration, maxVoltage, direction};
        try {
            result = new ProgramTask().execute(param).get(); // blocking until gets the result
        } catch (Exception e) {
            e.printStackTrace();
            if (debugEnabled && logger != null) {
                logger.log(Log.getStackTraceString(e));
            }
            return -1;
        }
        return result.programResult;
    }

    /**
     * Called by the task at its start, before any probe; stopMic undoes it at the end of the task.
     */
    public void startMic() {
        int bSize = 0;
        int recordBufferSize = 0;
        int sampling_rate = 44100;
        int audioSource = 1;
        // A new coder is created on each call; stopMic stops the previous one.
        this.coder = new ESAudioCoderModule.AudioCoder();
        this.coder.init(context);
        this.coder.setMode(2);
        this.coder.start();
        bSize = AudioRecord.getMinBufferSize(sampling_rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Example: a minimum of 3584 bytes gives 1792 samples per read and a record buffer of 1792
        // * 2 = 3584 bytes.
        gBufferSizeFixed = bSize / 2;
        setStatus("Min buffer size is :" + bSize);
        // Only the audio source differs between the branches; both use the same record buffer
        // size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION;
            recordBufferSize = gBufferSizeFixed * gBufferSizeFixedFactor;
        } else {
            audioSource = MediaRecorder.AudioSource.MIC;
            recordBufferSize = gBufferSizeFixed * gBufferSizeFixedFactor;
        }
        gAudioRecorder = new AudioRecord(audioSource,
                    sampling_rate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
        if (debugEnabled && logger != null) {
            logger.log("---- START MIC with API ver: " + Build.VERSION.SDK_INT + " ---- bSize: " + bSize);
            logger.log("     sampling rate: " + sampling_rate);
        }
        gAudioRecorder.startRecording();
        // Must be true before the thread starts, or readMicHandler's loop would exit at once.
        gRecording = true;
        resetMicHandler();

        Runnable runnable = new Runnable() {
            public void run() {
                readMicHandler();
            }
        };
        gAudioThread = new Thread(runnable, "AudioRecorder Thread");
        gAudioThread.start();
    }

    // pushes a level into the 50-entry ring buffer
    void pushLevel(int level) {
        // Once the head has gone round, this overwrites the oldest slot.
        gLevelToCntHistory[gLevelQueueHead] = level;
        gLevelQueueHead++;
        if (gLevelQueueHead >= 50) {
            gLevelQueueHead = 0;
        }
        // The count reaches 49 after 49 pushes and then stays at 49, since each further push
        // raises it to 50 and drops one again.
        gLevelQueueCount++;
        if (gLevelQueueCount >= 50) {
            dropOldestLevel();
        }
        return;
    }

    /**
     * value and resultType are filled by easy check, cvValue by reading a CV, and programResult by
     * easy programming.
     * Writing a CV fills programResult as well.
     */
    public class ProgramResult {
        /**
         * Easy check sets value to the address and resultType to 1 or 2, or both to -1 when the
         * decoder does not answer.
         */
        public int value;
        public int resultType;
        public int programResult;
        public int cvValue;
    }

    /**
     * Each instance runs one operation, and callers block on get() for its result.
     */
    private class ProgramTask extends AsyncTask<int[], String, ProgramResult> {

        protected void onPostExecute(ProgramResult ret) {
            super.onPostExecute(ret);
            setStatus(" on Post Execute");
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (debugEnabled) {
                System.out.println(" on Pre Execute");
            }

        }

        @Override
        protected ProgramResult doInBackground(int[]... param) {
            return doProgramTaskFromBack(param);
        }

        private ProgramResult doProgramTaskFromBack(int[]... param) {
            int[] p = param[0];
            int cv = -1;
            int taskType = p[0];
            // Runs on the worker thread, so setStatus only stores the text.
            setStatus(" Start 1 ");
            startMic();

            ProgramResult ret = null;
            ret = new ProgramResult();
            ret.value = -1;
            ret.resultType = 1;
            ret.programResult = 0;
            ret.cvValue = 0;
            // Cleared so each task checks again for a decoder; easyProgramDirect sets it true
            // without checking.
            isDecoderVerified = false;
            setStatus(" ret : " + taskType);

            // Cases run from gTypeEasyCheck through gTypeEasyProgram. A parameter array of the
            // wrong length leaves the defaults: value -1, programResult 0, cvValue 0.
            switch (taskType) {
                case gTypeEasyCheck:
                    if (debugEnabled && logger != null) {
                        logger.log(logger.timestamp() + "     EasyChecker Start ");
                    }
                    // easyCheck returns its own result, so programResult and cvValue stay at
                    // Java's default of 0 in this case.
                    ret = easyCheck();
                    break;
                case gTypeReadCV:
                    if (p.length == 2) {
                        cv = p[1];
                        if (debugEnabled && logger != null) {
                            logger.log(logger.timestamp() + "     Read CV Start at address: " + cv);
                        }
                        ret.cvValue = doReadCVDirectBits(cv);
                    }
                    break;
                case gTypeWriteCV: // WRITE
                    if (p.length == 3) {
                        cv = p[1];
                        int value = p[2];
                        if (debugEnabled && logger != null) {
                            logger.log(logger.timestamp() + "     Write CV Start at [" + cv + "] = " + value);
                        }
                        ret.programResult = writeCvDirect(cv, value);
                    }
                    break;
                case gTypeEasyProgram:
                    if (p.length == 8) {
                        if (debugEnabled && logger != null) {
                            logger.log(logger.timestamp() + "     Easy programming Start at [" + p[1] + "] [" + p[2] + "] = " + p[3] + " " + p[4] + " " + p[5] + " " + p[6] + " " + p[7]);
                        }
                        ret.programResult = easyProgramDirect(p[1], p[2], p[3], p[4], p[5], p[6], p[7]);
                    }
                    break;
                default:
                    break;
            }
            // Closes the recorder and coder after every operation that returns, so each public
            // call works in a fresh session.
            stopMic();
            return ret;

        }
    }

    /**
     * Returns 0 to 255 from the bit probes, or -1 when no decoder answered or the task failed.
     */
    public int readCv(int cv) {
        ProgramResult ret = null;
        int[] param = {gTypeReadCV, cv};
        try {
            // sound processing is done in background task
            ret = new ProgramTask().execute(param).get(); // blocking until gets the result
        } catch (Exception e) {
            e.printStackTrace();
            if (debugEnabled && logger != null) {
                logger.log(Log.getStackTraceString(e));
            }
            return -1;
        }
        return ret.cvValue;
    }

    /**
     * Called before each probe on the task thread while the reader thread may still be pushing
     * levels; clears the history, histogram and flag.
     */
    void resetMicHandler() {
        gLevelQueueHead = 0; // queue pointer
        gLevelQueueTail = 0; // queue tail
        gLevelQueueCount = 0; // number of queued levels
        gMicHigh = 0; // mic signal received
        System.out.println("Reset gMicHigh = 0");
        int i = 0;
        for (i = 0; i < 50; i++) {
            gLevelToCntHistory[i] = 0; // clear gLevelToCntHistory
        }
        for (i = 0; i < 64; i++) {
            gLevelHistogram[i] = 0; //clear gLevelHistogram
        }
    }

    /**
     * Moves the tail and lowers the count but leaves the slot's contents; averageLevel sums all 50
     * slots regardless of the tail.
     */
    void dropOldestLevel() {
        gLevelQueueTail++;
        if (gLevelQueueTail >= 50) {
            gLevelQueueTail = 0;
        }
        gLevelQueueCount--;
    }

    // average of the level history, only once the history is full
    float averageLevel() {
        float avg = 0;
        // Example: after a reset, 49 pushes of level 10 leave one slot at 0, so avg = 490 / 50 =
        // 9.8, which is above the noise value of 8.
        if (gLevelQueueCount == 49) {
            float sum = 0;
            int i = 0;
            for (i = 0; i < 50; i++) {
                sum = sum + gLevelToCntHistory[i];
            }
            avg = sum / 50;
        }
        return avg;
    }

    /**
     * Clears the flag, waits for the reader thread to exit, and only then stops and releases the
     * recorder; when the mic was never started only the coder is stopped.
     */
    public void stopMic() {
        if (gAudioRecorder != null) {
            gRecording = false;
            try {
                gAudioThread.join(); // so the reader never reads a released or null recorder
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            gAudioRecorder.stop();
            gAudioRecorder.release();
            gAudioRecorder = null;
            gAudioThread = null;
            if (debugEnabled && logger != null) {
                logger.log("---- STOP MIC ----");
            }
        }
        if (coder != null) {
            coder.stop();
        }
    }

    /**
     * Returns null when get is interrupted or the task throws, so callers must check for null.
     */
    public ProgramResult runEasyCheck() {
        ProgramResult ret = null;
        int[] param = {gTypeEasyCheck};
        try {
            ret = new ProgramTask().execute(param).get(); // blocking until gets the result
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        } catch (ExecutionException e1) {
            e1.printStackTrace();
        }
        return ret;
    }



}
