package crypto;

/**
 * Stands in for the JustPay identity SDK's CSR holder (pki/crypto CsrHolder): the PEM request and
 * the key it was made for.
 */
public class CsrHolder {
    private final String csr;
    private final Certificate2 key;

    public CsrHolder(String csr, Certificate2 key) {
        this.csr = csr;
        this.key = key;
    }

    public String getCsr() {
        return csr;
    }

    public Certificate2 getKey() {
        return key;
    }
}
