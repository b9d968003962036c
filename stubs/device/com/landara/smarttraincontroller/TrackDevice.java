/*
 * Stand-in for the device on the other end of the headphone jack, for tests: the audio-to-track
 * adapter plus a DCC decoder on the track. It hears every byte the app writes to an AudioTrack
 * (ShadowAudioTrack), decodes the DCC packets on the right channel (a 1 is 3 samples + and 3 -, a 0
 * is 5 and 5), keeps CV values that service-mode writes change, answers a verify-bit packet whose
 * bit matches with an acknowledgement on the microphone (ShadowAudioRecord: 200 samples of 12000,
 * inside that check's window), and measures the analog pulse train of the Encoder.
 * Not attaching it means no decoder answers.
 */
package com.landara.smarttraincontroller;

import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class TrackDevice {
    private final List<int[]> packets = new ArrayList<>();
    private final int[] cvs = new int[1025];
    private final Map<AudioTrack, Decoder> decoders = new IdentityHashMap<>();
    private int[] last = {};
    private volatile int ackLeft;
    private volatile long frames;
    private volatile int amplitude, period;
    private volatile double duty;

    /** Listens to the app's AudioTracks and feeds the microphone from now on (until the test ends). */
    public static TrackDevice attach() {
        TrackDevice device = new TrackDevice();
        device.cvs[1] = 3;
        device.cvs[29] = 6;
        ShadowAudioTrack.addAudioDataListener(device::heard);
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] a, int off, int n, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                int ackSamples = Math.min(n, Math.max(0, device.ackLeft));
                Arrays.fill(a, off, off + n, (short) 0);
                Arrays.fill(a, off, off + ackSamples, (short) 12000);
                device.ackLeft -= ackSamples;
                return n;
            }
        });
        return device;
    }

    /** Decoded DCC packets since attach/clear: the bytes without preamble and error byte. */
    public synchronized List<int[]> packets() {
        return new ArrayList<>(packets);
    }

    public synchronized void clear() {
        packets.clear();
    }

    /** Waits up to ms for a decoded packet (since attach/clear) that p accepts. */
    public synchronized boolean waitFor(Predicate<int[]> p, long ms) {
        long end = System.currentTimeMillis() + ms;
        int seen = 0;
        while (true) {
            for (; seen < packets.size(); seen++) {
                if (p.test(packets.get(seen))) {
                    return true;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits up to ms for exactly this packet, e.g. waitFor(2000, 3, 0x3F, 0xBF). */
    public boolean waitFor(long ms, int... packet) {
        return waitFor(p -> Arrays.equals(p, packet), ms);
    }

    /** The decoder's CV (1..1024); a new device holds CV1 = 3, CV29 = 6, others 0. */
    public synchronized int cv(int cv) {
        return cvs[cv];
    }

    public synchronized void setCv(int cv, int value) {
        cvs[cv] = value;
    }

    /** Stereo frames written to any AudioTrack so far. */
    public long frames() {
        return frames;
    }

    /** Analog: the signed peak of the latest pulse-train block (+ direction 1, - direction 0, 0 silence). */
    public int amplitude() {
        return amplitude;
    }

    /** Analog: share of the latest block's samples that carry the pulse (0..1). */
    public double duty() {
        return duty;
    }

    /** Analog: samples between the last two pulse starts (441 is 100 Hz). */
    public int period() {
        return period;
    }

    private synchronized void heard(AudioTrack track, byte[] data, AudioFormat format) {
        if (format.getChannelCount() != 2 || format.getEncoding() != AudioFormat.ENCODING_PCM_16BIT) {
            return;
        }
        Decoder decoder = decoders.computeIfAbsent(track, t -> new Decoder());
        int n = data.length / 4;
        int peak = 0, high = 0, other = 0;
        for (int i = 0; i < n; i++) {
            int v = (short) ((data[i * 4 + 3] << 8) | (data[i * 4 + 2] & 0xFF));
            decoder.sample(v);
            if (v != 0) {
                high++;
                if (peak != 0 && v != peak) {
                    other++;
                }
                peak = v;
            }
        }
        frames += n;
        if (other == 0 && n > 0) { // a pulse train holds one level or 0; DCC and sound hold more
            amplitude = peak;
            duty = high / (double) n;
        }
        notifyAll();
    }

    private void decoded(int[] p, int preamble) {
        packets.add(p);
        // Service mode (long preamble): write byte 0111 11VV, verify/write bit 0111 10VV .. 111KDBBB.
        if (preamble >= 20 && p.length == 3 && (p[0] & 0xF0) == 0x70) {
            int cv = ((p[0] & 3) << 8 | p[1]) + 1;
            int bit = p[2] & 7, value = (p[2] >> 3) & 1;
            if ((p[0] & 0x0C) == 0x0C) {
                cvs[cv] = p[2];
            } else if ((p[0] & 0x0C) == 0x08 && (p[2] & 0xF0) == 0xF0) {
                cvs[cv] = cvs[cv] & ~(1 << bit) | value << bit;
            } else if ((p[0] & 0x0C) == 0x08 && (p[2] & 0xF0) == 0xE0
                    && ((cvs[cv] >> bit) & 1) == value && !Arrays.equals(p, last)) {
                ackLeft = 200; // once per run of the same verify packet
            }
        }
        last = p;
    }

    /** One track's right channel: runs of equal sign make half-bits, half-bits make packets. */
    private class Decoder {
        int runSign, runLen, highLen = -1;
        long pos, lastRise = -1;
        int ones, preamble, cur, nbits = -1;
        List<Integer> bytes = new ArrayList<>();

        void sample(int v) {
            int sign = Integer.signum(v);
            if (sign == runSign) {
                runLen++;
            } else {
                run(runSign, runLen);
                if (runSign == 0 && sign != 0) {
                    if (lastRise >= 0) {
                        period = (int) (pos - lastRise);
                    }
                    lastRise = pos;
                }
                runSign = sign;
                runLen = 1;
            }
            pos++;
        }

        void run(int sign, int len) {
            if (sign > 0) {
                highLen = len;
            } else if (sign < 0 && highLen > 0) {
                boolean one = highLen >= 2 && highLen <= 4 && len >= 2 && len <= 4;
                boolean zero = highLen >= 5 && highLen <= 12 && len >= 5 && len <= 12;
                highLen = -1;
                bit(one ? 1 : zero ? 0 : -1);
            } else {
                highLen = -1;
                bit(-1);
            }
        }

        void bit(int b) {
            if (b < 0) {
                ones = 0;
                nbits = -1;
            } else if (nbits < 0) { // hunting for a preamble and its 0 start bit
                if (b == 1) {
                    ones++;
                } else if (ones >= 10) {
                    preamble = ones;
                    bytes.clear();
                    cur = 0;
                    nbits = 0;
                } else {
                    ones = 0;
                }
            } else if (nbits < 8) {
                cur = cur << 1 | b;
                if (++nbits == 8) {
                    bytes.add(cur);
                }
            } else if (b == 0) { // start bit of another byte
                cur = 0;
                nbits = 0;
            } else { // end bit: check the error byte
                int check = 0;
                for (int v : bytes) {
                    check ^= v;
                }
                if (bytes.size() >= 2 && check == 0) {
                    int[] p = new int[bytes.size() - 1];
                    for (int i = 0; i < p.length; i++) {
                        p[i] = bytes.get(i);
                    }
                    decoded(p, preamble);
                }
                nbits = -1;
                ones = 1;
            }
        }
    }
}
