package hwr;

import com.calnefen.rydrawing.model.RecoResult;

/**
 * Keeps the recognised text of each note (one RecoResult per note uuid).
 */
public interface RecoResultStore {

    /**
     * Writes the changes of a stored result.
     */
    void addResult(RecoResult result);

    /**
     * Stores the result as the note's only one, in place of any earlier result of the note.
     */
    void removeResult(RecoResult result);

    /**
     * The note's result, or null when none is stored.
     */
    RecoResult getResult(String noteUuid);

    void deleteResult(String noteUuid);
}
