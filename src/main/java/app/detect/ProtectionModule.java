package app.detect;

import android.content.Context;

/**
 * A detection module that runs with a context.
 */
public interface ProtectionModule {
  boolean isSupported();
  void run2(Context context);
}
