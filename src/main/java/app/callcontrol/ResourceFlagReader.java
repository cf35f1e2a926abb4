/*
 * Answers permission flag queries from string resources: a flag is enabled only when its resource
 * reads "true", ignoring case.
 */
package app.callcontrol;

import android.content.Context;

public class ResourceFlagReader implements Permissions
{
  private Context context;
  public ResourceFlagReader(Context context){
    this.context = context;
  }

  public boolean isFlagEnabled(Permission permission) {
    String result = this.context.getResources().getString(permission.getStringResId());
    return result.compareToIgnoreCase("true") == 0;
  }
}
