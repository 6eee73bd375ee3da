/*
 * Small replacement of the Umeng share SDK (com.umeng.socialize), which no registry serves: not the
 * real SDK, only the members this app calls. See ShareAction.
 */
package com.umeng.socialize.bean;

/** The share and sign-in platforms this app names. */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    SINA,
    FACEBOOK,
    FACEBOOK_MESSAGER,
    TWITTER,
    WHATSAPP,
    INSTAGRAM,
    EVERNOTE,
    GOOGLEPLUS,
    MORE
}
