package crypto;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import app.identity.Config;

import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Stands in for the JustPay identity SDK's certificate codec (pki/crypto CertificateCodec): PEM
 * certificates in and out, and RSA key pairs with their PKCS#10 requests (BouncyCastle).
 */
public class CertificateCodec {
    private static CertificateCodec instance;

    public static CertificateCodec getInstance() {
        if (instance == null) {
            instance = new CertificateCodec();
        }
        return instance;
    }

    public String encodeCertificate(X509Certificate certificate) {
        return toPem(certificate);
    }

    public X509Certificate parseCertificate(String pem) throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Null when the data is no certificate or does not carry the public half of the given key.
     */
    public X509Certificate decodeCertificate(String pem, Certificate2 key) {
        try {
            X509Certificate certificate = parseCertificate(pem);
            RSAPublicKey publicKey = (RSAPublicKey) certificate.getPublicKey();
            if (publicKey.getModulus().equals(((RSAPrivateKey) key.getPrivateKey()).getModulus())) {
                return certificate;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public CsrHolder createEnrollmentRequest(IdentityParser identity) throws Exception {
        return createRequest(new X500Name(identity.getSubject()), identity.getChallengePassword(), Config.SELECTED_JP_CODE);
    }

    public CsrHolder createRenewalRequest(Certificate2 certificate2) throws Exception {
        X500Name subject = X500Name.getInstance(certificate2.getCertificate().getSubjectX500Principal().getEncoded());
        return createRequest(subject, "", certificate2.getAlias());
    }

    private CsrHolder createRequest(X500Name subject, String challengePassword, String alias) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();

        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic());
        if (challengePassword != null && challengePassword.length() > 0) {
            builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, new DERPrintableString(challengePassword));
        }
        PKCS10CertificationRequest request = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));

        Certificate2 key = new Certificate2();
        key.setPrivateKey(keyPair.getPrivate());
        key.setAlias(alias);
        return new CsrHolder(toPem(request), key);
    }

    private String toPem(Object object) {
        StringWriter out = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(out)) {
            writer.writeObject(object);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return out.toString();
    }
}
