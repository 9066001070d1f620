/*
 * Runs a timed key-store check and reports it through AbstractKeyReporter. buildResult compares
 * the current device id with a saved one, then evaluates a key pair stored under a fixed alias in
 * the platform KeyStore. If a public key was saved but the alias is gone, it records an event and
 * recreates the pair; if a private entry exists, it encrypts a random UUID with the saved public
 * key and decrypts it with the private key. Mismatches add events to primaryEvents, which
 * reportCheck later dispatches. TokenStore keeps the saved device id and public key between runs.
 */
package app.detect;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.util.UUID;

import javax.crypto.Cipher;

public class KeyStoreChecker extends AbstractKeyReporter {

    public static final String KEY_ALIAS = StringDecoder.decode("EE47358BF2DF3E759AF3EA3BD5");
    public static final String KEY_STORE_PROVIDER = StringDecoder.xorWithKey(StringDecoder.hexToBytes("FBE1DBB36392210C6E46DF1B95C826"));
    public static final String CIPHER_TRANSFORMATION = StringDecoder.xorWithKey(StringDecoder.hexToBytes("E87518D7D2FF3E33A4DCC00683E6D058540EDB37"));
    /**
     * Keeps the saved device id token and public key across runs; each checker builds its own from
     * the context.
     */
    public final TokenStore keyStorage;
    public final TextSource deviceIdProvider;


    public KeyStoreChecker(EventReporter sink, StateStore logger, Context context, TextSource deviceIdProvider) {
        super(sink, logger);
        this.keyStorage = new TokenStore(context);
        this.deviceIdProvider = deviceIdProvider;
    }

    /**
     * checkDeviceId runs first, so its mismatch event is queued before any key-store event. A
     * device-id mismatch makes the first flag false, needsRegen makes isSecure false, and
     * needsRecheck makes isComplete false.
     */
    private CheckResult buildResult(Context context) {
        boolean keyValid = !checkDeviceId();
        KeyCheckState checkState = evaluateKeyStore(context);
        boolean isSecure = !checkState.needsRegen;
        boolean isComplete = !checkState.needsRecheck;

        return new CheckResult(keyValid, isSecure, isComplete);
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public void start(Context context) {
        runCheck(context);
    }

    /**
     * Returns null when the alias is absent, holds an entry of another type, or the lookup throws;
     * callers treat null as having no usable private key.
     */
    public final KeyStore.PrivateKeyEntry getPrivateKeyEntry(KeyStore keyStore) {
        try {
            KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return (KeyStore.PrivateKeyEntry) entry;
            }
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Deletes any existing entry under the alias before generating, so the old private key is
     * lost. Any exception ends the method silently, and the saved public key is then left as it
     * was.
     */
    public final void createKeyPair(KeyStore keyStore, Context context) {
        try {
            if (keyStore.containsAlias(KEY_ALIAS)) {
                keyStore.deleteEntry(StringDecoder.xorWithKey(StringDecoder.hexToBytes("EE47358BF2DF3E759AF3EA3BD5")));
            }

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(StringDecoder.xorWithKey(StringDecoder.hexToBytes("E87518")),
                    KEY_STORE_PROVIDER);

            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(StringDecoder.xorWithKey(StringDecoder.hexToBytes("EE47358BF2DF3E759AF3EA3BD5")),
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setKeySize(2048)
                            .setEncryptionPaddings(StringDecoder.xorWithKey(StringDecoder.hexToBytes("EA6D1AABA6EC1D7890FEED32")))
                            .setUserAuthenticationRequired(false)
                            .build()
            );

            KeyPair keyPair = keyPairGenerator.generateKeyPair();
            PublicKey publicKey = keyPair.getPublic();

            // Only when the alias exists after generation is the saved public key replaced with
            // the new one.
            if (keyStore.containsAlias(StringDecoder.xorWithKey(StringDecoder.hexToBytes("EE47358BF2DF3E759AF3EA3BD5")))) {
                PublicKey storedPublicKey = publicKey;
                keyStorage.storePublicKey(storedPublicKey);
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Encrypts with the saved public key and decrypts with the stored private key; true means the
     * decrypted text equals the original, so the pair still matches.
     */
    public final boolean verifyRoundTrip(PublicKey publicKey, KeyStore.PrivateKeyEntry privateKeyEntry, String originalMessage) {
        try {
            Cipher encryptCipher = Cipher.getInstance(StringDecoder.decode("E87518D7D2FF3E33A4DCC00683E6D058540EDB37"));
            encryptCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedBytes = encryptCipher.doFinal(originalMessage.getBytes(StandardCharsets.UTF_8));

            Cipher decryptCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            decryptCipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            byte[] decryptedBytes = decryptCipher.doFinal(encryptedBytes);

            String decryptedMessage = new String(decryptedBytes, StandardCharsets.UTF_8);
            return originalMessage.equals(decryptedMessage);
        } catch (Exception ex) {
            // A failing cipher is not treated as a mismatch.
            return true;
        }
    }

    /**
     * The outcomes are as follows. With no saved public key, it generates and returns
     * (false,false). A saved key with the alias missing records an event, regenerates and returns
     * (false,true). With a private entry present, the round trip runs: a mismatch records an event
     * and returns (true,false), and a match returns (false,false). An alias present but not a
     * private entry regenerates and returns (false,false). Any exception also returns
     * (false,false).
     */
    public final KeyCheckState evaluateKeyStore(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance(StringDecoder.decode("FBE1DBB36392210C6E46DF1B95C826"));
            // load(null) initializes the key store without an input stream or password before any
            // lookup.
            keyStore.load(null);

            PublicKey publicKey = keyStorage.getPublicKey();

            if (publicKey != null) {

                if (!keyStore.containsAlias(StringDecoder.xorWithKey(StringDecoder.hexToBytes("EE47358BF2DF3E759AF3EA3BD5")))) {
                    addEvent(
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DE4F3DB3F2C52F689BE5E616DAD7DF5B55")),
                            StringDecoder.xorWithKey(StringDecoder.hexToBytes("DB4A3099E49C127380B7E53AC7D8D5"))
                    );

                    createKeyPair(keyStore, context);
                    return new KeyCheckState(false, true);
                }

                KeyStore.PrivateKeyEntry privateKeyEntry = getPrivateKeyEntry(keyStore);

                if (privateKeyEntry != null) {
                    // Each run uses a new random UUID string as the plaintext.
                    String message = UUID.randomUUID().toString();

                    if (!verifyRoundTrip(publicKey, privateKeyEntry, message)) {
                        addEvent(
                                StringDecoder.xorWithKey(StringDecoder.hexToBytes("DE4F3DB3F2C52F689BE5E616DAD7DF5B55")),
                                StringDecoder.xorWithKey(StringDecoder.hexToBytes("D1432088F6D50E3C99FEF038D3C2D254"))
                        );
                        return new KeyCheckState(true, false);
                    }
                    return new KeyCheckState(false, false);
                }
            }

            createKeyPair(keyStore, context);
            return new KeyCheckState(false, false);

        } catch (Exception ex) {
            return new KeyCheckState(false, false);
        }
    }

    /**
     * Wrapping buildResult in runTimed sets the duration that reportCheck then records.
     */
    public void runCheck(Context context) {
        reportCheck(runTimed(() -> buildResult(context)));
    }

    /**
     * Returns true only when the id differs from a previously saved one, and then adds an event
     * with both values. A null current id returns false without touching storage. The first run,
     * with no saved token, stores the current id and returns false.
     */
    public final boolean checkDeviceId() {
        String realDeviceId = deviceIdProvider.getName();
        if (realDeviceId == null) {
            return false;
        }

        if (keyStorage.hasToken()) {
            String sharedPrefDeviceId = keyStorage.getToken();
            if (!realDeviceId.equals(sharedPrefDeviceId)) {
                addEvent(
                        StringDecoder.decode("DE4F3DB9F9D80E739DF3CA31F1DED0525702"),
                        StringDecoder.xorWithKey(StringDecoder.hexToBytes("F54A3DC2B7")) + sharedPrefDeviceId + StringDecoder.xorWithKey(StringDecoder.hexToBytes("9606379DE0865C")) + realDeviceId
                );
                return true;
            }
        } else {
            keyStorage.setToken(realDeviceId);
        }

        return false;
    }

    /**
     * Holds the two outcomes of evaluateKeyStore: needsRegen marks a failed round trip, and
     * needsRecheck marks a regeneration after the alias was missing.
     */
    public static class KeyCheckState {

        public final boolean needsRegen;
        public final boolean needsRecheck;

        public KeyCheckState(boolean needsRegen, boolean needsRecheck) {
            this.needsRegen = needsRegen;
            this.needsRecheck = needsRecheck;
        }
    }
}
