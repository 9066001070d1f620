/*
 * Holds the two integers r and s of a signature. The constructors read them from the first two
 * elements of an ASN.1 sequence, parsing raw bytes first, and toASN1Primitive writes them back as
 * a DER sequence in that same order.
 */
package app.crypto;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

import org.bouncycastle.asn1.ASN1Integer;

/**
 * ASN.1 sequence of two values.
 */
public final class EcdsaSignature extends ASN1Object {

    private final ASN1Integer r;
    private final ASN1Integer s;

    /**
     * Elements past the second are ignored.
     */
    public EcdsaSignature(ASN1Sequence derSequence) {
        this.r = ASN1Integer.getInstance(derSequence.getObjectAt(0));
        this.s = ASN1Integer.getInstance(derSequence.getObjectAt(1));
    }

    public EcdsaSignature(byte[] derSequence) {
        this(ASN1Sequence.getInstance(derSequence));
    }

    @Override
    public ASN1Primitive toASN1Primitive() {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(r);
        v.add(s);
        return new DERSequence(v);
    }
}
