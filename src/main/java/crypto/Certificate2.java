package crypto;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Stands in for the JustPay identity SDK's certificate holder (pki/crypto Certificate2): a private
 * key, its certificate and the KeyStore alias (the JustPay code) it is kept under.
 */
public class Certificate2 {
    private PrivateKey privateKey;
    private X509Certificate certificate;
    private String alias;

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getJustPayCode() {
        return alias;
    }
}
