/*
 * Reads the key store security level from a HardwareDescriptor and turns it into one vulnerability
 * flag through ToggleModule.applyState.
 */
package app.detect;

import android.content.Context;

/**
 * Sets its flag from the key store state reported by {@link HardwareDescriptor}.
 */
public class StateModule extends ToggleModule {
    public final HardwareDescriptor stateSource;

    public StateModule(Context context, BitFlags f, StateStore s) {
        super(f, s);
        stateSource = new HardwareDescriptor(context);
    }

    @Override
    public void run2(Context context) {
        evaluate();
    }

    public void evaluate() {
        boolean isVulnerable;
        HardwareDescriptor.StoreStateCode state = stateSource.getStoreState();

        // NOT_SECURED and SECURED_BY_SOFTWARE set the flag; hardware, StrongBox and any other
        // state clear it, since the default branch's results are discarded and it falls through to
        // false.
        switch (state) {
            case NOT_SECURED:
            case SECURED_BY_SOFTWARE:
                isVulnerable = true;
                break;

            default:
                StringDecoder.decode("");
                StringDecoder.decode("");
                state.toString();
                // falls through: any other state counts as not vulnerable
            case SECURED_BY_HARDWARE:
            case SECURED_BY_STRONGBOX:
                isVulnerable = false;
                break;
        }
        // A false value also makes applyState set a state message under the toggle module id.
        super.applyState(isVulnerable);
    }
}
