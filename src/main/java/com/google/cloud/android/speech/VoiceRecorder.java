/*
 * Captures 16 kHz mono 16-bit audio on a background thread and turns it into voice-start,
 * voice-data and voice-end events for the Callback. start replaces any earlier run. It opens an
 * AudioRecord with a buffer of at least 2048 bytes and runs the read loop, which continues until
 * stop clears mRunning. stop waits for that thread before it stops and releases the recorder. All
 * Callback methods run on the recording thread.
 */
package com.google.cloud.android.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records from the microphone on its own thread and tells the Callback when voice starts, hands
 * on each buffer while voice is heard and tells when it ends after a stretch of silence.
 */
public class VoiceRecorder {

    public interface Callback {
        void onVoiceStart();

        /**
         * data is the same buffer on every call and is overwritten by the next read. Only the
         * first size bytes are valid.
         */
        void onVoice(byte[] data, int size);

        void onVoiceEnd();
    }

    static final int SAMPLE_RATE = 16000;
    /** Level of a 16-bit sample that counts as voice. */
    static final int AMPLITUDE_THRESHOLD = 1500;
    /** Silence that ends the voice, in samples (2 s). */
    static final int SILENCE_SAMPLES = SAMPLE_RATE * 2;

    private final Callback mCallback;
    private AudioRecord mAudioRecord;
    private Thread mThread;
    /**
     * Volatile so that the loop on the recording thread sees the false written by stop on another
     * thread.
     */
    private volatile boolean mRunning;

    public VoiceRecorder(Callback callback) {
        mCallback = callback;
    }

    public void start() {
        // Stopping first keeps a second start from leaving the earlier thread and recorder
        // running.
        stop();
        // The 2048-byte floor applies when the minimum is smaller or is a negative error code. For
        // example, a minimum of 1280 gives 2048 bytes, which is 1024 samples or 64 ms at 16 kHz.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048);
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        // The thread works on local copies, so it keeps using this recorder and buffer even after
        // stop clears the fields or a new start replaces them.
        final AudioRecord record = mAudioRecord;
        final byte[] buffer = new byte[size];
        mRunning = true;
        record.startRecording();
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(record, buffer);
            }
        });
        mThread.start();
    }

    private void record(AudioRecord record, byte[] buffer) {
        boolean hearing = false;
        int silence = 0;
        while (mRunning) {
            int size = record.read(buffer, 0, buffer.length);
            // Reads of zero bytes and negative error codes are skipped, and the loop tries again
            // while still running.
            if (size <= 0)
                continue;
            if (isHearingVoice(buffer, size)) {
                if (!hearing) {
                    hearing = true;
                    mCallback.onVoiceStart();
                }
                silence = 0;
                mCallback.onVoice(buffer, size);
            } else if (hearing) {
                mCallback.onVoice(buffer, size);
                // Bytes are converted to samples. With 2048-byte reads, each quiet buffer adds
                // 1024 samples, so 32 quiet reads in a row reach the 32000 samples that end the
                // voice.
                silence += size / 2;
                if (silence >= SILENCE_SAMPLES) {
                    hearing = false;
                    mCallback.onVoiceEnd();
                }
            }
        }
    }

    /** Little-endian 16-bit samples; any one above the threshold counts. */
    private static boolean isHearingVoice(byte[] buffer, int size) {
        for (int i = 0; i + 1 < size; i += 2) {
            // The low byte is masked to stay unsigned, and the cast to short restores the sign.
            // For example, bytes 0x40 and 0x40 give 0x4040, which is 16448 and above the 1500
            // threshold.
            int sample = (short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8));
            if (Math.abs(sample) > AMPLITUDE_THRESHOLD)
                return true;
        }
        return false;
    }

    public void stop() {
        mRunning = false;
        if (mThread != null) {
            try {
                // Joining lets the loop finish its current read before the recorder below is
                // stopped and released.
                mThread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the recorder is still stopped and released
                // below.
                Thread.currentThread().interrupt();
            }
            mThread = null;
        }
        if (mAudioRecord != null) {
            mAudioRecord.stop();
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }
}
