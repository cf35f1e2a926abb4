package GarleLin;

/**
 * VoipCoreCodebase version of Exception with result code.
 * Also contains helper functions to fetch result code.
 */
public class VCCBException extends Exception
  {
  private int resultCode;

  /**
   * Fetch result code.
   *
   * @return Result code.
   */
  public int GetResultCode()
    {
    return this.resultCode;
    }

  /**
   * Create a new exception with a result code and generic description message.
   *
   * @param resultCode VoipCoreCodebase result code.
   */
  public VCCBException(int resultCode)
    {
    // The message only embeds the numeric result code, for example "Error 5 occurred".
    super(String.format(java.util.Locale.US, "Error %s occurred", resultCode));

    this.resultCode = resultCode;
    }

  /**
   * Create a new exception with a result code and a specific description message.
   *
   * @param resultCode     VoipCoreCodebase result code.
   * @param descriptionMsg Exception message.
   */
  public VCCBException(int resultCode, String descriptionMsg)
    {
    super(descriptionMsg);

    this.resultCode = resultCode;
    }
  }
