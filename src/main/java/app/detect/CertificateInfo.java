/*
 * Turns an X509Certificate into a JSON object holding its issuer and subject names, alternative
 * names, unique ids and serial number, and stores that object in a given JSON object under this
 * instance's name. Alternative names become arrays of strings and unique ids become one character
 * per bit. A null certificate writes nothing.
 */
package app.detect;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the fields of an X.509 certificate into a JSON object under a fixed name.
 */
public class CertificateInfo implements JsonWritable {
    public static final String issuerName = StringDecoder.decode("");
    public static final String issuerAltNames = StringDecoder.decode("");
    public static final String issuerUniqueId = StringDecoder.decode("");
    public static final String serialNumber = StringDecoder.decode("");
    public static final String subjectName = StringDecoder.decode("");
    public static final String subjectAltNames = StringDecoder.decode("");
    public static final String subjectUniqueId = StringDecoder.decode("");

    public final X509Certificate certificate;
    public final String name;

    public CertificateInfo(String name, X509Certificate c) {
        this.name = name;
        certificate = c;
    }

    @Override
    public void writeJson(JSONObject json) throws JSONException {
        // With a null certificate no key is added at all, so readers must treat this name as
        // optional.
        if (certificate != null) {
            JSONObject cert = new JSONObject();

            cert.put(issuerName, certificate.getIssuerDN().getName());
            cert.put(issuerAltNames, getIssuerAltNames(certificate));
            cert.put(issuerUniqueId, this.bitsToString(certificate.getIssuerUniqueID()));
            cert.put(serialNumber, certificate.getSerialNumber());
            cert.put(subjectName, certificate.getSubjectDN().getName());
            cert.put(subjectAltNames, getSubjectAltNames(certificate));
            cert.put(subjectUniqueId, this.bitsToString(certificate.getSubjectUniqueID()));
            json.put(name, cert);
        }
    }

    /**
     * Returns null when the certificate has no such unique id; otherwise one decoded character per
     * bit, in bit order.
     */
    public final String bitsToString(boolean[] bits) {
        if (bits == null) return null;

        StringBuilder builder = new StringBuilder();

        for (boolean bit : bits) builder.append(StringDecoder.decode(bit ? "" : ""));

        return builder.toString();
    }

    /**
     * Any failure reading the extension yields an empty array instead of aborting writeJson.
     */
    public final JSONArray getIssuerAltNames(X509Certificate c) {
        try {
            return toJsonArray(c.getIssuerAlternativeNames());
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Each entry pairs a name type with its value and is written with List.toString, so type 2
     * with value v becomes the string [2, v]; a null collection, as for an absent extension, gives
     * an empty array.
     */
    public final JSONArray toJsonArray(Collection<List<?>> collection) {
        JSONArray array = new JSONArray();
        if (collection == null) return array;

        for (List<?> list : collection) array.put(list.toString());
        return array;
    }

    public final JSONArray getSubjectAltNames(X509Certificate c) {
        try {
            return toJsonArray(c.getSubjectAlternativeNames());
        } catch (Exception e) {
            return new JSONArray();
        }
    }
}
