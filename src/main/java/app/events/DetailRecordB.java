/*
 * Pairs an ExchangeRate with a name, both passed to the constructor and read back through getters.
 */
package app.events;

import app.model.ExchangeRate;

public class DetailRecordB {
    ExchangeRate detail;
    String name;
    public DetailRecordB(ExchangeRate detail, String name) {
        this.detail = detail;
        this.name = name;
    }

    public ExchangeRate getDetail() {
        return detail;
    }

    public String getName() {
        return name;
    }
}
