/*
 * Defines the request and response messages of a contact-share exchange, and how each is stored in
 * and rebuilt from an Android Bundle under fixed string keys. A request, type 5, carries its
 * client and state keys, caller media content and share extras. A response, type 6, carries an
 * error code, error message, extras and a state key.
 */
package sdk.share;

import android.os.Bundle;
import app.share.ShareContact;
import com.bytedance.sdk.open.aweme.base.MediaContent;
import base.BaseRequest;
import base.BaseResponse;

public class ContactParams {

    public static class ContactRequest extends BaseRequest {
        public String clientKey;
        public String stateKey;
        public MediaContent callerInfo;
        public ShareContact shareExtras;

        public ContactRequest() {

        }

        /**
         * Fills every field straight from the bundle, so a null bundle fails inside readFrom.
         */
        public ContactRequest(Bundle bundle) {
            readFrom(bundle);
        }

        @Override
        public int getType() {
            return 5;
        }

        @Override
        public void readFrom(Bundle bundle) {
            // callerPackage, extras and localEntry are fields inherited from BaseRequest.
            this.callerPackage = bundle.getString("_aweme_share_contact_caller_package");
            this.extras = bundle.getBundle("_aweme_share_contact_params_extra");
            this.localEntry = bundle.getString("_aweme_share_contact_caller_local_entry");
            this.clientKey = bundle.getString("_aweme_open_sdk_share_contact_client_key");
            this.callerInfo = MediaContent.Builder.fromBundle(bundle);
            this.shareExtras = ShareContact.fromBundle(bundle);
            // Unlike the other strings, which stay null, stateKey becomes an empty string when its
            // key is absent.
            this.stateKey = bundle.getString("_aweme_open_sdk_share_contact_state_key", "");

        }
        @Override
        public void writeTo(Bundle bundle) {
            // Base fields are written first. The request's own keys are added after them.
            super.writeTo(bundle);
            // Both classes store their getType value, 5 or 6, under this same key.
            bundle.putInt("_aweme_share_contact_params_type", getType());
            bundle.putBundle("_aweme_share_contact_params_extra", this.extras);
            bundle.putString("_aweme_share_contact_from_entry",this.localEntry);
            bundle.putString("_aweme_open_sdk_share_contact_state_key",this.stateKey);
            bundle.putString("_aweme_open_sdk_share_contact_client_key",this.clientKey);
            // Caller media content and share extras are merged flat into the same bundle, each
            // only when non-null, so their keys sit beside the request's own.
            if (callerInfo != null) {
                Bundle callerBundle = MediaContent.Builder.toBundle(callerInfo);
                bundle.putAll(callerBundle);
            }

            if (shareExtras != null) {
                shareExtras.saveToBundle(bundle);
            }
        }
    }
    public static class ContactResponse extends BaseResponse {
        public String stateKey;

        public ContactResponse() {

        }

        public ContactResponse(Bundle bundle) {
            readFrom(bundle);
        }

        @Override
        public int getType() {
            return 6;
        }

        @Override
        public void readFrom(Bundle bundle) {
            // getInt yields 0 when the error-code key is absent.
            this.errorCode = bundle.getInt("_aweme_share_contact_params_error_code");
            this.errorMsg = bundle.getString("_aweme_share_contact_params_error_msg");
            this.extras = bundle.getBundle("_aweme_share_contact_params_extra");
            this.stateKey = bundle.getString("_aweme_open_sdk_share_contact_state_key");
        }

        @Override
        public void writeTo(Bundle bundle) {
            bundle.putInt("_aweme_share_contact_params_error_code", this.errorCode);
            bundle.putString("_aweme_share_contact_params_error_msg", this.errorMsg);
            bundle.putInt("_aweme_share_contact_params_type", getType());
            bundle.putBundle("_aweme_share_contact_params_extra", this.extras);
        }
    }
}
