/*
 * Callbacks to start microphone and speaker at a given sample rate and frame size, to stop them,
 * and to report audio method switches and playout quality.
 */
package GarleLin.Media;

public interface IMedia {


    void IMediaAudioMethodSwitched(int audioMethod);

    void IMediaStartMicrophoneAndSpeaker(int sampleRateHz, int samplesPerFrame, boolean useSecondarySoundDevice);

    void IMediaStopMicrophoneAndSpeaker();

    void IMediaStreamPlayoutQuality(int quality);

}
