package GarleLin.CallControl;

import GarleLin.Media.Media;

/**
 * Java implementation of CallControl functionality.
 * Can be used to start / end calls, send DTMF and enforce / reset the used codec.
 */
@SuppressWarnings("SameReturnValue")
public class CallControl
  {
  /**
   * Singleton instance, stored for use in native exports.
   */
  private static CallControl instance = null;

  /**
   * Private constructor with initialisation of native codes.
   */
  private CallControl()
    {
    /*
     * Initialize codecs
     */
    this.Codec_G726          = 4;
    // These values are numeric codec identifiers passed to the native code; they must match what
    // the native layer expects.
    this.Codec_iLBC          = 7;
    this.Codec_Silk_8khz     = 9;
    this.Codec_Silk_12khz    = 10;
    this.Codec_Silk_16khz    = 11;
    this.Codec_AMR_OA_12K2   = 12;
    this.Codec_AMR_OA_10K2   = 13;
    this.Codec_AMR_OA_7K95   = 14;
    this.Codec_AMR_OA_7K4    = 15;
    this.Codec_AMR_OA_6K7    = 16;
    this.Codec_AMR_OA_5K9    = 17;
    this.Codec_AMR_OA_5K15   = 18;
    this.Codec_AMR_OA_4K75   = 19;
    this.Codec_OPUS          = 30;
    this.Codec_AMR_NB_OA     = 31;
    this.Codec_AMR_WB_OA     = 33;
    this.Codec_SILK          = 35;
    }

  /**
   * Fetch singleton instance of CallControl.
   *
   * @return CallControl singleton instance.
   */
  public static CallControl getInstance()
    {
    // Lazily created without synchronization, so a concurrent first call could build two
    // instances.
    if (null == instance)
      {
      instance = new CallControl();
      }
    return instance;
    }

  /**
   * Start a call to a dialed number.
   *
   * @param codecs   List of codecs with which the call can connect.
   * @param dialedNr Dialed number.
   * @return Session Id of the new call.
   */
  public int StartCall(final int[] codecs, final String dialedNr)
    {
    // Minus one is passed for the enforced codec and for all three codec parameters.
    return this.StartCall(codecs, dialedNr, -1, -1, -1, -1);
    }

  /**
   * VoipCoreCodebase call to confirm stop of media device.
   *
   * @param mediaDevice   Identifier of the media device.
   * @param err           Error code of the media stop.
   */
  public native void AudioDeviceStopped(int mediaDevice, String err);

  /**
   * Stop a call in progress.
   *
   * @param sessionId Session id of the call, set at start of that call.
   * @return 0 on success; otherwise a result code from the library.
   */
  public native int EndCall(int sessionId);

  /**
   * Fetch the current enforced codec.
   *
   * @return Current enforced codec.
   */
  public native Media.TCodec GetEnforcedCodec();

  /**
   * Check if a VoIP call can be started.
   *
   * @return true if allowed; otherwise false.
   */
  public native boolean IsVoipCallAllowed();

  /**
   * Remove any enforced codec selection.
   */
  public native void ResetEnforcedCodec();

  /**
   * Send a DTMF sequence on an active call.
   *
   * @param sessionId Session id of the call, set at start of that call.
   * @param dial      Sequence of DTMF characters to be sent.
   * @return 0 on success; otherwise a result code from the library.
   */
  public native int SendDtmf(int sessionId, String dial);

  /**
   * Override codec selection by enforcing one specific codec.
   * Only works on a next call, not on an ongoing call.
   *
   * @param codec Codec to enforce.
   */
  public native void SetEnforcedCodec(Media.TCodec codec);

  /**
   * VoipCoreCodebase call to start a call.
   *
   * @param codecs   List of codecs with which the call can connect.
   * @param dialedNr Dialed Number.
   * @param enforcedCodec Enforced codec.
   * @param param1   Codec parameter 1.
   * @param param2   Codec parameter 2.
   * @param param3   Codec parameter 3.
   * @return Session id of the new call.
   */
  public native int StartCall(int[] codecs, String dialedNr, int enforcedCodec, int param1, int param2, int param3);

  /**
   * Java exports of VoipCoreCodebase predefined codecs.
   */
  public final int Codec_G726;
  public final int Codec_iLBC;
  public final int Codec_Silk_8khz;
  public final int Codec_Silk_12khz;
  public final int Codec_Silk_16khz;
  public final int Codec_AMR_OA_12K2;
  public final int Codec_AMR_OA_10K2;
  public final int Codec_AMR_OA_7K95;
  public final int Codec_AMR_OA_7K4;
  public final int Codec_AMR_OA_6K7;
  public final int Codec_AMR_OA_5K9;
  public final int Codec_AMR_OA_5K15;
  public final int Codec_AMR_OA_4K75;
  public final int Codec_OPUS;
  public final int Codec_AMR_NB_OA;
  public final int Codec_AMR_WB_OA;
  public final int Codec_SILK;
  }
