/*
 * Small replacement of the Umeng share SDK (com.umeng.socialize), which no registry serves: not the
 * real SDK, only the members this app calls. share() hands the content to the platform's app by an
 * Android ACTION_SEND intent, with that app's package where one is known (else through the system
 * chooser), and reports to the listener on the main looper: onStart, then onResult once the app was
 * started, or onError when it is not installed or cannot be started (messages carry Umeng's error
 * codes: 2003 share failed, 2008 not installed). onCancel never comes, since an intent tells nothing
 * of what the user did in the other app. An image goes as a file Uri of a PNG in the cache folder.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.io.File;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA platform;
    private String text;
    private String subject;
    private UMImage image;
    private UMWeb web;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Text, then the link's title, description and address, one a line, go as EXTRA_TEXT; the
     * subject as EXTRA_SUBJECT; an image as EXTRA_STREAM (type image/*, else text/plain). The image
     * file is written on the calling thread; the hand-off and the callbacks run on the main looper.
     */
    public void share() {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        StringBuilder body = new StringBuilder();
        appendLine(body, text);
        if (web != null) {
            appendLine(body, web.getTitle());
            appendLine(body, web.getDescription());
            appendLine(body, web.toUrl());
        }
        if (body.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        }
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        Throwable failure = null;
        if (image != null) {
            File file = image.asFileImage();
            if (file == null) {
                failure = new Throwable("2003 share failed: the image could not be written");
            } else {
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } else {
            intent.setType("text/plain");
        }
        final Throwable error = failure;
        final SHARE_MEDIA media = platform;
        final UMShareListener listener = callback;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStart(media);
            if (error != null) {
                listener.onError(media, error);
                return;
            }
            Intent target = intent;
            String pkg = packageOf(media);
            if (pkg == null) {
                target = Intent.createChooser(intent, null);
            } else {
                intent.setPackage(pkg);
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    listener.onError(media, new Throwable("2008 not installed: " + pkg));
                    return;
                }
            }
            try {
                activity.startActivity(target);
            } catch (RuntimeException e) {
                listener.onError(media, new Throwable("2003 share failed: " + e, e));
                return;
            }
            listener.onResult(media);
        });
    }

    private static void appendLine(StringBuilder body, String line) {
        if (line != null && !line.isEmpty()) {
            if (body.length() > 0) {
                body.append('\n');
            }
            body.append(line);
        }
    }

    /** The Android package of the platform's app; null for MORE and platforms without one here. */
    static String packageOf(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
                return "com.tencent.mm";
            case QQ:
                return "com.tencent.mobileqq";
            case SINA:
                return "com.sina.weibo";
            case FACEBOOK:
                return "com.facebook.katana";
            case FACEBOOK_MESSAGER:
                return "com.facebook.orca";
            case TWITTER:
                return "com.twitter.android";
            case WHATSAPP:
                return "com.whatsapp";
            case INSTAGRAM:
                return "com.instagram.android";
            case EVERNOTE:
                return "com.evernote";
            default:
                return null;
        }
    }
}
