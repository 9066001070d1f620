package app.detect;

/**
 * Keeps the state of the modules by integer id.
 */
public interface StateStore {
   void setState(Integer state);
   AppSource.IntegerConfig getState();
   void setStateWithMessage(Integer state, String message);
}
