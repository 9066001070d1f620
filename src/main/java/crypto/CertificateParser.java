package crypto;

import org.json.JSONObject;

/**
 * Stands in for the JustPay identity SDK's sign-response parser (pki/crypto CertificateParser):
 * the signed certificate (PEM) and the request id from a sign response's data.
 */
public class CertificateParser {
    private static CertificateParser instance;
    private String certificateData;
    private String requestId;

    public static CertificateParser getInstance() {
        if (instance == null) {
            instance = new CertificateParser();
        }
        return instance;
    }

    public CertificateParser parse(JSONObject data) throws Exception {
        CertificateParser parsed = new CertificateParser();
        parsed.certificateData = data.getString("certificate");
        parsed.requestId = data.getString("request_id");
        return parsed;
    }

    public String getCertificateData() {
        return certificateData;
    }

    public String getRequestId() {
        return requestId;
    }
}
