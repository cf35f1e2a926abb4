package GarleLin.Charge;

/**
 * Java implementation for charge functionality.
 * Chargeboxing is used to charge customer for specific, configured actions
 * like making a VoIP call or sending a SMS.
 */
public class Charge
  {
  /**
   * Singleton instance, stored for use in native exports.
   */
  private static Charge instance = new Charge();

  /**
   * Private constructor.
   */
  private Charge()
    {
    }

  /**
   * Fetch singleton instance of Chargeboxing.
   *
   * @return Chargeboxing singleton instance.
   */
  public static Charge getInstance()
    {
    // Created eagerly during class initialisation, so the same instance is always returned.
    return instance;
    }

  /**
   * Initiate a charge request
   * @param items            Different chargeable events (chargeboxing)
   * @param sClientReference Client reference.
   * @return Request Id on success; otherwise a result code from the library.
   */
  public native int ChargeRequest(int[] items, String sClientReference);

  /**
   * Cancel an ongoing charge request.
   * @param requestId Request id to cancel, received at request start.
   * @return 0 on success; otherwise a result code from the library.
   */
  public native int CancelRequest(int requestId);
  }
