/*
 * Saves two flags in BitFlags and pushes status changes to a StateStore. applyEnabled saves its
 * flag and sets the enabled status with a message only when the flag is true. applyDisabled first
 * sets the disabled status, then saves its flag, and adds a message only when the flag is false.
 * Both methods return their argument unchanged.
 */
package app.detect;

public abstract class AbstractStateSwitch implements ProtectionModule {

    public static final String ENABLED_KEY = StringDecoder.decode("CA472A8BF4D31879ABE4E621");
    public static final String DISABLED_KEY = StringDecoder.xorWithKey(StringDecoder.hexToBytes("CA472A8BF4D31879ABF4EB34DCD1D458"));
    public final BitFlags settings;
    public final StateStore logger;

    public AbstractStateSwitch(BitFlags settings, StateStore logger) {
        this.settings = settings;
        this.logger = logger;
    }

    public boolean applyEnabled(boolean enabled) {
        saveEnabled(enabled);
        if (enabled) {
            AppSource.IntegerConfig state = logger.getState();
            Integer errorStatus = state.getEnabledStatus();
            String message = StringDecoder.decode("CA472A8BF4D31879ABF4EB34DCD1D458");
            logger.setStateWithMessage(errorStatus, message);
        }
        return enabled;
    }

    /**
     * Unlike applyEnabled, this sets the plain status before saving and regardless of the
     * argument, and its message branch runs for false rather than true.
     */
    public boolean applyDisabled(boolean disabled) {
        AppSource.IntegerConfig state = logger.getState();
        logger.setState(state.getDisabledStatus());

        saveDisabled(disabled);
        if (!disabled) {
            AppSource.IntegerConfig currentState = logger.getState();
            Integer errorStatus = currentState.getDisabledStatus();
            String message = StringDecoder.decode("CA472A8BF4D31879ABE4E621");
            logger.setStateWithMessage(errorStatus, message);
        }
        return disabled;
    }

    /**
     * Both savers are final, so subclasses cannot change which flag bit each one writes.
     */
    public final void saveEnabled(boolean enabled) {
        settings.writeFlag(Flags.Flag.ENABLED, enabled);
    }

    public final void saveDisabled(boolean disabled) {
        settings.writeFlag(Flags.Flag.DISABLED, disabled);
    }
}
