package GarleLin.Test;

/**
 * Java implementation of the diagnostic test: it runs in the VoIP codebase and reports through the
 * ITest handed to CGarleLin.Init.
 */
public class Test
  {
  /**
   * Singleton instance.
   */
  private static Test instance = null;

  /**
   * Private, so getInstance is the only way to an instance.
   */
  private Test()
    {
    }

  /**
   * @return Singleton instance of Test.
   */
  public static Test getInstance()
    {
    // Test keeps no fields of its own, so every instance reaches the same native test calls;
    // getInstance only saves making new objects.
    if (null == instance)
      {
      instance = new Test();
      }
    return instance;
    }

  /**
   * Start a diagnostic test on a target.
   *
   * @param testIdOut One-element array that receives the id of the new test.
   * @param target    Host to test against.
   * @return 0 on success; otherwise a result code from the library.
   */
  public native int Start(int[] testIdOut, String target);

  /**
   * Cancel a running test.
   *
   * @param testId Id of the test, set at its start.
   * @return 0 on success; otherwise a result code from the library.
   */
  public native int Cancel(int testId);
  }
