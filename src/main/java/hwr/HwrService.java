package hwr;

import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.android.arouter.facade.template.IProvider;
import com.calnefen.rydrawing.model.RecoResult;

import java.util.List;

/**
 * The handwriting recognition service at ARouter "/hwr/service" (component/RecoServiceImpl), as
 * the screens that only search results or prompt for a board see it. HwrService2 is the whole
 * service.
 */
public interface HwrService extends IProvider {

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
}
