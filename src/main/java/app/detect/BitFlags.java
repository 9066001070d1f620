/*
 * Holds a byte array of flags loaded from an InstallIdentity and writes the whole array back to it
 * after every single-bit change made through writeBit.
 */
package app.detect;

/**
 * Serializes flags to {@link InstallIdentity}
 */
public class BitFlags {

    public final byte[] bits;

    public final InstallIdentity store;

    public BitFlags(InstallIdentity s) {
        this.store = s;
        this.bits = store.loadKey();
    }

    /**
     * n picks the byte and i the bit, so clearBit(2, 3) ANDs byte 2 with ~0x08; an n outside the
     * array throws.
     */
    public final void clearBit(int n, int i) {
        bits[n] = (byte) (bits[n] & ~(1 << i));
    }

    public final void writeBit(int n, int i, boolean b) {
        if (b) {
           setBit(n, i);
        } else {
            clearBit(n, i);
        }
        save();
    }

    public void writeFlag(FlagLayout.Flag p, boolean b) {
        writeBit(p.byteIndex, p.bitIndex, b);
    }

    public final void save() {
        store.storeKey(this.bits);
    }

    public final void setBit(int n, int i) {
        bits[n] = (byte) (bits[n] | (1 << i));
    }
}
