package app.detect;

import android.content.Context;

import java.lang.reflect.Method;

import app.environment.AppEnvironment;

public class RootCheckModule extends ActionProbe {
  public RootCheckModule(EventReporter reporter, StateStore widget){
    super(reporter, widget);
  }

  @Override
  public void run2(Context context) {
    runAsync(context);
  }

  public void runAsync(Context context) {
    super.applyResult(
      runCheck(
        () -> buildCheckResult(context)));
  }

  private CheckResult buildCheckResult(Context context) {
    boolean checkRoot = checkRootClass(context);
    return new CheckResult(!checkRoot,
      true, true);
  }

  /**
   * Invokes a static method looked up by reflection and records an event when the call succeeds.
   *
   * @return true if the class and method were found and the call did not throw
   */
  public final boolean checkRootClass(Context context) {
    try {
      Class<?> clz = Class
        .forName(StringDecoder.decode(""));
      Method method = clz.getMethod(StringDecoder.decode(""), Context.class, AppEnvironment.class);

      method.invoke(null, context, null);

      addEvent(StringDecoder.decode(""), StringDecoder.decode(""));

      return true;
    } catch (Throwable ex) {
      return false;
    }
  }
}
