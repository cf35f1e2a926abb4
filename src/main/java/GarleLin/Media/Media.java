/*
 * Exposes the native audio engine through one lazily created instance that runs native Init once,
 * when first accessed. Samples flow in through MicrophoneData and out through GetSamplesForPlayer,
 * both using short arrays that the caller supplies. Other calls set volume, gain and mute, switch
 * audio method and read echo-canceller trace frames. TCodec holds an unchangeable description of
 * one codec.
 */
package GarleLin.Media;

import java.util.ArrayList;

public class Media {


    /**
     * All fields are set once in the constructor and only read after that.
     */
    public static class TCodec {

        private int codec;
        private int dataRate;
        private String description;
        private int frameTime;
        private int sampleRate;

        /**
         * The parameter order is codec, data rate, sample rate, frame time, description, which
         * differs from the field order, so callers must follow this list.
         */
        public TCodec(int aCodec, int aDataRate, int aSampleRate, int aFrameTime, String aDescription) {

            this.codec = aCodec;
            this.dataRate = aDataRate;
            this.sampleRate = aSampleRate;
            this.frameTime = aFrameTime;
            this.description = aDescription;
        }

        public int getCodec() {
            return codec;
        }

        public int getDataRate() {
            return dataRate;
        }

        public String getDescription() {
            return description;
        }

        public int getFrameTime() {
            return frameTime;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }

    private static Media instance;

    private Media() {
    }

    public static Media getInstance() {
        if (instance == null) {
            instance = new Media();

            // Init runs only when the instance is first made, and its int result is not checked
            // here.
            instance.Init();
        }
        return instance;
    }

    public native int GetEchoCancellerSamplesPerFrame();

    public native boolean GetEchoCancellerTraceFrame(short[] aCaptured, short[] aPlayed);

    public native void GetSamplesForPlayer(int aSamplesPerCall, short[] aPlaySamples);

    public native ArrayList GetSupportedCodecs();

    public native int Init();

    public native void JavaAudioStopped(boolean aInvokedByApplication, String aRestartArgs);

    public native int MicrophoneData(short[] aMicrophoneSamples, int aSamplesPerCall);

    public native void MuteMicrophone(boolean aMuted);

    public native void SetEchoCancellerTraceMaxBufferSize(int aSizeInByte);

    public native void SetMicrophoneGainPercentage(int aPercent);

    public native void SetSpeakerVolumePercentage(int aPercent);

    public native void SpeakerBufferPlayedEmptyDetected();

    public native void SwitchAudioMethod();

}
