/*
 * Small replacement of the Kuaishou (Kwai) open SDK (com.kwai.opensdk), which no registry serves: not
 * the real SDK, only the members this app calls. See sdk.openapi.KwaiOpenAPI.
 */
package com.kwai.opensdk.sdk.model.postshare;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The media of a share request: file paths, and a tag, a no-fallback flag and extra info. */
public class PostShareMediaInfo {
    public ArrayList<String> mMultiMediaAssets;
    public String mTag;
    public boolean mDisableFallback;
    public String mExtraInfo;

    /** True when there are at least min paths and each is a file. */
    static boolean hasFiles(PostShareMediaInfo info, int min) {
        if (info == null || info.mMultiMediaAssets == null || info.mMultiMediaAssets.size() < min) {
            return false;
        }
        List<String> paths = info.mMultiMediaAssets;
        for (String path : paths) {
            if (path == null || !new File(path).isFile()) {
                return false;
            }
        }
        return true;
    }
}
