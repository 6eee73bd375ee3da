/*
 * Defines the request and result for the open SDK's single-video edit command, and both report
 * CMD_SINGLE_VIDEO_EDIT. The request carries VideoEditParams through one flat bundle: toBundle
 * writes codec-encoded params, base fields and targetPage, and fromBundle reads base fields and
 * then params back. checkArgs needs valid params that are either pre-checked or list only valid,
 * existing paths. The result adds nothing beyond its command.
 */
package app.video.command;

import android.os.Bundle;

import java.io.File;

import com.kwai.opensdk.sdk.constants.KwaiOpenSdkCmdEnum;

public class VideoEditCommands {

    public static class VideoEditRequest extends com.kwai.opensdk.sdk.model.base.BaseReq {

        public VideoEditParams params;
        /**
         * Fixed at 2 with no setter; fromBundle does not read it back.
         */
        private int targetPage = 2;

        public VideoEditRequest(Bundle bundle) {
            fromBundle(bundle);
        }

        public VideoEditRequest() {
        }

        @Override
        public boolean checkArgs() {
            // && binds tighter than ||, so pre-checked params skip both path checks, while
            // unchecked params need every path valid and present.
            return params != null && params.isValid() && (params.isPreChecked() || allPathsValid() && allFilesExist());
        }

        private boolean allPathsValid() {
            // A null or empty list fails here, so unchecked params with no paths are rejected.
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
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SINGLE_VIDEO_EDIT;
        }

        @Override
        public String getBundleKey() {
            return getCommand().getBundleKey();
        }

        @Override
        public void toBundle(Bundle bundle) {
            // The base class writes into the bundle the codec produced, so base fields and params
            // travel together.
            Bundle paramsBundle = VideoEditParams.Codec.write(params);
            super.toBundle(paramsBundle);
            bundle.putAll(paramsBundle);
            // Put after putAll, so it overrides any targetPage entry copied in.
            bundle.putInt("targetPage", targetPage);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            params = VideoEditParams.Codec.read(bundle);
        }

        public int getTargetPage() {
            return targetPage;
        }
    }

    public static class VideoEditResult extends com.kwai.opensdk.sdk.model.base.BaseResp {

        @Override
        public boolean checkArgs() {
            return true;
        }

        @Override
        public KwaiOpenSdkCmdEnum getCommand() {
            return KwaiOpenSdkCmdEnum.CMD_SINGLE_VIDEO_EDIT;
        }

        public VideoEditResult() {
        }

        public VideoEditResult(Bundle bundle) {
            fromBundle(bundle);
        }
    }

}
