/*
 * Collects settings key strings as public static final constants, so callers share one spelling of
 * each key instead of repeating literals. The class holds no state and no methods. Each field is a
 * compile-time constant, which the Java compiler copies into every class that references it, so
 * changing a value takes effect only in callers that are recompiled.
 */
package GarleLin.ConfigurationStorage;

/**
 * Holds only static constants; nothing here needs an instance.
 */
public class ConfigurationStorageKeys
{
  /**
   * The string value, not the Java identifier, is the key text. The two do not always match letter
   * for letter (compare KEY_MAX_AUDIO_METHOD_SWITHCES with "MAxAudioMethodSwitches"), so search by
   * the string value when tracing where a key is used.
   */
  public static final String KEY_USE_SPECIAL_SAMSUNG_AUDIO_MANGER_FIX  = "UseSpecialSamsungAudioMangerFix";
  public static final String KEY_MAX_AUDIO_METHOD_SWITHCES             = "MAxAudioMethodSwitches";
  public static final String KEY_ENABLE_PROXIMITY_SENSOR               = "EnableProximitySensor";
  public static final String KEY_INVERT_PROXIMITY_SENSOR_VALUES        = "InvertProximitySensorValues";
  public static final String KEY_ENABLE_SRTP                           = "EnableSRTP";
  public static final String KEY_BOOST_MICROPHONE_VOLUME               = "BoostMicrophoneVolume";
  public static final String KEY_BOOST_SPEAKER_VOLUME                  = "BoostSpeakerVolume";
  /**
   * The key text starts with a digit, which is allowed because only the identifier, not the
   * string, has Java naming rules.
   */
  public static final String KEY_16KHZ_MICROPHONE                      = "16kHzMicrophone";
  public static final String KEY_MICROPHONE_GAIN_PERCENTAGE            = "MicrophoneGainPercentage";
  /**
   * This key text is upper case with underscores, unlike the mixed-case text of the keys around
   * it; the exact string, case included, is what has to match.
   */
  public static final String KEY_LAST_AUDIO_METHOD                     = "LAST_AUDIO_METHOD";
  public static final String KEY_APP_STREAM_MUSIC_VOLUME               = "AppStreamMusicVolume";
  public static final String KEY_APP_STREAM_CALL_VOLUME                = "AppStreamCallVolume";
  public static final String KEY_FINGERPRINT_NUMBER_OF                 = "NumberOfFingerprints";
  public static final String KEY_FINGERPRINT_CONTACTS_PER              = "ContactsPerFingerprint";
  public static final String KEY_FINGERPRINT_ALLOW_OVERLAP             = "AllowOverlapWithOtherFingerprints";
  public static final String KEY_DYNAMIC_TEST_TIME_LIMIT               = "DynamicTestTimeLimit";
  public static final String KEY_ENABLE_MIC_RECORDING                  = "EnableMicRecording";
  public static final String KEY_DOMAINFRONTING_LOGGING                = "DomainFrontingLogging";
  public static final String KEY_SPEAKER_VOLUME_PERCENTAGE             = "SpeakerVolumePercentage";
  public static final String KEY_DOMAINFRONTING_ALLOW                  = "AllowDomainFronting";
  public static final String KEY_AUDIO_MANAGER_FOR_CALL                = "AudioManagerForCall";
  public static final String KEY_AUDIO_MANAGER_FOR_SPEAKER_PHONE       = "AudioManagerForSpeakerPhone";
  public static final String KEY_AUDIO_MANAGER_FOR_RINGING             = "AudioManagerForRinging";
  public static final String KEY_DEFAULT_MICROPHONE_GAIN_PERCENTAGE    = "DefaultMicrophoneGainPercentage";
  public static final String KEY_CALL_RESCUE_ENABLED                   = "CallRescueEnabled";
  public static final String KEY_ECHO_CANCELLER_MODE                   = "EchoCancellerMode";
  public static final String KEY_PREFERRED_AUDIO_METHOD                = "PreferredAudioMethod";
  public static final String KEY_FAVORITE_WXX_PRODUCTNR                = "FavoriteWxxProductNr";
  public static final String KEY_VERIFICATION_APP_ID                   = "VerificationAppIdentity";
  public static final String KEY_OVERRULE_VOLUME_CONTROL               = "OverruleVolumeControl";
  public static final String KEY_REQUEST_AUDIO_FOCUS                   = "RequestAudioFocus";
}
