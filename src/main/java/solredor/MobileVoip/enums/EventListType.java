/*
 * Event list kinds, each holding a public, mutable integer code.
 */
package solredor.MobileVoip.enums;

public enum EventListType
{
  Unknown(0),
  StateChanges (1),
  Events (2);

  public int m_iValue;

  private EventListType (int a_iValue)
  {
    this.m_iValue = a_iValue;
  }
}
