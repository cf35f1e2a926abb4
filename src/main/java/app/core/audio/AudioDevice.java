package app.core.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import app.core.util.LockTracer;

/**
 * The device's microphone and speaker for a call: an AudioRecord and an AudioTrack of 16-bit mono
 * samples.
 */
public class AudioDevice {

    private static AudioDevice instance;

    /**
     * Lazy creation is not synchronized.
     */
    public static AudioDevice getInstance() {
        if (instance == null) {
            instance = new AudioDevice();
        }
        return instance;
    }

    private AudioRecord microphone = null;
    private AudioTrack speaker = null;

    private AudioDevice() {
    }

    /**
     * Starts the microphone and the speaker at sampleRateHz with buffers of at least one frame of
     * samplesPerFrame samples. A device already running is stopped first. The context may be null.
     */
    public void start(int sampleRateHz, int samplesPerFrame, Context context) {
        LockTracer.trace(this, "start - sampleRateHz=%d, samplesPerFrame=%d", sampleRateHz, samplesPerFrame);
        // Stopping first releases any earlier AudioRecord and AudioTrack, so a restart at a new
        // rate leaves none behind.
        stop();
        // Two bytes per 16-bit sample: a frame of 160 samples needs 320 bytes.
        int frameBytes = samplesPerFrame * 2;
        // The larger of one frame and the platform minimum, so a whole frame always fits.
        // getMinBufferSize returns a negative error code for unsupported parameters, and the frame
        // size then wins.
        int recordBytes = Math.max(frameBytes, AudioRecord.getMinBufferSize(sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        int playBytes = Math.max(frameBytes, AudioTrack.getMinBufferSize(sampleRateHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRateHz,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBytes);
        speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRateHz,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playBytes, AudioTrack.MODE_STREAM);
        microphone.startRecording();
        speaker.play();
    }

    /**
     * Stops and releases the microphone and the speaker; does nothing when they are not running.
     */
    public void stop() {
        LockTracer.trace(this, "stop - running=%b", microphone != null);
        // Null fields mark a stopped device, so a second stop does nothing.
        if (microphone != null) {
            microphone.stop();
            microphone.release();
            microphone = null;
        }
        if (speaker != null) {
            speaker.stop();
            speaker.release();
            speaker = null;
        }
    }
}
