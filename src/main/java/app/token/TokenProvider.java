package app.token;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.tasks.Task;

/** An interface to get a token. */
@KeepForSdk
public interface TokenProvider {
  /**
   * Listener to be registered to a TokenProvider instance.
   */
  @KeepForSdk
  public interface TokenListener {}

  /** Requests a token. */
  @KeepForSdk
  Task<String> requestToken();

  /** Gets the token. */
  @KeepForSdk
  String getToken();

  /** Adds a listener. */
  @KeepForSdk
  void addListener(TokenListener p0);
}
