package GarleLin;

/**
 * C implementation for mutex lock.
 * It is able to support Lock / Unlock functionality between threads.
 */
public class CLock
  {
  /**
   * Counts lock depth: incremented only after the native lock returns and decremented before the
   * native unlock, so it is meant to be touched only while the global mutex is held.
   */
  private int lockCount;

  /**
   * Lazily created without synchronization, so two threads calling getInstance at once for the
   * first time could each build an instance.
   */
  private static CLock instance = null;

  private CLock()
    {
    this.lockCount = 0;
    }

  /**
   * Return singleton instance of CLock.
   *
   * @return CLock singleton instance.
   */
  public static CLock getInstance()
    {
    if (null == instance)
      {
      instance = new CLock();
      }
    return instance;
    }

  /**
   * Lock the global mutex.
   * Note that both these concepts of locking and unlocking are used to make sure the native functions
   * (from e. g. JavaVoipCoreCodebase) are not called from more than one Java thread.
   * It has nothing to do with JNI API locking.
   * Therefore these functions should NOT be used to protect data accessed by a callback of the native code.
   * For that use Java synchronized methods.
   */
  public void myLock()
    {
    // The native lock is taken first so the counter update happens while the mutex is held.
    this.Lock();
    this.lockCount++;
    }

  /**
   * Unlock the global mutex.
   */
  public void myUnlock()
    {
    // The counter is decremented before the native unlock, while the mutex is still held.
    this.lockCount--;
    this.Unlock();
    }

  /**
   * Implementation of Java Lock call. Will use a global mutex.
   */
  private native void Lock();

  /**
   * Implementation of Java Unlock call. Will use a global mutex.
   */
  private native void Unlock();
  }
