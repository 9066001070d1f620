/*
 * Stands in for the device's "AndroidKeyStore" provider, which Robolectric does not give: a
 * software key store in memory (one per process, as the device's is), holding private keys with
 * their certificate chains and trusted certificates under aliases. Installed by the start and the
 * tests; the app reaches it through KeyStore.getInstance("AndroidKeyStore") as on a device.
 */
package device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoftAndroidKeyStore extends KeyStoreSpi {

    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date date = new Date();

        Entry(Key key, Certificate[] chain) {
            this.key = key;
            this.chain = chain;
        }
    }

    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    /** Registers the provider under the name "AndroidKeyStore" unless one is there already. */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Provider provider = new Provider("AndroidKeyStore", "1.0", "software AndroidKeyStore") {
            };
            provider.put("KeyStore.AndroidKeyStore", SoftAndroidKeyStore.class.getName());
            Security.addProvider(provider);
        }
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Entry e = ENTRIES.get(alias);
        return e == null ? null : e.key;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Entry e = ENTRIES.get(alias);
        return e == null || e.key == null ? null : e.chain.clone();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        Entry e = ENTRIES.get(alias);
        return e == null || e.chain.length == 0 ? null : e.chain[0];
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Entry e = ENTRIES.get(alias);
        return e == null ? null : e.date;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        ENTRIES.put(alias, new Entry(key, chain == null ? new Certificate[0] : chain.clone()));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("encoded keys are not kept");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        ENTRIES.put(alias, new Entry(null, new Certificate[]{cert}));
    }

    @Override
    public void engineDeleteEntry(String alias) {
        ENTRIES.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(ENTRIES.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return ENTRIES.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return ENTRIES.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        Entry e = ENTRIES.get(alias);
        return e != null && e.key != null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        Entry e = ENTRIES.get(alias);
        return e != null && e.key == null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
            if (e.getValue().chain.length > 0 && e.getValue().chain[0].equals(cert)) return e.getKey();
        }
        return null;
    }

    /** Like the device's store, entries are read without a password. */
    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
        Entry e = ENTRIES.get(alias);
        if (e == null) return null;
        if (e.key == null) return new KeyStore.TrustedCertificateEntry(e.chain[0]);
        return new KeyStore.PrivateKeyEntry((PrivateKey) e.key, e.chain);
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("the device's store is not exported");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }
}
