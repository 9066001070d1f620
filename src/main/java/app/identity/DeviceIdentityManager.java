/*
 * Loads the bundled JSON config into Config, moves an older keystore entry to a new alias, and
 * settles a lasting device id. initialize runs loadConfig first, and only if it succeeds does it
 * run updateAlias on Config.JUST_PAY_IDENTITY and set Config.DEVICE_ID from getDeviceId. The alias
 * move reads the common name of that entry's certificate, decrypts a private key kept in default
 * SharedPreferences, writes it under the new alias, deletes the old entry and clears those prefs.
 * The device id comes from a private prefs file, else from a certificate serial number under one
 * of the configured code aliases, else from a random UUID, and is then stored.
 */
package app.identity;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.AbstractMap;
import java.util.UUID;

import crypto.CertificateCodec;
import crypto.CryptoHelper;

public class DeviceIdentityManager {
    /**
     * Used as both the name of the private prefs file and the key inside it that holds the device
     * id.
     */
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static DeviceIdentityManager instance;

    /**
     * Called only after replaceAlias has written the key into the keystore, so the prefs copy is
     * dropped only once the keystore holds it; commit writes synchronously.
     */
    private void clearKeyPrefs(Context context){
        // Clear key prefs when new entry added to android key store.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("PrivateKey");
        editor.remove("SecretKey");
        editor.remove("PublicKey");
        editor.commit();
    }

    public static DeviceIdentityManager getInstance() {
        if (instance == null) {
            instance = new DeviceIdentityManager();
        }
        return instance;
    }

    /**
     * Base64-decodes the PrivateKey and SecretKey prefs, passes the secret key and the encrypted
     * key to CryptoHelper.decrypt, and parses the result as a PKCS#8 RSA key. Any exception along
     * the way is printed and null is returned, which replaceAlias reads as nothing to move.
     */
    private PrivateKey loadPrivateKey(Context context) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        PrivateKey privateKey = null;

        try{
            byte[] encryptedPrivateKey = org.bouncycastle.util.encoders.Base64.decode(prefs.getString("PrivateKey", ""));
            byte[] encryptedSecretKey = org.bouncycastle.util.encoders.Base64.decode(prefs.getString("SecretKey", ""));

            byte[] privateKeyEncoded = CryptoHelper.getInstance().decrypt(encryptedSecretKey, encryptedPrivateKey);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyEncoded);
            privateKey = keyFactory.generatePrivate(privateKeySpec);
        } catch (Exception ex){
            ex.printStackTrace();
        }

        return privateKey;
    }

    /**
     * The certificate's common name becomes the new alias; a blank result (no entry, not X.509, or
     * a caught error) means no move. Example: if the entry's subject CN is "abc", the key ends up
     * under alias "abc".
     */
    private void updateAlias(Context context, String baseAlias){
        String keyHash = getPublicKeyHash(baseAlias);

        if(keyHash.trim().length() > 0) {
            replaceAlias(context, baseAlias, keyHash);
        }
    }

    private void replaceAlias(Context context, String oldAlias, String newAlias){
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);

            if(keyStore.containsAlias(oldAlias)) {
                Log.i("UpdateAlias", oldAlias + " found");

                // The old entry's certificate is reused as a one-element chain, so the new entry
                // keeps the same subject and public key.
                X509Certificate certificate = (X509Certificate) keyStore.getCertificate(oldAlias);

                X509Certificate[] certificateChain = new X509Certificate[1];
                certificateChain[0] = certificate;

                // The key written under the new alias comes from prefs, not from the old keystore
                // entry.
                PrivateKey privateKey = loadPrivateKey(context);
                if (privateKey != null) {
                    if (keyStore.containsAlias(newAlias)) {
                        keyStore.deleteEntry(newAlias);
                    }
                    keyStore.setKeyEntry(newAlias, privateKey, null, certificateChain);

                    // This deletes Config.JUST_PAY_IDENTITY, which is the old alias when called
                    // from initialize. If privateKey was null, none of this runs, so the old entry
                    // and prefs stay for a later attempt.
                    keyStore.deleteEntry(Config.JUST_PAY_IDENTITY);

                    clearKeyPrefs(context);
                    Log.i("UpdateAlias", newAlias + " created");
                }
            }

        } catch (Exception ex){
            // All exceptions are printed and swallowed; a failure between setKeyEntry and
            // deleteEntry leaves both entries in the keystore.
            ex.printStackTrace();
        }
    }

    /**
     * Returns the subject common name of the certificate under keyAlias, or "" when the alias is
     * absent, the certificate is not X.509, or a listed exception is caught. A certificate with no
     * CN makes the [0] index throw an unchecked exception that this catch does not cover, so it
     * reaches the caller.
     */
    public String getPublicKeyHash(String keyAlias){
        String publicKeyHash = "";

        try{
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);

            if (keyStore.containsAlias(keyAlias)) {
                Certificate certificate = keyStore.getCertificate(keyAlias);
                if(certificate instanceof X509Certificate){
                    X509Certificate x509Certificate = (X509Certificate) certificate;
                    org.bouncycastle.cert.jcajce.JcaX509CertificateHolder certificateWrapper = new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(x509Certificate);
                    publicKeyHash = org.bouncycastle.asn1.x500.style.IETFUtils.valueToString(certificateWrapper.getSubject().getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.CN)[0].getFirst().getValue());
                }
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException ex){
            ex.printStackTrace();
        }

        return publicKeyHash;
    }

    /**
     * Lookup order is stored value, then certificate serial number, then a new UUID, and the
     * result is stored, so later calls return the same value from prefs. A value made only of
     * whitespace counts as empty. Config.justPayCodes must already be set by loadConfig, or the
     * certificate scan throws on the null array.
     */
    public String getDeviceId(Context context){
        // Get stored device id
        String uniqueId = getStoredDeviceId(context);

        if(uniqueId.trim().length() == 0){
            // Get device id from certificate.
            uniqueId = getDeviceIdFromCertificates(Config.justPayCodes);

            if(uniqueId.trim().length() == 0) {
                // generating unique id
                uniqueId = generateDeviceId(context);
            }

            storeDeviceId(context, uniqueId);
        }

        return uniqueId;
    }

    /**
     * Reads the subject SERIALNUMBER and removes every occurrence of "Android-". Example:
     * "Android-1234" becomes "1234". Returns "" for an absent alias, a non-X.509 certificate or a
     * caught exception.
     */
    public String getDeviceIdFromCertificate(String keyAlias){
        String deviceId = "";
        try{
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // Before the keystore can be accessed, it must be loaded.
            keyStore.load(null);

            if (keyStore.containsAlias(keyAlias)) {
                Certificate certificate = keyStore.getCertificate(keyAlias);

                if(certificate instanceof X509Certificate){
                    X509Certificate x509Certificate = (X509Certificate) certificate;

                    org.bouncycastle.cert.jcajce.JcaX509CertificateHolder certificateWrapper = new org.bouncycastle.cert.jcajce.JcaX509CertificateHolder(x509Certificate);
                    deviceId = org.bouncycastle.asn1.x500.style.IETFUtils.valueToString(certificateWrapper.getSubject().getRDNs(org.bouncycastle.asn1.x500.style.BCStyle.SERIALNUMBER)[0].getFirst().getValue());
                    deviceId = deviceId.replace("Android-", "");
                }
            }
        } catch (KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException ex){
            ex.printStackTrace();
        }

        return deviceId;
    }

    /**
     * Tries the aliases in order and stops at the first non-blank id; if none gives one, the last
     * blank result is returned, or "" for an empty array.
     */
    public String getDeviceIdFromCertificates(String[] keyAliases){
        String deviceId = "";

        for(String alias: keyAliases){
            deviceId = getDeviceIdFromCertificate(alias);

            Log.i("DeviceID", "DeviceID from certificate " + deviceId);
            if(deviceId.trim().length() > 0){
                break;
            }
        }

        return deviceId;
    }
    /**
     * Returns "" when no id has been stored yet.
     */
    public String getStoredDeviceId(Context context){
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);

        return sharedPrefs.getString(PREF_UNIQUE_ID, "");
    }

    /**
     * Each call returns a new random UUID, so the id stays stable only because getDeviceId stores
     * it.
     */
    public String generateDeviceId(Context context){
        return UUID.randomUUID().toString();
    }

    /**
     * Returns false and leaves Config.DEVICE_ID unchanged when the config cannot be loaded; the
     * alias move and device id lookup both depend on values loadConfig sets.
     */
    public boolean initialize(Context context){
        boolean initialized = false;

        IdentityStore store = IdentityStore.getInstance();
        store.getAllIdentityAliases();

        initialized = loadConfig(context);

        if(initialized) {
            updateAlias(context, Config.JUST_PAY_IDENTITY);
            Config.DEVICE_ID = getDeviceId(context);
        }

        return initialized;
    }

    /**
     * Exact, case-sensitive match against the configured codes; returns false before the config is
     * loaded or for a null jpCode. Codes are not trimmed, so with justpay_code "A, B" the second
     * code is " B" and "B" does not match.
     */
    public boolean isJustPayCode(String jpCode){
        boolean result = false;

        if(Config.justPayCodes != null) {
            for (String code : Config.justPayCodes) {
                if (code.equals(jpCode)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Returns true only if every step succeeds. A missing resource makes getResourceAsStream
     * return null and the read throw, which the catch turns into false. Fields assigned before a
     * failure stay set: if key_signer fails to parse, justPayCodes, PACKAGE and keyEncipher are
     * already filled while false is returned.
     */
    public boolean loadConfig(Context context){
        boolean loaded = false;

        org.json.simple.parser.JSONParser parser =  new org.json.simple.parser.JSONParser();

        try {
            InputStream is = context.getClassLoader().getResourceAsStream("res/raw/justpay.json");

            // The stream is read in chunks until its end.
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];

            int count;
            while ((count = is.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            is.close();

            // The bytes are decoded only after the whole stream is read, so a multi-byte UTF-8
            // character split across two 4096-byte chunks is still decoded correctly.
            String json = new String(out.toByteArray(), StandardCharsets.UTF_8);

            AbstractMap parsedData = (org.json.simple.JSONObject) parser.parse(json);

            String justPayCode = (String) parsedData.get("justpay_code");
            // Example: "A,B" gives ["A","B"] and DEFAULT_JP_CODE "A". A missing justpay_code key
            // leaves justPayCode null, so split throws and loading fails.
            Config.justPayCodes = justPayCode.split(",");
            Config.DEFAULT_JP_CODE = Config.justPayCodes[0];
            Config.PACKAGE = (String) parsedData.get("package");
            Config.LC_SERVER_URL = (String) parsedData.get("url");
            Config.keyEncipher = CertificateCodec.getInstance().parseCertificate((String) parsedData.get("key_encipher"));
            Config.keySigner = CertificateCodec.getInstance().parseCertificate((String) parsedData.get("key_signer"));
            Config.justPayCertificate = CertificateCodec.getInstance().parseCertificate((String) parsedData.get("justpay_cert"));
            Config.DEVICE_PACKAGE = context.getPackageName();

            if(Config.debug) {
                Log.d("Justpay Code", justPayCode);
                Log.d("Default Justpay Code", Config.DEFAULT_JP_CODE);
                Log.d("Json App Package", Config.PACKAGE);
                Log.d("App Package", context.getPackageName());
                Log.d("LC_SERVER_URL", Config.LC_SERVER_URL);
                Log.d("KEY_ENCIPHER", String.valueOf(Config.keyEncipher));
                Log.d("KEY_SIGNER", String.valueOf(Config.keySigner));
                Log.d("JUSTPAY_CERTIFICATE", String.valueOf(Config.justPayCertificate));
            }
            loaded = true;
        } catch (Exception e){
            e.printStackTrace();
        }

        return loaded;
    }

    /**
     * Overwrites any id stored before; commit writes synchronously.
     */
    public void storeDeviceId(Context context, String uniqueId){
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREF_UNIQUE_ID, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString(PREF_UNIQUE_ID, uniqueId);
        editor.commit();
    }
}
