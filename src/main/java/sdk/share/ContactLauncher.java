/*
 * Builds an explicit intent that sends a contact-share request to an activity in another app, and
 * starts it for a result with request code 101. The request's fields, the stored client key and a
 * default caller entry are packed into one Bundle before launch.
 */
package sdk.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import resolver.ComponentResolver;

public class ContactLauncher extends com.bytedance.sdk.open.douyin.ShareToContactImpl {
    private Activity activity;
    private String clientKey;

    public ContactLauncher(Activity activity,String clientKey) {
        this.activity = activity;
        this.clientKey = clientKey;
    }

    public void launch(String fromEntry, String packageStr, String contactEntry, ContactParams.ContactRequest contactRequest) {
        // Returns silently, with no launch and no error, when the package is null or empty, the
        // request or activity is null, or the request fails its own validity check.
        if (TextUtils.isEmpty(packageStr) || contactRequest == null || activity == null) {
            return;
        }

        if (!contactRequest.isValid()) {
            return;
        }

        Bundle mbundle = new Bundle();
        contactRequest.writeTo(mbundle);
        // Put after writeTo, so this launcher's key replaces any clientKey the request wrote under
        // the same key.
        mbundle.putString("_aweme_open_sdk_share_contact_client_key", this.clientKey);

        // Filled only when the request has no local entry; package a.b with fromEntry E gives
        // a.b.E.
        if (TextUtils.isEmpty(contactRequest.localEntry)) {
            mbundle.putString("_aweme_share_contact_caller_local_entry", activity.getPackageName() + "." + fromEntry);
        }

        Bundle extras = contactRequest.extras;
        if (extras != null) {
            mbundle.putBundle("_aweme_share_contact_params_extra", extras);
        }

        Intent intent = new Intent();
        // The target class name comes from ComponentResolver for the given package and
        // contactEntry.
        intent.setComponent(new ComponentName(packageStr, ComponentResolver.resolve(packageStr, contactEntry)));
        intent.putExtras(mbundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivityForResult(intent, 101);
    }
}
