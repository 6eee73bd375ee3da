package app.data.model;

/**
 * A background image file has been downloaded; path is its name or path as NoteUtils stores it.
 */
public class BackgroundPathEvent {

    public String path;

    public BackgroundPathEvent(String path) {
        this.path = path;
    }
}
