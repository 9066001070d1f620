/*
 * Opens the platform key store and wraps one fixed key alias in a KeyStorage chosen by the
 * device's API level. API 31 and later get KeyStoreSecurityCheck, 28 to 30 get AliasEntryCheck,
 * and anything older gets SecretKeyEntryHandler. All three receive the same SecretKeyParams from
 * buildSpec, so they differ only in how each class uses the key store.
 */
package app.detect;

import android.os.Build;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public class KeyStoreUtil {

    public static final String KEY_ALIAS = StringDecoder.decode("89173A9DA08E1A2D92A2E56485D3D55F085787690B2B67A3D44D22D55F62D5D6D94569C8A084442596AFB1378380890D015E8C6102223BA0D04D71825360D9D6");
    public static final String CIPHER_MODE = StringDecoder.xorWithKey(StringDecoder.hexToBytes("FB630A"));

    /**
     * The key store is loaded before the API check, so a load failure throws CodedException on
     * every API level before any KeyStorage is built.
     */
    public static KeyStorage createForDevice() throws CodedException {
        KeyStore keyStore = loadKeyStore();
        int version = Build.VERSION.SDK_INT;
        if (version >= 31) {
            // This alias is decoded from the same hex, by the same method, as KEY_ALIAS and the
            // two branches below, rather than read from the field.
            return createStrongest(StringDecoder.decode("89173A9DA08E1A2D92A2E56485D3D55F085787690B2B67A3D44D22D55F62D5D6D94569C8A084442596AFB1378380890D015E8C6102223BA0D04D71825360D9D6"), keyStore);
        }

        if (version >= 28) {
            return createModern(StringDecoder.decode("89173A9DA08E1A2D92A2E56485D3D55F085787690B2B67A3D44D22D55F62D5D6D94569C8A084442596AFB1378380890D015E8C6102223BA0D04D71825360D9D6"), keyStore);
        }

        return createLegacy(StringDecoder.decode("89173A9DA08E1A2D92A2E56485D3D55F085787690B2B67A3D44D22D55F62D5D6D94569C8A084442596AFB1378380890D015E8C6102223BA0D04D71825360D9D6"), keyStore);
    }

    public static KeyStorage createLegacy(String alias, KeyStore keyStore) {
        SecretKeyEntryHandler.SecretKeyParams params = buildSpec(alias);
        return new SecretKeyEntryHandler(params, keyStore);
    }

    public static SecretKeyEntryHandler.SecretKeyParams buildSpec(String alias) {
        // Every KeyStorage variant gets these same parameter values. Only the alias comes from the
        // caller.
        return new SecretKeyEntryHandler.SecretKeyParams(alias, 16, StringDecoder.decode("FB630A"), 1, StringDecoder.xorWithKey(StringDecoder.hexToBytes("F9641A")), StringDecoder.xorWithKey(StringDecoder.hexToBytes("F45D19BBFA4B602123")));
    }

    public static KeyStorage createModern(String alias, KeyStore keyStore) {
        SecretKeyEntryHandler.SecretKeyParams params = buildSpec(alias);
        return new AliasEntryCheck(params, keyStore);
    }

    public static KeyStore loadKeyStore() throws CodedException {
        try {
            KeyStore keyStore = KeyStore.getInstance(StringDecoder.decode("FB483D8AF8D5185791EED021DDC4D4"));
            // load(null) initializes a provider-backed store without reading any stream, which is
            // how the platform key store is opened.
            keyStore.load(null);
            return keyStore;
        } catch (KeyStoreException | IOException | CertificateException | NoSuchAlgorithmException e) {
            // All four checked failures become one CodedException with code -7772, with the
            // original exception kept as the cause.
            throw new CodedException(-7772, StringDecoder.decode("FF542B97E59C0B749DFBE675DED9D0585909D27072510D"), e);
        }
    }

    public static KeyStorage createStrongest(String alias, KeyStore keyStore) {
        SecretKeyEntryHandler.SecretKeyParams params = buildSpec(alias);
        return new KeyStoreSecurityCheck(params, keyStore);
    }

}
