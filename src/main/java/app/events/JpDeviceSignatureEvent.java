package app.events;

/**
 * Result of the JustPay device signature step.
 */
public class JpDeviceSignatureEvent {
    String status;
    String data;
    int errorCode;
    int accountCount;

    public JpDeviceSignatureEvent(String status, String data, int errorCode, int accountCount) {
        this.status = status;
        this.data = data;
        this.errorCode = errorCode;
        this.accountCount = accountCount;
    }

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getAccountCount() {
        return accountCount;
    }
}
