/*
 * Declares a wake-up handler that adds nothing to the IWakeUp interface it extends.
 */
package app.callcontrol;

import GarleLin.WakeUp.IWakeUp;

public interface WakeUpHandler extends IWakeUp {

}
