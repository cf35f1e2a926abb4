/*
 * Defines the callback contract for local-access number requests, keyed by request ID. A request
 * ends either with the number to dial or with an ELocalAccessResult and a tag string.
 * ELocalAccessResult stores a numeric code for each constant; getId returns the code and parse
 * maps it back.
 */
package GarleLin.LocalAccess;

public interface ILocalAccess {

  /**
   * Each constant keeps its numeric wire code; the codes are not contiguous, and 0x08 to 0x13,
   * 0x1E and 0x25 to 0x31 have gaps.
   */
  public enum ELocalAccessResult {
    DecodeError(0x01),
    UnsupportedMessageType(0x02),
    MissingMessageType(0x03),
    MissingIE(0x04),
    NoQueryServerAvailable(0x05),
    EncodeErrorToQs(0x06),
    DecodeErrorFromQs(0x07),
    LowBalance(0x14),
    NotFree(0x15),
    Blocked(0x16),
    InvalidNumber(0x17),
    ConditionRed(0x18),
    MaxFreeCallsReached(0x19),
    DestinationNotSupported(0x1A),
    LoginFailed(0x1B),
    MaxTariffReached(0x1C),
    QueryServerTimeout(0x1D),
    GeoCallServerNotAvailable(0x1F),
    NoGeoNumberForThisArea(0x20),
    GeoCallServerRespTimeout(0x21),
    GeoNumberNotRecognized(0x22),
    ServiceNotAllowdForThisLabel(0x23),
    AllGeoNumbersInUseForThisSource(0x24),
    Unspecified(0x32),
    Unknown(-1);

    /**
     * Unknown holds -1, which no case in parse matches, yet parse(-1) still yields Unknown through
     * the fallback return.
     */
    private final int code;

    private ELocalAccessResult(int code) {
      this.code = code;
    }

    public final int getId() {
      return this.code;
    }

    /**
     * Maps a numeric code back to its constant; any code that has no case returns Unknown.
     */
    public static ELocalAccessResult parse(int p_Code) {
      // Example: parse(0x1A) returns DestinationNotSupported, while parse(0x08) or parse(0x1E)
      // matches no case and falls through to Unknown; every constant survives a round trip through
      // getId and parse.
      switch (p_Code) {
        case 0x01:
          return DecodeError;
        case 0x02:
          return UnsupportedMessageType;
        case 0x03:
          return MissingMessageType;
        case 0x04:
          return MissingIE;
        case 0x05:
          return NoQueryServerAvailable;
        case 0x06:
          return EncodeErrorToQs;
        case 0x07:
          return DecodeErrorFromQs;
        case 0x14:
          return LowBalance;
        case 0x15:
          return NotFree;
        case 0x16:
          return Blocked;
        case 0x17:
          return InvalidNumber;
        case 0x18:
          return ConditionRed;
        case 0x19:
          return MaxFreeCallsReached;
        case 0x1A:
          return DestinationNotSupported;
        case 0x1B:
          return LoginFailed;
        case 0x1C:
          return MaxTariffReached;
        case 0x1D:
          return QueryServerTimeout;
        case 0x1F:
          return GeoCallServerNotAvailable;
        case 0x20:
          return NoGeoNumberForThisArea;
        case 0x21:
          return GeoCallServerRespTimeout;
        case 0x22:
          return GeoNumberNotRecognized;
        case 0x23:
          return ServiceNotAllowdForThisLabel;
        case 0x24:
          return AllGeoNumbersInUseForThisSource;
        case 0x32:
          return Unspecified;
      }
      return Unknown;
    }

  }

  /**
   * Error outcome for requestID, with the result constant and a tag string.
   */
  public void ILocalAccessResultError(int requestID, ELocalAccessResult iLocalAccessResult, String tagValue);

  /**
   * Success outcome for requestID, with the number to dial.
   */
  public void ILocalAccessResultOk(int requestID, String dialtoNumber);

}
