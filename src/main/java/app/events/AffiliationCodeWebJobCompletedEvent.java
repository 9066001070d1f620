package app.events;

/**
 * Result of FetchProfileJob2: the user's affiliation code.
 */
public class AffiliationCodeWebJobCompletedEvent {
    String status;
    String mobile;
    String affiliationCode;

    public AffiliationCodeWebJobCompletedEvent(String status, String mobile, CharSequence affiliationCode) {
        this.status = status;
        this.mobile = mobile;
        this.affiliationCode = affiliationCode == null ? null : affiliationCode.toString();
    }

    public String getStatus() {
        return status;
    }

    public String getAffiliationCode() {
        return affiliationCode;
    }
}
