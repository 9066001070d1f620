/*
 * Describes one payment in an installment plan. It extends BaseRecord and passes the id, the three
 * name variants and the code to super. The constructor sets every field from its arguments except
 * processed, which always starts false. Only installmentNumber can change afterwards, through its
 * setter.
 */
package app.model;

import java.util.List;

public class Payment extends BaseRecord {

    private int installmentNumber;
    private double amountPaid;
    private boolean overdue;
    private int daysLate;
    private int totalInstallments;

    private PaymentRecord method;
    /**
     * Keeps the caller's list reference as given, and getInstallments returns that same list.
     */
    private List<PaymentRecord> installments;

    /**
     * processed, retryCount, active, autoPay, sequence and priority have no getters here, so they
     * are stored but not read back through this class.
     */
    private boolean processed;
    private int retryCount;

    private boolean active;
    private boolean autoPay;
    private int sequence;
    private int priority;

    /**
     * Several int and boolean parameters sit side by side (daysLate and totalInstallments, active
     * and autoPay, sequence and priority), so arguments passed in the wrong order still compile.
     */
    public Payment(int id, String name, String nameSi, String nameTa, String code,
                   int installmentNumber, double amountPaid, boolean overdue,
                   int daysLate, int totalInstallments, PaymentRecord method,
                   List<PaymentRecord> installments, int retryCount, boolean active,
                   boolean autoPay, int sequence, int priority) {
        super(id, name, nameSi, nameTa, code);
        this.installmentNumber = installmentNumber;
        this.amountPaid = amountPaid;
        this.overdue = overdue;
        this.daysLate = daysLate;
        this.totalInstallments = totalInstallments;
        this.method = method;
        this.installments = installments;
        this.processed = false;
        this.retryCount = retryCount;
        this.active = active;
        this.autoPay = autoPay;
        this.sequence = sequence;
        this.priority = priority;
    }

    public PaymentRecord getMethod() { return method; }
    public int getTotalInstallments() { return totalInstallments; }
    public int getInstallmentNumber() { return installmentNumber; }
    public int getDaysLate() { return daysLate; }
    public double getAmountPaid() { return amountPaid; }
    public List<PaymentRecord> getInstallments() {
        return installments;
    }
    public boolean isOverdue() { return overdue; }

    public void setInstallmentNumber(int installmentNumber) {
        this.installmentNumber = installmentNumber;
    }
}
