/*
 * Wraps AndroidKeyStore for identity entries kept by alias, converting between a keystore entry
 * and a Certificate2 that holds a private key, a certificate and an alias, and builds CMS
 * signatures with those identities. Each method loads its own keystore handle, so no keystore
 * state is held between calls. Errors are logged and turned into a default result: "", null,
 * false, or no change.
 */
package app.identity;

import android.util.Log;

import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import crypto.Certificate2;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;

import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;

public class IdentityStore {
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    private static IdentityStore instance;

    public static IdentityStore getInstance() {
        if (instance == null) {
            instance = new IdentityStore();
        }
        return instance;
    }

    /**
     * Builds a CMS SignedData over the message bytes in the platform default charset, signed with
     * SHA512withRSA using the identity's private key, with the signer certificate included. It
     * returns the DER encoding in Base64, or "" if any step throws, for example when the private
     * key is null.
     */
    public static String sign(String message, Certificate2 certificate) {
        String signedMessage = "";
        try{
            Signature signal = Signature.getInstance("SHA512withRSA");
            signal.initSign(certificate.getPrivateKey());
            signal.update(message.getBytes());

            X509Certificate signer = certificate.getCertificate();

            List<X509Certificate> certList = new ArrayList<>();
            CMSProcessableByteArray msg = new CMSProcessableByteArray(message.getBytes());

            certList.add(signer);

            org.bouncycastle.cert.jcajce.JcaCertStore certs = new org.bouncycastle.cert.jcajce.JcaCertStore(certList);

            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

            org.bouncycastle.operator.jcajce.JcaContentSignerBuilder digestSigner = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA512WithRSA");
            org.bouncycastle.operator.ContentSigner contentSigner = digestSigner.build(certificate.getPrivateKey());

            org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder helper = new org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder();
            JcaSignerInfoGeneratorBuilder digestProvider = new JcaSignerInfoGeneratorBuilder(helper.build());
            generator.addSignerInfoGenerator(digestProvider.build(contentSigner, signer));

            generator.addCertificates(certs);

            // Passing true keeps the message inside the signed structure, so a verifier needs only
            // the returned string.
            CMSSignedData sigData = generator.generate(msg, true);
            signedMessage = new String(org.bouncycastle.util.encoders.Base64.encode(sigData.getEncoded()));
        } catch(Exception er){

            Log.e("Signing Error", er.getLocalizedMessage());
        }
        return signedMessage;
    }

    /**
     * Joins all aliases with single spaces, for example "a b" for aliases a and b; returns "" for
     * an empty keystore or an error. An alias that itself contains a space cannot be told apart in
     * the result.
     */
    public String getAllIdentityAliases(){
        String aliases = "";

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Enumeration<String> enumeration = keyStore.aliases();

            while (enumeration.hasMoreElements()) {
                String alias = enumeration.nextElement();

                aliases += " " + alias;
            }
        } catch (Exception ex){
            Log.e("Error", "Error getting all identities");
            ex.printStackTrace();
        }
        return aliases.trim();
    }

    /**
     * Returns null when the alias is absent or any step throws; a non-key entry such as a
     * certificate-only entry fails the PrivateKeyEntry cast, which is caught, so it also gives
     * null.
     */
    public Certificate2 getIdentity(String userIdentity){
        Certificate2 certificate = null;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (keyStore.containsAlias(userIdentity)) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(userIdentity, null);

                // Obtain certificate with the given alias
                X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(userIdentity);

                certificate = new Certificate2();
                certificate.setPrivateKey(privateKeyEntry.getPrivateKey());
                certificate.setCertificate(x509Certificate);
                certificate.setAlias(userIdentity);
            }
        } catch (Exception ex) {
            Log.e("Error", "Error retrieving identity attributes");
            ex.printStackTrace();
        }

        return certificate;
    }

    /**
     * A load error also gives false, so failure and absence look the same to the caller.
     */
    public boolean identityExists(String userIdentity){
        boolean exists = false;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");

            keyStore.load(null);

            exists = keyStore.containsAlias(userIdentity);
        } catch (Exception ex) {
            Log.e("Error", "Error checking identity exist");
            ex.printStackTrace();
        }

        return exists;
    }

    /**
     * An unknown alias is left as a no-op, and errors are only logged.
     */
    public void removeIdentity(String userIdentity){
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (keyStore.containsAlias(userIdentity)) {
                keyStore.deleteEntry(userIdentity);
            }
        } catch (Exception ex){
            Log.e("Error", "Error removing identity");
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the whole entry under the certificate's alias with a one-element chain. A null
     * certificate argument throws before the try and reaches the caller; if setKeyEntry fails
     * after the delete, the old entry is already gone.
     */
    public void saveIdentity(Certificate2 certificate){
        String userIdentity = certificate.getAlias();

        X509Certificate[] cert = new X509Certificate[1];
        cert[0] = certificate.getCertificate();

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);

            if(keyStore.containsAlias(userIdentity)){
                keyStore.deleteEntry(userIdentity);
            }

            keyStore.setKeyEntry(userIdentity, certificate.getPrivateKey(), null, cert);
        } catch (Exception ex) {
            Log.e("Error", "Error saving identity attributes");
            ex.printStackTrace();
        }
    }

    /**
     * Writes over the entry under the same alias without deleting it first; KeyStore.setKeyEntry
     * replaces an existing entry with that alias.
     */
    public void updateIdentity(Certificate2 certificate){
        String userIdentity = certificate.getAlias();

        X509Certificate[] cert = new X509Certificate[1];
        cert[0] = certificate.getCertificate();

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);

            keyStore.setKeyEntry(userIdentity, certificate.getPrivateKey(), null, cert);
        } catch (Exception ex) {
            Log.e("Error", "Error updating identity attributes when renewing");
            ex.printStackTrace();
        }
    }
}
