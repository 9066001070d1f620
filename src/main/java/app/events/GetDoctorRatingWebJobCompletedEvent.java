package app.events;

/**
 * Result of DoctorsRatingJob.
 */
public class GetDoctorRatingWebJobCompletedEvent {
    String status;
    int rating;

    public GetDoctorRatingWebJobCompletedEvent(String status, int rating) {
        this.status = status;
        this.rating = rating;
    }

    public String getStatus() {
        return status;
    }

    public int getRating() {
        return rating;
    }
}
