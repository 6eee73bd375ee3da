package com.calnefen.rydrawing.account.model;

/**
 * A third-party profile (WeChat 1, QQ 3, Google 4, Facebook 5) as sent to the account server to
 * log in with it or bind it to the signed-in account (userId, bindingFlag 1).
 */
public class ThirdPartLoginInfo {

    private Long userId;

    private String uid;

    private String nickname;

    private String headImgUrl;

    private int sex;

    private int source;

    private int bindingFlag;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setBindingFlag(int bindingFlag) {
        this.bindingFlag = bindingFlag;
    }

    /**
     * The platform's name, as reported to analytics with the sign-in.
     */
    public String getSourceText() {
        switch (source) {
            case 1:
                return "WeChat";
            case 3:
                return "QQ";
            case 4:
                return "Google";
            case 5:
                return "Facebook";
            default:
                return "";
        }
    }
}
