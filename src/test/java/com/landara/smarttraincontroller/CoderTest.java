/*
 * Drives the audio coders through ControllerState's shared coder slot and checks what TrackDevice
 * hears on the signal: packets, pulse shape or decoder CVs. Mode 0 is used for track packets, mode
 * 1 for the analog pulse and mode 2 for programming. tearDown stops the coder and empties the slot
 * so that no output runs on into the next test. The last test swaps the recorder's input to check
 * when the programmer's microphone is released.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import com.mellevel.sound.CvProgrammer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** The audio coder, driven through ControllerState's coder slot as the screens do, heard by TrackDevice. */
@RunWith(RobolectricTestRunner.class)
public class CoderTest {
    /**
     * JUnit makes a new instance per test, so each test attaches its own TrackDevice before any
     * coder is built.
     */
    private final TrackDevice dev = TrackDevice.attach();

    private ESAudioCoderModule.Coder dcc() {
        ControllerState.getInstance().setCoder(new ESAudioCoderModule.AudioCoder());
        ControllerState.getInstance().getCoder().init(ControllerState.getInstance().getActivity());
        ControllerState.getInstance().getCoder().setMode(0);
        ControllerState.getInstance().getCoder().start();
        return ControllerState.getInstance().getCoder();
    }

    /**
     * Tries up to 200 times with 10 ms sleeps, about two seconds in all. It returns the final
     * check, so a timeout just yields false to the caller's assert.
     */
    private static boolean until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 200 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        return c.getAsBoolean();
    }

    @After
    public void tearDown() {
        // ControllerState is one shared instance, so a coder left running would keep emitting into
        // later tests; the null check covers tests that never fill the slot.
        if (ControllerState.getInstance().getCoder() != null) {
            ControllerState.getInstance().getCoder().stop();
        }
        ControllerState.getInstance().setCoder(null);
    }

    @Test
    public void locoCommandBecomesSpeedAndFunctionPackets() {
        ESAudioCoderModule.Coder coder = dcc();
        // Short address 3 forward: the app's speed byte 0x3E (bit 7 clear) is DCC forward step 0x3E.
        coder.sendCommand(3, 1, (char) 0x3E, '\u9691', '\u4431', '\u1d22');
        assertTrue(dev.waitFor(2000, 3, 0x3F, 0xBE));
        // Only the low byte of each function char reaches the track: 0x91 goes as given, while
        // 0x31 and 0x22 gain the prefixes 0xB0 and 0xA0.
        assertTrue(dev.waitFor(2000, 3, 0x91));
        assertTrue(dev.waitFor(2000, 3, 0xB1));
        assertTrue(dev.waitFor(2000, 3, 0xA2));
        // Long address 1234 reverse (bit 7 set), default groups missing bit 7 get their prefix.
        coder.sendCommand(1234, 2, (char) 0xBF, '\u9680', '\u4430', '\u1d20');
        // 1234 is 0x4D2, so the long address becomes 0xC0 | 0x04 = 0xC4 followed by 0xD2; speed
        // 0xBF loses bit 7 and gives the reverse step 0x3F.
        assertTrue(dev.waitFor(2000, 0xC4, 0xD2, 0x3F, 0x3F));
        assertTrue(dev.waitFor(2000, 0xC4, 0xD2, 0x80));
        assertTrue(dev.waitFor(2000, 0xC4, 0xD2, 0xB0));
        assertTrue(dev.waitFor(2000, 0xC4, 0xD2, 0xA0));
        // Address type 2 makes even a low address long.
        coder.sendCommand(100, 2, '\0', '\u9680', '\u4430', '\u1d20');
        // Speed 0 in the forward direction gives the step byte 0x80.
        assertTrue(dev.waitFor(2000, 0xC0, 100, 0x3F, 0x80));
    }

    @Test
    public void accessoryAndTurntableBecomeAccessoryPackets() {
        ESAudioCoderModule.Coder coder = dcc();
        coder.sendAccessory(3, 1);
        // For the same address the second byte follows the state: 0xF9 for 1 and 0xF8 for 0.
        assertTrue(dev.waitFor(2000, 0x83, 0xF9));
        coder.sendAccessory(3, 0);
        assertTrue(dev.waitFor(2000, 0x83, 0xF8));
        coder.sendCommand(200, 7);
        assertTrue(dev.waitFor(2000, 0xB2, 0x71, 7));
        coder.sendCommand(200, -1);
        // A position of -1 is sent as its low eight bits, 0xFF.
        assertTrue(dev.waitFor(2000, 0xB2, 0x71, 0xFF));
    }

    @Test
    public void signalRunsFromStartToStopRepeatingTheLatestPackets() throws InterruptedException {
        ESAudioCoderModule.Coder coder = dcc();
        assertTrue(dev.waitFor(2000, 0xFF, 0x00)); // idle before any command
        coder.sendCommand(5, 1, (char) 0x10, '\u9680', '\u4430', '\u1d20');
        assertTrue(dev.waitFor(2000, 5, 0x3F, 0x90));
        // Clearing first means the three matches counted next were all heard after this point,
        // which shows repetition rather than one packet.
        dev.clear();
        assertTrue(until(() -> dev.packets().stream().filter(q -> q.length == 3 && q[0] == 5 && q[2] == 0x90).count() >= 3));
        coder.stop(); // DccActivity.onPause
        long frames = dev.frames();
        Thread.sleep(300);
        assertEquals(frames, dev.frames());
        coder.start(); // DccActivity.onResume
        assertTrue(until(() -> dev.frames() > frames));
        dev.clear();
        coder.sendCommand(5, 1, '\0', '\u9680', '\u4430', '\u1d20'); // DccFragment's stop-all, then power off
        coder.setOutputState(0);
        coder.stop();
        // A zero wait only looks at what was already recorded, so the packet queued before
        // setOutputState and stop must already have gone out.
        assertTrue(dev.waitFor(0, 5, 0x3F, 0x80)); // sent before the signal ended
        long stopped = dev.frames();
        Thread.sleep(300);
        assertEquals(stopped, dev.frames());
    }

    @Test
    public void encoderPulseFollowsDirectionSpeedAndSilence() throws InterruptedException {
        ControllerState.getInstance().setCoder(new ESAudioCoderModule.Encoder());
        ESAudioCoderModule.Coder coder = ControllerState.getInstance().getCoder();
        coder.init(ControllerState.getInstance().getActivity());
        coder.setMode(1);
        coder.start();
        coder.setOutputState(1);
        coder.sendThrottle(1, 0.5, 2.0, 0.8f); // duty 0.5^2, amplitude 0.8 full scale, positive
        // 0.8 of full scale 32767 is 26213.6, which is truncated to 26213; direction 1 keeps it
        // positive, and the period stays at 441.
        assertTrue(until(() -> dev.amplitude() == 26213 && Math.abs(dev.duty() - 0.25) < 0.01 && dev.period() == 441));
        coder.sendThrottle(0, 0.5, 1.0, 0.8f);
        // Direction 0 flips the sign, and exponent 1.0 leaves the duty at 0.5.
        assertTrue(until(() -> dev.amplitude() == -26213 && Math.abs(dev.duty() - 0.5) < 0.01));
        coder.sendDirectionSpeed(0, 0); // AnalogFragment's stop
        // A stop must clear both amplitude and duty, not just flip the sign.
        assertTrue(until(() -> dev.amplitude() == 0 && dev.duty() == 0));
        coder.sendThrottle(1, 1.0, 1.0, 0.8f);
        assertTrue(until(() -> dev.amplitude() > 0));
        coder.setOutputState(0);
        assertTrue(until(() -> dev.amplitude() == 0));
    }

    @Test
    public void programmingModeSendsServiceModePackets() {
        // As CvProgrammer.startMic sets up its own coder.
        ESAudioCoderModule.AudioCoder coder = new ESAudioCoderModule.AudioCoder();
        coder.init(RuntimeEnvironment.getApplication());
        coder.setMode(2);
        coder.start();
        try {
            // Returns 0 when the decoder takes the write. CV 3 and value 77 arrive as 0x7C, then
            // the CV number minus one (2), then the value.
            assertEquals(0, coder.writeCv(3, 77));
            assertTrue(dev.waitFor(0, 0x7C, 2, 77));
            assertTrue(dev.waitFor(0, 0x00, 0x00));
            assertEquals(77, dev.cv(3));
            coder.checkCvBit(29, 5, 1);
            // CV 29 travels as 28. The third byte is 0xE0 | 1 << 3 | 5 = 0xED, with the value in
            // bit 3 and the bit number in bits 0 to 2.
            assertTrue(dev.waitFor(0, 0x78, 28, 0xED));
            // 1234 lands in CV17 and CV18 as in the packet case, and 10, 20, 30 and 200 go to CV2
            // to CV5.
            coder.easyProgram(1234, 2, 10, 20, 30, 200, 0, 0, 1);
            assertEquals(0xC4, dev.cv(17));
            assertEquals(0xD2, dev.cv(18));
            assertEquals(10, dev.cv(2));
            assertEquals(20, dev.cv(3));
            assertEquals(30, dev.cv(4));
            assertEquals(200, dev.cv(5));
            assertEquals(0x06 | 0x20 | 0x01, dev.cv(29)); // long address, reverse; other bits kept
            coder.easyProgram(42, 1, 0, 0, 0, 0, 0, 0, 0);
            assertEquals(42, dev.cv(1));
            assertEquals(0x06, dev.cv(29));
        } finally {
            coder.stop();
        }
    }

    @Test
    public void programmerReleasesTheMicOnlyAfterItsLastRead() throws InterruptedException {
        // Set to true by the first read that finds the record no longer initialized; nothing sets
        // it back.
        AtomicBoolean readOnReleased = new AtomicBoolean();
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                try {
                    // A slow read keeps a read in progress at the moment stopMic is called.
                    Thread.sleep(50); // a read that takes 50 ms
                } catch (InterruptedException e) {
                    return 0;
                }
                readOnReleased.compareAndSet(false, record.getState() != AudioRecord.STATE_INITIALIZED);
                return n;
            }
        });
        CvProgrammer programmer = new CvProgrammer(RuntimeEnvironment.getApplication());
        programmer.startMic();
        Thread.sleep(100);
        programmer.stopMic();
        // The extra 100 ms lets a read still running at stopMic finish and report what state it
        // saw.
        Thread.sleep(100);
        assertFalse(readOnReleased.get());
    }
}
