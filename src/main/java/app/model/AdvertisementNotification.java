/*
 * Serializable holder for one text value set in the constructor.
 */
package app.model;

import java.io.Serializable;

public class AdvertisementNotification implements Serializable {

    private String text;

    public AdvertisementNotification(String text) {
        this.text = text;
    }
}
