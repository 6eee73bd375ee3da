/*
 * A ResultBase carrying one Note in a public field, null until assigned.
 */
package app.data.model;

import com.calnefen.rydrawing.model.Note;

public class NoteData extends ResultBase {

    public Note note;

}
