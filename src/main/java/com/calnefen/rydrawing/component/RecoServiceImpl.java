/*
 * Registered as HwrService under "/hwr/service", this class adapts handwriting recognition for the
 * app. Path input, recognition control and stored results are forwarded to the HwrServiceClient
 * singleton. Language lists and codes come from RecognitionLanguageManager, and keyword search
 * reads from RecoResultDbHelper. The only state it keeps is the dialog built by
 * showDownloadDialog, which reset dismisses and clears. init initializes LangUpdateManager and
 * RecognitionLanguageManager and sets the locale; the language methods then fetch these managers
 * through getInstance.
 */
package com.calnefen.rydrawing.component;

import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.calnefen.recokit.HwrServiceClient;
import com.calnefen.recokit.RecognitionLanguageManager;
import com.calnefen.recokit.aidl.DrawingPath;
import com.calnefen.rydrawing.db.RecoResultDbHelper;
import com.calnefen.rydrawing.hwr.R;
import com.calnefen.rydrawing.model.RecoLanguage;
import com.calnefen.rydrawing.model.RecoResult;
import com.calnefen.rydrawing.update.LangUpdateManager;
import com.calnefen.rydrawing.utils.KeywordHighlighter;
import com.calnefen.rydrawing.utils.RegionUtils;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.umeng.analytics.MobclickAgent;

import hwr.HwrService;
import hwr.RecoListener;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/hwr/service")
public class RecoServiceImpl implements HwrService {

    /**
     * Holds the dialog from showDownloadDialog until reset sets it back to null.
     */
    private CommonDialog dialog;

    @Override
    public void showDownloadDialog(Context context, DialogInterface.OnClickListener listener) {
        String text = context.getString(R.string.drawboard_recognition_close_window);
        // This keyword is coloured with the theme colour wherever it appears inside the message
        // text.
        String highlight = context.getString(R.string.drawboard_recognition_close_window_keyword);
        // The positive button runs the caller's listener, while the negative button calls reset,
        // which dismisses the dialog and clears the field.
        dialog = new CommonDialog.Builder(context)
                .setTheme(R.style.UpdateDialog)
                .setLayout(R.layout.hwr_link_board_dialog)
                .setPositiveButton(R.string.drawboard_recognition_close_window_button, listener)
                .setNegativeButton(R.string.common_cancel, (dialog, which) -> reset())
                .setMessage(new KeywordHighlighter(context, text, highlight, R.color.color_theme).highlight().getSpannable())
                .create();
        // Taps outside the dialog do not close it. Back still cancels it, which dismisses it and
        // so reaches reset through the dismiss listener.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.show();
        // Any dismissal, including one caused by reset itself, runs reset again. The repeated call
        // finds the field null or the dialog no longer showing, and does nothing more.
        dialog.setOnDismissListener(dialog -> reset());
    }

    @Override
    public void recognize(List<DrawingPath> drawingPathList, boolean updateScreen) {
        HwrServiceClient.getInstance().addDrawingPathList(drawingPathList, updateScreen);
    }

    @Override
    public void cancel() {
        HwrServiceClient.getInstance().cancel();
    }

    @Override
    public void clear() {
        HwrServiceClient.getInstance().clear();
    }

    @Override
    public void destroy() {
        LangUpdateManager.getInstance().destroy();
    }

    @Override
    public void setLanguage(String language, String version) {
        // The language goes to the client exactly as given; it is not mapped through
        // getDisplayLanguage.
        HwrServiceClient.getInstance().resetRecoResult(language, version);
    }

    @Override
    public void loadModel(String language) {
        // The language is mapped to its code with getLanguageCode before the model is loaded.
        HwrServiceClient.getInstance().loadModel(getDisplayLanguage(language));
    }

    @Override
    public void start() {
        HwrServiceClient.getInstance().start();
    }


    @Override
    public void stop() {
        HwrServiceClient.getInstance().stop();
    }


    @Override
    public void init(Context context) {
        LangUpdateManager.initialize(context);
        RecognitionLanguageManager.initialize(context);
        RecognitionLanguageManager.getInstance().setLocale(RegionUtils.getLanguage());
    }

    @Override
    public void addPaths(List<DrawingPath> drawingPaths) {
        HwrServiceClient.getInstance().addPaths(drawingPaths);
    }

    @Override
    public void addPath(DrawingPath drawingPath) {
        HwrServiceClient.getInstance().addPath(drawingPath);
    }

    @Override
    public RecoResult getResult(String noteId) {
        return HwrServiceClient.getInstance().getResult(noteId);
    }

    @Override
    public void addResult(RecoResult result) {
        HwrServiceClient.getInstance().addResult(result);
    }

    @Override
    public List<RecoLanguage> getAllLanguages() {
        return RecognitionLanguageManager.getInstance().getLanguages();
    }

    @Override
    public void registerOnResultListener(RecoListener recoListener) {
        HwrServiceClient.getInstance().registerOnResultListener(recoListener);
    }

    @Override
    public void removeResult(RecoResult result) {
        HwrServiceClient.getInstance().removeResult(result);
    }

    @Override
    public void deleteResult(String noteId) {
        HwrServiceClient.getInstance().deleteResult(noteId);
    }

    @Override
    public void release() {
        HwrServiceClient.getInstance().release();
    }

    @Override
    public List<RecoResult> getRecoResults(String searchKey) {
        // Search reads from the database helper rather than from HwrServiceClient.
        return RecoResultDbHelper.searchResults(searchKey);
    }

    @Override
    public void reset() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    @Override
    public void recognizeImage(Context context, byte[] data, String language) {
        if (!HwrServiceClient.getInstance().isHwrReady()) {
            HwrServiceClient.getInstance().recognizeImage(context, data, getDisplayLanguage(language));
        }
    }

    @Override
    public boolean isLanguageSupported(String language) {
        String version = RecognitionLanguageManager.getInstance().getLanguageVersion(language);
        // A language counts as supported when its version string is not empty.
        return !version.isEmpty();
    }

    @Override
    public String getCurrentLanguage() {
        return RecognitionLanguageManager.getInstance().detectCurrentLanguage();
    }

    @Override
    public String getDisplayLanguage(String language) {
        return RecognitionLanguageManager.getInstance().getLanguageCode(language);
    }

    /**
     * Builds a new list holding only the languages that have a non-empty version, copying key,
     * name and logo. The third argument is 1 for the entry whose key equals the code for the
     * region, and 0 for all others. Example: the region maps to "en_US", en_US and ja_JP both have
     * versions, and fi_FI has an empty one. The result is en_US with 1, ja_JP with 0, and fi_FI
     * left out.
     */
    @Override
    public List<RecoLanguage> getLanguagesByRegion(String region) {
        List<RecoLanguage> languages = new ArrayList<>();
        RecognitionLanguageManager manager = RecognitionLanguageManager.getInstance();
        // equals is called on this code, so the manager has to return a non-null value for the
        // region.
        String current = manager.getLanguageCode(region);
        for (RecoLanguage item : RecognitionLanguageManager.getInstance().getLanguages()) {
            String version = manager.getLanguageVersion(item.getKey());
            if (!version.isEmpty()) {
                languages.add(new RecoLanguage(item.getKey(), item.getName(),
                        (current.equals(item.getKey())) ? 1 : 0, item.getLogoId()));
            }
        }
        return languages;
    }

    @Override
    public void showMessage(Context context, String language) {
        // The switch compares the mapped code, so callers pass the language as they hold it.
        language = getDisplayLanguage(language);
        switch (language) {
            case "ja_JP":
                MobclickAgent.onEvent(context, "tap_edit_recognition_japanese");
                break;
            case "en_US":
                MobclickAgent.onEvent(context, "tap_edit_recognition_us");
                break;
            case "en_GB":
                MobclickAgent.onEvent(context, "tap_edit_recognition_uk");
                break;
            case "zh_HK":
                MobclickAgent.onEvent(context, "tap_edit_recognition_traditional");
                break;
            case "zh_CN":
                MobclickAgent.onEvent(context, "tap_edit_recognition_chinese");
                break;
            case "fr_FR":
                MobclickAgent.onEvent(context, "tap_edit_recognition_french");
                break;
            case "de_DE":
                MobclickAgent.onEvent(context, "tap_edit_recognition_german");
                break;
            case "it_IT":
                MobclickAgent.onEvent(context, "tap_edit_recognition_italian");
                break;
            case "fi_FI":
                MobclickAgent.onEvent(context, "tap_edit_recognition_finnish");
                break;
            // Both Norwegian codes send the same event.
            case "nb_NO":
            case "no_NO":
                MobclickAgent.onEvent(context, "tap_edit_recognition_norge");
                break;
            case "da_DK":
                MobclickAgent.onEvent(context, "tap_edit_recognition_danish");
                break;
            case "sv_SE":
                MobclickAgent.onEvent(context, "tap_edit_recognition_swedish");
                break;
            case "nl_NL":
                MobclickAgent.onEvent(context, "tap_edit_recognition_dutch");
                break;
            case "es_ES":
                MobclickAgent.onEvent(context, "tap_edit_recognition_spanish");
                break;
            // Codes not listed here send no event.
            default:
                break;
        }
    }
}
