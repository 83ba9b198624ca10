package cl.ino.mobile.model;

/**
 * One row of the clinic information menu: an icon and its title.
 */
public class RowItem {

    private int imageId;
    private String title;

    public RowItem(int imageId, String title) {
        this.imageId = imageId;
        this.title = title;
    }

    public int getImageId() {
        return imageId;
    }

    public String getTitle() {
        return title;
    }
}
