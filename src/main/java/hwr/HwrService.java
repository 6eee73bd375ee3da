package hwr;

import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.model.RecoResult;

import java.util.List;

/**
 * The handwriting recognition service at ARouter "/hwr/service" (component/RecoServiceImpl): the
 * recognizer, the store of results per note and the recognition languages. Languages are given by
 * display name except where a code (such as "en_US") is named.
 */
public interface HwrService extends IProvider, HwrRecognizer, RecoResultStore {

    /**
     * Shows the prompt that recognition needs a linked board; the listener gets its button.
     */
    void showDownloadDialog(Context context, DialogInterface.OnClickListener listener);

    /**
     * Closes that prompt if it is showing.
     */
    void reset();

    /**
     * The stored results whose text contains the search key, newest first.
     */
    List<RecoResult> getRecoResults(String searchKey);

    /**
     * Sends the strokes for recognition; with clearFirst the earlier strokes are dropped first.
     */
    void recognize(List<DrawingPath> paths, boolean clearFirst);

    void destroy();

    /**
     * Moves the stored result of noteUuid to newUuid, emptied.
     */
    void setLanguage(String noteUuid, String newUuid);

    List<RecoLanguage> getAllLanguages();

    /**
     * True when the language (a code) is built in or its pack is installed.
     */
    boolean isLanguageSupported(String language);

    /**
     * The display name of the chosen recognition language.
     */
    String getCurrentLanguage();

    /**
     * The code (such as "en_US") of a language given by display name.
     */
    String getDisplayLanguage(String language);

    /**
     * The usable languages, the one given by display name marked current.
     */
    List<RecoLanguage> getLanguagesByRegion(String language);

    /**
     * Records the choice of a language for analytics.
     */
    void showMessage(Context context, String language);
}
