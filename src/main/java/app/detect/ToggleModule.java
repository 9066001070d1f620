package app.detect;

/**
 * Base module that writes its result into a flag and reports a negative result to the state store.
 */
public abstract class ToggleModule implements ProtectionModule {
    public static final String NAME = StringDecoder.decode("");
    public final BitFlags flags;
    public final StateStore state;

    public ToggleModule(BitFlags f, StateStore s) {
        this.flags = f;
        this.state = s;
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    public void applyState(boolean b) {
        state.setState(state.getState().getToggleModuleId());
        applyFlag(b);
        if (!b) state.setStateWithMessage(state.getState().getToggleModuleId(), NAME);
    }

    public final void applyFlag(boolean b) {
        flags.writeFlag(FlagLayout.Flag.TOGGLE_MODULE, b);
    }
}
