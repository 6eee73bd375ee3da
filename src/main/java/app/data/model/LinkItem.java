/*
 * A TitledItem whose constructor hands title, URL and mode straight to the superclass.
 */
package app.data.model;

public class LinkItem extends TitledItem {

    public LinkItem(String title, String url, int mode) {
        super(title, url, mode);
    }

}
