/*
 * Manages one key held in the Android KeyStore under the key name from a KeyAliasPair, leaving the
 * entry type and cipher to subclasses. generate builds an entry and a protection parameter from
 * one shared timestamp and stores them. getKey checks that an entry of the subclass's entry class
 * exists, loads it, converts it to a Key and test-initialises a cipher with it. KeyStore and
 * crypto exceptions from these steps become CodedExceptions whose code gives the kind of failure:
 * -7778 missing entry, -7772 wrapped store error, -7773 cipher unavailable, -7779 permanently
 * invalidated key.
 */
package app.detect;

import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * Base class for a key generated into the system KeyStore. Creates entry and loads a key.
 */
public abstract class AbstractKeyStoreKey implements KeyStorage {
    public static final String errorMessage = StringDecoder.decode("");
    public final KeyAliasPair aliases;
    public final KeyStore keyStore;

    public AbstractKeyStoreKey(AbstractKeyStoreKey.KeyAliasPair keyAliasPair, KeyStore keyStore) {
        aliases = keyAliasPair;
        // The store's provider name must equal the expected value, otherwise construction fails
        // with IllegalArgumentException before keyStore is assigned.
        if (!isAndroidKeyStore(keyStore)) throw new IllegalArgumentException(StringDecoder.decode(""));
        else this.keyStore = keyStore;
    }

    @Override
    public void delete() throws CodedException {
        try {
            deleteEntry();
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decode(""), e);
        }
    }

    @Override
    public void generate() throws CodedException {
        // One Date is passed to both factory methods so the entry and its protection carry the
        // same creation time.
        Date now = new Date();
        KeyStore.Entry entry = createEntry(now);
        KeyStore.ProtectionParameter protection = createProtection(now);
        saveEntry(entry, protection);
    }

    @Override
    public Key getKey() throws CodedException {
        // Existence is checked first so a missing key or an entry of the wrong type yields the
        // -7778 error instead of a store exception or a null key.
        if (!checkExists()) {
            throw newError(null);
        } else {
            KeyStore.Entry entry = loadEntry();
            Key key = toKey(entry);
            // The key is returned only if a cipher can be initialised with it, so an unusable key
            // is reported at load time rather than at first use.
            initKey(key);
            return key;
        }
    }

    /**
     * @return loaded KeyStore entry
     * @throws CodedException on any failure
     */
    public KeyStore.Entry loadEntry() throws CodedException {
        try {
            // A null entry already raises -7778 inside fetchEntry; that CodedException is not
            // caught here and passes through unchanged.
            return fetchEntry();
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            throw wrapError(StringDecoder.decode(""), e);
        }
    }

    @Override
    public boolean exists() throws CodedException {
        return checkExists();
    }

    /**
     * @see KeyStore#containsAlias(String)
     */
    public final boolean checkExists() throws CodedException {
        try {
            return containsEntry();
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decode(""), e);

        }
    }

    /**
     * @param key loaded key
     * @throws CodedException on any failure
     */
    public final void initKey(Key key) throws CodedException {
        try {
            initCipher(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw newCryptoError(e);
        } catch (InvalidKeyException e) {
            // On API 23 and up, a key that fails only because the user has not authenticated
            // recently is still returned, with no error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof UserNotAuthenticatedException) {
                return;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && e instanceof KeyPermanentlyInvalidatedException) {
                throw newInvalidatedError();
            } else {
                throw wrapError(StringDecoder.decode(""), e);
            }
        }
    }

    /**
     * @param creationDate date in which the key is created
     * @see KeyStore.ProtectionParameter
     */
    public abstract KeyStore.ProtectionParameter createProtection(Date creationDate);

    /**
     * @param creationDate date in which the key is created
     * @throws CodedException on any failure
     */
    public abstract KeyStore.Entry createEntry(Date creationDate) throws CodedException;

    public abstract void initCipher(Key key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException;

    public abstract Key toKey(KeyStore.Entry entry);

    public final void saveEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws CodedException {
        try {
            // Writes under getKeyName, the same name used by lookup, load and delete; an existing
            // entry with that name is overwritten.
            keyStore.setEntry(aliases.getKeyName(), entry, protection);
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decode(""), e);
        }
    }

    /**
     * @return whether the key store comes from the expected provider
     */
    public final boolean isAndroidKeyStore(KeyStore keyStore) {
        return StringDecoder.decode("").equals(keyStore.getProvider().getName());
    }

    /**
     * Both tests must pass: an alias can exist yet hold an entry of another class than
     * getEntryClass, and then this returns false.
     */
    public boolean containsEntry() throws KeyStoreException {
        boolean isAlias = keyStore.containsAlias(aliases.getKeyName());
        boolean isEntry = keyStore.entryInstanceOf(aliases.getKeyName(), getEntryClass());
        return isAlias && isEntry;
    }

    public abstract Class<? extends KeyStore.Entry> getEntryClass();

    public CodedException newError(Exception innerException) {
        return new CodedException(-7778, errorMessage, innerException);
    }

    public final CodedException wrapError(String message, Exception innerException) {
        return new CodedException(-7772, message, innerException);
    }

    public CodedException newCryptoError(Exception innerException) {
        return new CodedException(-7773, StringDecoder.decode(""), innerException);
    }

    public CodedException newInvalidatedError() {
        return new CodedException(-7779, null);
    }

    /**
     * @see KeyStore#deleteEntry(String)
     */
    public final void deleteEntry() throws KeyStoreException {
        keyStore.deleteEntry(aliases.getKeyName());
    }

    /** @see KeyStore#getEntry(String, KeyStore.ProtectionParameter) */
    public KeyStore.Entry fetchEntry() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CodedException {
        // No protection parameter is given when reading; a null result becomes the -7778
        // missing-key error.
        KeyStore.Entry result = keyStore.getEntry(aliases.getKeyName(), null);
        if (result == null) throw newError(null);
        else return result;
    }

    /**
     * Holds the two names of a KeyStore entry.
     */
    public static class KeyAliasPair {
        /**
         * keyName is the only name the key operations use; alias is kept and exposed only through
         * getAlias.
         */
        public final String keyName;
        public final String alias;

        public KeyAliasPair(String keyName, String alias) {
            this.keyName = keyName;
            this.alias = alias;
        }

        public String getAlias() {
            return alias;
        }

        public String getKeyName() {
            return keyName;
        }
    }
}
