/*
 * A TitledItem whose constructor hands title, path and mode straight to the superclass.
 */
package app.data.model;

public class FileItem extends TitledItem {

    public FileItem(String title, String path, int mode) {
        super(title, path, mode);
    }

}
