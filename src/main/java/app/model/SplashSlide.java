package app.model;

import java.io.Serializable;

/**
 * One page of the login screen's intro slider: its number picks the picture, title and
 * description are the texts shown under it.
 */
public class SplashSlide implements Serializable {
    private int slideId;
    private String title;
    private String description;
    private String imageName;

    public SplashSlide(int slideId, String title, String description, String imageName) {
        this.slideId = slideId;
        this.title = title;
        this.description = description;
        this.imageName = imageName;
    }

    public int getSlideId() {
        return slideId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
