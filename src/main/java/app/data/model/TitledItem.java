package app.data.model;

/**
 * A request to save a shared note, carried on RxBus (FileItem, LinkItem): the share link's sign,
 * the shared note's id and its operation number.
 */
public class TitledItem {

    public final String sign;
    public final String noteId;
    public final int oprNo;

    public TitledItem(String sign, String noteId, int oprNo) {
        this.sign = sign;
        this.noteId = noteId;
        this.oprNo = oprNo;
    }
}
