/*
 * Carries one bound-account entry between screens as a Parcelable: writeToParcel writes source,
 * uid and nickname, and the Parcel constructor, reached through CREATOR, reads them back in that
 * same order.
 */
package com.calnefen.rydrawing.account.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One third-party account bound to the user, as listed by the account server (source: WeChat 1,
 * QQ 3, Google 4, Facebook 5).
 */
public class ThirdPartBindingInfo implements Parcelable {

    public int source;

    public String uid;

    public String nickname;

    public ThirdPartBindingInfo() {
    }

    protected ThirdPartBindingInfo(Parcel in) {
        source = in.readInt();
        uid = in.readString();
        nickname = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor; reordering
        // either side shifts values into the wrong fields.
        dest.writeInt(source);
        dest.writeString(uid);
        dest.writeString(nickname);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ThirdPartBindingInfo> CREATOR = new Creator<ThirdPartBindingInfo>() {
        @Override
        public ThirdPartBindingInfo createFromParcel(Parcel in) {
            return new ThirdPartBindingInfo(in);
        }

        @Override
        public ThirdPartBindingInfo[] newArray(int size) {
            return new ThirdPartBindingInfo[size];
        }
    };
}
