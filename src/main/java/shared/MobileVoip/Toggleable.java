/*
 * Exposes whether an implementing object is currently enabled.
 */
package shared.MobileVoip;

public interface Toggleable
{
  public boolean isEnabled();
}
