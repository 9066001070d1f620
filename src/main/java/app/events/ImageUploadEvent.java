package app.events;

/**
 * Result of UploadProfileImageJob.
 */
public class ImageUploadEvent {
    String status;
    String data;

    public ImageUploadEvent(String status, String data) {
        this.status = status;
        this.data = data;
    }

    public String getStatus() {
        return status;
    }
}
