/*
 * Holds message text; ToString returns it unchanged, and the no-argument constructor starts it as
 * an empty string.
 */
package GarleLin.Chat;

/**
 * Data content for a message
 */
public class MessageData
  {

  public String sMessage;

  public void Set(String sMessage)
    {
    this.sMessage = sMessage;
    }

  public String ToString()
    {
    return sMessage;
    }

  public MessageData()
    {
    this.Set("");
    }

  public MessageData(String sMessage)
    {
    this.Set(sMessage);
    }
  }
