package crypto;

import org.json.JSONObject;

/**
 * Stands in for the JustPay identity SDK's identity parser (pki/crypto IdentityParser): the
 * subject and challenge password an enrolment request is made with.
 */
public class IdentityParser {
    private static IdentityParser instance;
    private String subject;
    private String challengePassword;

    public static IdentityParser getInstance() {
        if (instance == null) {
            instance = new IdentityParser();
        }
        return instance;
    }

    public IdentityParser parse(JSONObject data) throws Exception {
        IdentityParser parsed = new IdentityParser();
        parsed.subject = data.getString("subject");
        parsed.challengePassword = data.optString("challenge_password", "");
        return parsed;
    }

    public String getSubject() {
        return subject;
    }

    public String getChallengePassword() {
        return challengePassword;
    }
}
