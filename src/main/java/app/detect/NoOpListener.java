/*
 * Integer callback that ignores every result it receives.
 */
package app.detect;

public class NoOpListener implements IntCallback {

  @Override
  public void onResult(int result) {}
}
