package app.events;

/**
 * Result of the device signature step.
 */
public class DeviceSignatureEvent {
    String status;
    String data;
    int errorCode;

    public DeviceSignatureEvent(String status, String data, int errorCode) {
        this.status = status;
        this.data = data;
        this.errorCode = errorCode;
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
}
