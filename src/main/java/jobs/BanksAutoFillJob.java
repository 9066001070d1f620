package jobs;

/**
 * Loads the money-transfer bank list for auto-fill and posts a BanksAutoFillEvent.
 */
public class BanksAutoFillJob extends InitialSetupRequest {

    public BanksAutoFillJob() {
        super(0, "", true, false);
    }
}
