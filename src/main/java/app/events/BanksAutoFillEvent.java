package app.events;

import java.util.ArrayList;
import app.model.Bank;

/**
 * Banks for the auto-fill list
 */
public class BanksAutoFillEvent {
    ArrayList<Bank> banks;

    public BanksAutoFillEvent(ArrayList<Bank> banks) {
        this.banks = banks;
    }

    public ArrayList<Bank> getBanks() {
        return banks;
    }
}
