/*
 * Produces the track signal as audio. A subclass of Coder supplies one block of right-channel
 * samples for each call to next(). The writer thread that start() creates packs each block into
 * stereo 16-bit frames and streams them to an AudioTrack, until stop() joins that thread and
 * releases the track. AudioCoder builds DCC packets as square waves: it sends queued packets
 * first, then cycles through the latest locomotive packets, then falls back to idle or reset
 * packets. Encoder builds a 10 ms pulse block whose duty and sign follow the throttle. Callers on
 * other threads only set volatile fields, the concurrent queue or the locked map, and programming
 * and AudioCoder.stop() wait for the queue to empty only while the signal runs.
 */
package com.landara.smarttraincontroller;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The audio coder: turns commands into the signal for the audio-to-track adapter. One AudioTrack,
 * 44100 Hz stereo 16-bit, the track signal on the right channel (the app's other sounds play on the
 * left). start() opens the output and a writer thread keeps it filled until stop().
 */
public class ESAudioCoderModule {

    /**
     * Samples per second per channel, and every timing in the coders counts samples at this rate:
     * 441 samples are 10 ms.
     */
    static final int RATE = 44100;

    /** The type of ControllerState's one coder slot; the DCC and analog coders share these calls. */
    public abstract static class Coder {
        /**
         * Set by start() and cleared by stop(), both under the instance lock. The writer thread
         * holds its own reference to the track rather than reading this field.
         */
        private AudioTrack track;
        private Thread writer;
        /**
         * Volatile because the writer thread checks it before each block. stop() clears it, so the
         * loop ends once the block in progress is written.
         */
        volatile boolean running = false;
        /**
         * AudioCoder.next() reads this on the writer thread: mode 2 switches it to reset packets
         * and the 20-bit preamble.
         */
        volatile int mode = 0; // 0 DCC main track, 1 analog, 2 DCC programming (service mode)
        /**
         * Only Encoder.next() reads this; the DCC coder ignores it.
         */
        volatile int outputState = 1; // 0 silences the analog output
        volatile int playbackState = 0; // 1 while music or sound plays on the left channel; the right is unaffected

        /** The right-channel samples of the next block to write. */
        abstract short[] next();

        // The coder needs nothing from the context: start() opens its own AudioTrack.
        public void init(Context context) {
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public void setOutputState(int state) {
            outputState = state;
        }

        public void setPlaybackState(int state) {
            playbackState = state;
        }

        public void sendCommand(int address, int addressType, char speedDir, char fg1, char fg2, char fg3) {
        }

        public void sendCommand(int address, int value) {
        }

        public void sendAccessory(int address, int state) {
        }

        public void sendThrottle(int direction, double ratio, double exponent, float level) {
        }

        public void sendDirectionSpeed(int direction, int speed) {
        }

        /** Opens the output and keeps writing until stop(); a second call while running does nothing. */
        public synchronized void start() {
            if (running) {
                return;
            }
            // Buffer size in bytes is at least RATE / 5 = 8820. At 4 bytes per stereo frame that
            // is 2205 frames, or 50 ms, and it is larger when the device's minimum is larger.
            int size = Math.max(AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT), RATE / 5);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
            track.play();
            // Set before the thread starts, so its loop does not exit on the first check.
            running = true;
            // The thread captures this local copy, so it keeps writing to the track it was started
            // with even after stop() nulls the field.
            final AudioTrack out = track;
            writer = new Thread(new Runnable() {
                public void run() {
                    write(out);
                }
            }, "ESAudioCoder");
            writer.start();
        }

        /**
         * Runs on the writer thread. It asks next() for a block, packs it into frames, writes it
         * and paces itself, repeating while running is true.
         */
        private void write(AudioTrack out) {
            long begin = System.currentTimeMillis();
            long frames = 0;
            while (running) {
                short[] right = next();
                // Four bytes per frame. A new array is zero-filled, so the left sample (bytes 0
                // and 1) stays 0, and bytes 2 and 3 take the right sample low byte first: 32767
                // becomes 0xFF, 0x7F.
                byte[] bytes = new byte[right.length * 4]; // little-endian frames, left sample 0
                for (int i = 0; i < right.length; i++) {
                    bytes[i * 4 + 2] = (byte) right[i];
                    bytes[i * 4 + 3] = (byte) (right[i] >> 8);
                }
                // This write(byte[], int, int) call blocks until all bytes are queued to the
                // track, so a full buffer holds the loop back.
                out.write(bytes, 0, bytes.length);
                frames += right.length;
                // Keeps at most 100 ms ahead of real time where write() does not block.
                long ahead = frames * 1000 / RATE - (System.currentTimeMillis() - begin) - 100;
                if (ahead > 0) {
                    try {
                        Thread.sleep(ahead);
                    } catch (InterruptedException e) {
                        // Returns without clearing running; stop() still joins the thread and
                        // releases the track.
                        return;
                    }
                }
            }
        }

        /** Ends the signal; nothing is written after it returns. */
        public synchronized void stop() {
            // Cleared first so the writer leaves its loop. join() then waits for the block in
            // progress, and only after that is the track stopped and released, so no write lands
            // on a released track.
            running = false;
            if (writer != null) {
                try {
                    writer.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the track is still stopped and released below.
                    Thread.currentThread().interrupt();
                }
                writer = null;
            }
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }
        }
    }

    /** DCC (NMRA S-9.1/S-9.2): main track in mode 0, service-mode programming in mode 2. */
    public static class AudioCoder extends Coder {
        /**
         * Packet bytes without the error byte, which bits() appends when it encodes them.
         */
        private static final int[] IDLE = {0xFF, 0x00};
        private static final int[] RESET = {0x00, 0x00};
        /**
         * Keyed by locomotive address and packet slot, so a new command for the same locomotive
         * replaces its four entries in place and keeps their order. Guarded by its own lock
         * because next() copies the values on the writer thread.
         */
        private final Map<String, int[]> latest = new LinkedHashMap<String, int[]>(); // repeated between commands
        /**
         * Caller threads fill it and next() polls it. Each poll takes one packet, so a packet
         * added four times goes out four times.
         */
        private final ConcurrentLinkedQueue<int[]> queue = new ConcurrentLinkedQueue<int[]>(); // sent first
        /**
         * Round-robin counter, used only by next() on the writer thread.
         */
        private int turn = 0;

        short[] next() {
            // Choice order: a queued packet, else the next latest packet in turn, else idle (reset
            // in mode 2). Example: with one locomotive, latest holds four packets, and turns 0, 1,
            // 2, 3, 4 pick entries 0, 1, 2, 3, 0.
            int[] packet = queue.poll();
            if (packet == null) {
                synchronized (latest) {
                    if (!latest.isEmpty()) {
                        // Copied inside the lock so a concurrent sendCommand cannot change the map
                        // while it is read.
                        List<int[]> all = new ArrayList<int[]>(latest.values());
                        packet = all.get(turn++ % all.size());
                    }
                }
            }
            if (packet == null) {
                packet = mode == 2 ? RESET : IDLE;
            }
            // Mode 2 uses the longer 20-bit preamble; the other modes use 14.
            return bits(packet, mode == 2 ? 20 : 14);
        }

        /** Preamble, each byte after a 0 start bit MSB first, the XOR error byte, the 1 end bit. */
        static short[] bits(int[] packet, int preamble) {
            // Upper bound: the preamble, 9 bits per byte, 9 for the error byte and 1 end bit, each
            // at most 10 samples (a 0); copyOf trims the array to what was written. Example: IDLE
            // with preamble 14 gives 84 + 58 + 90 + 58 + 6 = 296 samples, about 6.7 ms, in an
            // array of 420.
            short[] s = new short[(preamble + 10 + packet.length * 9) * 10];
            int n = 0;
            int check = 0;
            for (int i = 0; i < preamble; i++) {
                n = bit(s, n, 1);
            }
            // Runs one step past the packet so the last pass sends check, the XOR of all data
            // bytes: {0xFF, 0x00} gives 0xFF.
            for (int i = 0; i <= packet.length; i++) {
                int b = i < packet.length ? packet[i] : check;
                check ^= b;
                n = bit(s, n, 0);
                for (int k = 7; k >= 0; k--) {
                    n = bit(s, n, (b >> k) & 1);
                }
            }
            n = bit(s, n, 1);
            return Arrays.copyOf(s, n);
        }

        // A 1 is 3 samples high and 3 low, a 0 is 5 and 5.
        private static int bit(short[] s, int n, int one) {
            // At 44100 Hz, a half of 3 samples lasts about 68 µs and a half of 5 about 113 µs.
            int half = one == 1 ? 3 : 5;
            for (int i = 0; i < half; i++) {
                // Full scale high then low. The caller's array must have room, and the returned n
                // is the next free index.
                s[n++] = 32767;
            }
            for (int i = 0; i < half; i++) {
                s[n++] = -32767;
            }
            return n;
        }

        /**
         * Address bytes come first, then the instruction bytes; no error byte is added here.
         */
        private static int[] join(int[] address, int... data) {
            int[] p = Arrays.copyOf(address, address.length + data.length);
            System.arraycopy(data, 0, p, address.length, data.length);
            return p;
        }

        /**
         * A locomotive's speed and function groups. addressType 2 (or an address over 127) is a long
         * address. The app's speed byte has bit 7 set for reverse; DCC's 128-step byte for forward.
         */
        @Override
        public void sendCommand(int address, int addressType, char speedDir, char fg1, char fg2, char fg3) {
            // Example: address 300 is long, giving 0xC0 | 1 = 0xC1 and then 300 & 0xFF = 0x2C.
            // Address 3 of type 1 is the single byte 0x03.
            int[] a = address > 127 || addressType == 2
                    ? new int[]{0xC0 | ((address >> 8) & 0x3F), address & 0xFF} : new int[]{address & 0x7F};
            // Inverts the direction bit and keeps the 7-bit step. App value 20 (0x14) gives 0x94,
            // app value 0x94 gives 0x14, and 0 gives 0x80.
            int speed = ((speedDir & 0x80) != 0 ? 0 : 0x80) | (speedDir & 0x7F);
            // 0x3F is the 128-step speed instruction. The three function bytes keep only the low
            // 5, 4 and 4 bits of their chars under fixed group prefixes.
            int[][] packets = {join(a, 0x3F, speed), join(a, 0x80 | (fg1 & 0x1F)), join(a, 0xB0 | (fg2 & 0x0F)), join(a, 0xA0 | (fg3 & 0x0F))};
            // Each packet is queued once, to go out next, and also kept in latest, to be repeated
            // whenever the queue is empty.
            synchronized (latest) {
                for (int i = 0; i < packets.length; i++) {
                    latest.put("loco " + address + " " + i, packets[i]);
                    queue.add(packets[i]);
                }
            }
        }

        /** The turntable's (200, n): an extended accessory packet for that address, data byte n. */
        @Override
        public void sendCommand(int address, int value) {
            // Example: address 200 with value n gives 0x80 | 50 = 0xB2. The second byte is (~200
            // >> 4) & 0x70 = 0x70, plus (200 & 3) << 1 = 0, plus 1, which makes 0x71. Then comes
            // n.
            repeat(new int[]{0x80 | ((address >> 2) & 0x3F), ((~address >> 4) & 0x70) | ((address & 3) << 1) | 1, value & 0xFF}, 4);
        }

        /** A basic accessory packet: decoder address, output 0 or 1, activated. */
        @Override
        public void sendAccessory(int address, int state) {
            // Example: address 5 with state 0 gives 0x85, then (~5 >> 2) & 0x70 = 0x70, so 0x80 |
            // 0x70 | 0x08 | 0 = 0xF8; state 1 gives 0xF9. Address bits 6 to 8 go, inverted, into
            // bits 4 to 6 of the second byte.
            repeat(new int[]{0x80 | (address & 0x3F), 0x80 | ((~address >> 2) & 0x70) | 0x08 | (state & 1)}, 4);
        }

        /**
         * Queues the same array the given number of times, so these packets go out before any
         * repeated locomotive packet.
         */
        private void repeat(int[] packet, int times) {
            for (int i = 0; i < times; i++) {
                queue.add(packet);
            }
        }

        // Waits (at most 2 s) until the writer has taken every queued packet.
        private void drain() {
            // 400 checks of 5 ms give the 2 s limit. It returns at once when the signal is not
            // running, because then nothing takes packets; they stay queued until the next
            // start().
            for (int i = 0; i < 400 && running && !queue.isEmpty(); i++) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** Sends what is queued first, so the stop commands that callers send just before reach the track. */
        @Override
        public void stop() {
            // Drains before super.stop() clears running, because once running is false drain()
            // would return at once.
            drain();
            super.stop();
        }

        // Service mode: reset packets, the command five times, reset packets; returns once sent.
        private void program(int[] packet) {
            // The packets are queued in this order and next() takes them in the same order.
            // writeCv returns 0 whatever the decoder does.
            repeat(RESET, 3);
            repeat(packet, 5);
            repeat(RESET, 6);
            drain();
        }

        /** Direct-mode write byte. Returns 0. */
        public int writeCv(int cv, int value) {
            // The value is masked to one byte. The call returns only after program() has drained
            // the queue or timed out.
            program(direct(cv, 0x7C, value & 0xFF));
            return 0;
        }

        /** Direct-mode verify bit: the decoder acknowledges when bit `bit` of the CV equals value. */
        public void checkCvBit(int cv, int bit, int value) {
            // Example: bit 5 with value 1 gives 0xE0 | 0x08 | 5 = 0xED; bit 4 of that byte stays
            // clear.
            program(direct(cv, 0x78, 0xE0 | ((value & 1) << 3) | (bit & 7)));
        }

        /**
         * Same packet as checkCvBit but built on 0xF0, with bit 4 set. Example: bit 5 with value 1
         * gives 0xFD.
         */
        private void writeCvBit(int cv, int bit, int value) {
            program(direct(cv, 0x78, 0xF0 | ((value & 1) << 3) | (bit & 7)));
        }

        // A direct-mode packet: instruction (0x7C write byte, 0x78 bit) with CV number - 1, then data.
        private static int[] direct(int cv, int instruction, int data) {
            // Example: CV 1 gives {0x7C, 0x00, data}. CV 1024 gives cv - 1 = 1023, so the bytes
            // are 0x7C | 3 = 0x7F and 0xFF. Only 10 bits of cv - 1 are kept.
            return new int[]{instruction | (((cv - 1) >> 8) & 3), (cv - 1) & 0xFF, data};
        }

        /**
         * Easy programming: the address (CV1, or CV17/CV18 for type 2), start voltage CV2,
         * acceleration CV3, deceleration CV4, maximum voltage CV5, then CV29 bit 5 (long address)
         * and bit 0 (reverse direction). The two unused slots are ignored. Returns 0.
         */
        public int easyProgram(int address, int addressType, int startVoltage, int acceleration, int deceleration,
                               int maxVoltage, int unused1, int unused2, int direction) {
            // The writes run one after another, and each waits for its own packets to be taken
            // before the next is queued.
            if (addressType == 2) {
                writeCv(17, 0xC0 | ((address >> 8) & 0x3F));
                writeCv(18, address & 0xFF);
            } else {
                writeCv(1, address & 0x7F);
            }
            writeCv(2, startVoltage);
            writeCv(3, acceleration);
            writeCv(4, deceleration);
            writeCv(5, maxVoltage);
            // Bit writes touch only bits 5 and 0 of CV29; its other bits are not written.
            writeCvBit(29, 5, addressType == 2 ? 1 : 0);
            writeCvBit(29, 0, direction);
            return 0;
        }
    }

    /** Analog/DC (mode 1): a 100 Hz pulse train, duty ratio^exponent, amplitude level, sign by direction. */
    public static class Encoder extends Coder {
        /**
         * Set by caller threads and read by next() on the writer thread. 1 is forward; any other
         * value makes the amplitude negative.
         */
        private volatile int direction = 1;
        private volatile double duty = 0;
        private volatile float level = 1f;

        /**
         * Only stores the values, so the change shows up in the next 10 ms block that next()
         * builds.
         */
        @Override
        public void sendThrottle(int direction, double ratio, double exponent, float level) {
            this.direction = direction;
            // Example: ratio 0.5 with exponent 2 gives 0.25. Results above 1 are cut to 1.
            this.duty = Math.min(1.0, Math.pow(ratio, exponent));
            this.level = level;
        }

        /** speed as the throttle's 0..30 steps, linear; 0 silences. */
        @Override
        public void sendDirectionSpeed(int direction, int speed) {
            // Keeps the current level. Speed 15 gives ratio 0.5, and with exponent 1 a duty of
            // 0.5; speed 0 gives duty 0, an all-zero block.
            sendThrottle(direction, speed / 30.0, 1.0, level);
        }

        short[] next() {
            // 441 samples make 10 ms, one period of the 100 Hz train. A new array starts all zero,
            // so outputState 0 yields silence.
            short[] s = new short[RATE / 100];
            if (outputState != 0) {
                // A level above 1 is cut to 1. Level 0.5 gives 16383.5, which the cast truncates
                // to 16383.
                short a = (short) (Math.min(1f, level) * 32767 * (direction == 1 ? 1 : -1));
                // The first round(duty * 441) samples carry the pulse and the rest stay 0: duty
                // 0.25 gives 110 high samples.
                Arrays.fill(s, 0, (int) Math.round(duty * s.length), a);
            }
            return s;
        }
    }
}
