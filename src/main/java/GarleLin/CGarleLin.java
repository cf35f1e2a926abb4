package GarleLin;

import GarleLin.CallControl.ICallControl;
import GarleLin.Charge.ICharge;
import GarleLin.Chat.IChat;
import GarleLin.Chat.IStorage;
import GarleLin.ConfigurationStorage.IConfigurationStorage;
import GarleLin.Connections.IConnections;
import GarleLin.LocalAccess.ILocalAccess;
import GarleLin.Media.IMedia;
import GarleLin.Notibox.INotiboxMessage;
import GarleLin.P2P.IP2P;
import GarleLin.Phone2PhoneControl.IPhone2PhoneControl;
import GarleLin.Sms.ISms;
import GarleLin.Test.ITest;
import GarleLin.UserAccount.IUserAccount;
import GarleLin.UserAlert.IUserAlert;

/**
 * Entry of the native VoIP codebase. Loading this class loads the native library; Init hands the
 * codebase the platform's handlers and Exit takes them back.
 */
public class CGarleLin
  {
  static
    {
    // The static block runs on the class's first use, even getInstance, so the native library is
    // always loaded before any native method here can be called; a missing library fails there
    // with UnsatisfiedLinkError.
    System.loadLibrary("garlelin");
    }

  /**
   * Singleton instance.
   */
  private static CGarleLin instance = null;

  /**
   * Private, so getInstance holds the only instance.
   */
  private CGarleLin()
    {
    }

  /**
   * @return Singleton instance of CGarleLin.
   */
  public static synchronized CGarleLin getInstance()
    {
    // getInstance is synchronized, so threads that race on the first call still share one
    // instance.
    if (null == instance)
      {
      instance = new CGarleLin();
      }
    return instance;
    }

  /**
   * Start the codebase with a handler for each of its interfaces.
   *
   * @return 0 on success; otherwise a result code from the library.
   */
  public native int Init(ICallControl callControl, IConnections connections, IUserAlert userAlert,
                         IConfigurationStorage configStorage, IMedia media, IUserAccount userAccount,
                         IP2P p2p, IChat chat, IStorage chatStorage, ICharge charge,
                         IPhone2PhoneControl p2pControl, ISms sms, ILocalAccess localAccess, ITest test,
                         INotiboxMessage notiboxMessage);

  /**
   * Stop the codebase and release the handlers given to Init.
   */
  public native void Exit();
  }
