package base;

import android.os.Bundle;

/**
 * A request handed to the Douyin app in a Bundle (the share SDK's base request, as the copied
 * sdk.share classes name it): who asks (callerPackage, localEntry, the activity that gets the
 * answer) and extras for the other side.
 */
public abstract class BaseRequest {

    public String callerPackage;

    public String localEntry;

    public Bundle extras;

    /**
     * The request's type code, written with it.
     */
    public abstract int getType();

    /**
     * A request can be sent once it knows its type; subclasses ask for more.
     */
    public boolean isValid() {
        return getType() > 0;
    }

    public void readFrom(Bundle bundle) {
        callerPackage = bundle.getString("_aweme_share_contact_caller_package");
        localEntry = bundle.getString("_aweme_share_contact_caller_local_entry");
        extras = bundle.getBundle("_aweme_share_contact_params_extra");
    }

    public void writeTo(Bundle bundle) {
        bundle.putString("_aweme_share_contact_caller_package", callerPackage);
        bundle.putString("_aweme_share_contact_caller_local_entry", localEntry);
        bundle.putBundle("_aweme_share_contact_params_extra", extras);
    }
}
