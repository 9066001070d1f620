package app.detect;

/**
 * Callback with one integer.
 */
public interface IntCallback {
  void onResult(int result);
}
