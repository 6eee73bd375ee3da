/*
 * Defines the request and result for the open SDK's single-video publish command, and both report
 * CMD_SINGLE_VIDEO_PUBLISH. The request carries VideoEditParams and a cover file path through one
 * flat bundle: toBundle writes codec-encoded params, base fields, targetPage and coverFile, and
 * fromBundle reads base fields, params and coverFile back. checkArgs needs valid params that are
 * either pre-checked or list only valid, existing paths, and it does not check coverFile. The
 * result adds nothing beyond its command.
 */
package app.video.command;

import android.os.Bundle;

import java.io.File;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;
import sdk.log.BundleUtils;

public class VideoPublishCommands {

    public static class VideoPublishRequest extends com.kwai.opensdk.sdk.model.base.BaseReq {

        public VideoEditParams params;
        public String coverFile;
        /**
         * Fixed at 3 with no setter; fromBundle does not read it back.
         */
        private int targetPage = 3;

        public VideoPublishRequest(Bundle bundle) {
            fromBundle(bundle);
        }

        public VideoPublishRequest() {
        }

        @Override
        public boolean checkArgs() {
            // && binds tighter than ||: pre-checked params skip both path checks, while unchecked
            // params with even one missing file fail.
            return params != null && params.isValid() && (params.isPreChecked() || allPathsValid() && allFilesExist());
        }

        private boolean allPathsValid() {
            // A null or empty list fails, so unchecked params with no paths are rejected.
            if (params.paths == null || params.paths.size() == 0) {
                return false;
            }

            if (params.paths != null && params.paths.size() > 0) {
                for (String path : params.paths) {
                    if (!ItemValidator.isValidPath(path)) {
                        return false;
                    }
                }
            }
            return true;
        }

        private boolean allFilesExist() {
            if (params.paths == null || params.paths.size() == 0) {
                return false;
            }

            if (params.paths != null && params.paths.size() > 0) {
                for (String path : params.paths) {
                    if (!new File(path).exists()) {
                        return false;
                    }
                }
            }
            return true;
        }

        @Override
        public void toBundle(Bundle bundle) {
            Bundle paramsBundle = VideoEditParams.Codec.write(params);
            // The base class writes into the codec's bundle, so its fields and the params are
            // copied over together.
            super.toBundle(paramsBundle);
            bundle.putAll(paramsBundle);
            bundle.putInt("targetPage", targetPage);
            // A null coverFile is stored as a null string entry.
            bundle.putString("coverFile", coverFile);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            params = VideoEditParams.Codec.read(bundle);
            coverFile = BundleUtils.getString(bundle, "coverFile");
        }

        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SINGLE_VIDEO_PUBLISH;
        }

        @Override
        public String getBundleKey() {
            return getCommand().getBundleKey();
        }

        public int getTargetPage() {
            return targetPage;
        }
    }

    public static class VideoPublishResult extends com.kwai.opensdk.sdk.model.base.BaseResp {

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SINGLE_VIDEO_PUBLISH;
        }

        public VideoPublishResult() {

        }

        public VideoPublishResult(Bundle data) {
            fromBundle(data);
        }
    }

}
