/*
 * Forwards lifecycle events of an observed owner to the application object, calling started on
 * ON_START and stopped on ON_STOP. Each call is skipped when a logger is present and does not
 * approve it. Any other event, and any call flagged onAny, does nothing.
 */
package shared.MobileVoip;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MobileApplication_LifecycleAdapter implements GeneratedAdapter {
  final MobileApplication target;

  MobileApplication_LifecycleAdapter(MobileApplication target) {
    this.target = target;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      return;
    }
    if (event == Lifecycle.Event.ON_START) {
      if (!hasLogger || logger.approveCall("started", 1)) {
        target.started();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("stopped", 1)) {
        target.stopped();
      }
      return;
    }
  }
}
