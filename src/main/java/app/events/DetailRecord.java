/*
 * Bundles a code, a status, a JSON payload and a PaymentDetails with five display strings that
 * start empty and are filled through setters. The JSONObject field is transient. For that reason
 * writeObject writes the payload as JSON text after the default fields, and readObject parses it
 * back. The two methods must read and write in the same order.
 */
package app.events;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.PaymentDetails;

public class DetailRecord implements Serializable {
    /**
     * These five text fields start as empty strings rather than null, so their getters return an
     * empty string until a setter runs.
     */
    private String title="";
    private String subtitle="";
    private String summary="";
    private String note="";
    private String footer="";
    private String code;
    private PaymentDetails photo;
    private transient JSONObject payload;
    private String status;

    public DetailRecord(String code, String status, JSONObject payload, PaymentDetails photo) {
        this.code = code;
        this.photo = photo;
        this.payload=payload;
        this.status=status;
    }

    /**
     * Leaves status null; use the four-argument constructor when a status is known.
     */
    public DetailRecord(String code, JSONObject payload, PaymentDetails photo) {
        this.code = code;
        this.photo = photo;
        this.payload=payload;
    }

    public PaymentDetails getPhoto() {
        return photo;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public String getStatus() {
        return status;
    }

    public String getNote() {
        return note;
    }

    public String getFooter() {
        return footer;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getCode() {
        return code;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }



    public void setSummary(String summary) {
        this.summary = summary;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // A null payload is written as a null reference, so readObject restores null instead of
        // trying to parse it.
        out.writeObject(payload == null ? null : payload.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Reads the string written after the default fields; the cast relies on writeObject having
        // written a String or null here.
        String json = (String) in.readObject();
        try {
            payload = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            // Wraps a parse failure so that deserialization reports an invalid stream instead of a
            // JSON error.
            throw new InvalidObjectException(e.getMessage());
        }
    }
}
