package app.events;

/**
 * Result of an image upload job: status, uploaded name or url, and the caller's image type or request code.
 */
public class LoanImageUploadEvent {
    String status;
    String imageName;
    int imageType;

    public LoanImageUploadEvent(String status, String imageName, int imageType) {
        this.status = status;
        this.imageName = imageName;
        this.imageType = imageType;
    }

    public String getStatus() {
        return status;
    }

    public String getImageName() {
        return imageName;
    }

    public int getImageType() {
        return imageType;
    }
}
