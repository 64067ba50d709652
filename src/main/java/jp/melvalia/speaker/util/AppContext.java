/*
 * Holds one process-wide Context in a static field; setApplicationContext must run before any
 * getApplicationContext call, which otherwise throws IllegalStateException.
 */
package jp.melvalia.speaker.util;

import android.content.Context;
import android.support.annotation.NonNull;

public final class AppContext {

  private AppContext() {
    INSTANCE = this;
  }

  public static AppContext INSTANCE = null;
  public static Context context;
  
  public static final Context getApplicationContext() {
    if (context == null) {
      throw new IllegalStateException("applicationContext");
    } else {
      return context;
    }
  }
  
  public static final void setApplicationContext(@NonNull Context ctx) {
    context = ctx;
  }
  
  static {
    // Runs once when the class loads and, through the private constructor, fills INSTANCE.
    new AppContext();
  }

}
