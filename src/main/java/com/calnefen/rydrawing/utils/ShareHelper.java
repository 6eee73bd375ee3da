/*
 * Turns notes into shareable output and sends it on: images, PDFs, text files, exported videos or
 * server links go to the UMeng social SDK, a system chooser or an external app intent. Many public
 * methods follow one pattern: show the caller's ShareListener progress, do the slow work in an
 * RxJava Observable on the io scheduler, then dismiss on the main thread. Video paths instead
 * build a VideoGenerateHelper and act in its completion callback. Two static flags are shared
 * across calls: cancelled drops an image share in progress, and useAppName changes the share
 * subject.
 */
package com.calnefen.rydrawing.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.account.model.UserInfo;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.base.DrawingApplication;
import com.calnefen.rydrawing.cloud.NoteShareTask;
import com.calnefen.rydrawing.db.NoteDbHelper;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.model.PathUri;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ShareFragment;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.videokit.VideoGenerateHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.calnefen.rydrawing.component.LoginService;
import com.calnefen.videokit.listener.VideoCompletionListener;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ShareHelper {
    /**
     * Log tag for the log calls here and in ShareCallback.
     */
    static final String TAG = "k0";

    /**
     * Upper limit on items per link share. shareAsLink and shareNotes both refuse 21 or more items
     * with a toast, so 20 still passes.
     */
    public static final int MAX_VIDEO_SHARE_COUNT = 20;

    /**
     * Start of the per-user preference keys built by buildSaveKey.
     */
    private static final String SAVE_KEY_PREFIX = "note_share_save";

    /**
     * Written through setCancelled and read by the io worker in shareToMedia and doShare; volatile
     * so the worker sees the latest write. A check that finds true resets it to false and drops
     * the share.
     */
    private static volatile boolean cancelled = false;

    /**
     * When true, doShare uses the app_name string as the share subject instead of the note name.
     */
    private static boolean useAppName = false;

    private ShareHelper() {
    }

    /**
     * Stores the save option for this share type under the current user's key; hasSaveFlag reads
     * it back with a per-type default.
     */
    public static void saveShareFlag(int type, boolean isSaved) {
        String key = buildSaveKey(type);
        PreferenceHelper.getDefault().putBoolean(key, isSaved);
    }

    /**
     * 导出
     * @param activity
     * @param item
     * @param listener
     */
    public static ShareFragment createExportDialog(FragmentActivity activity, GalleryItem item,
                                                   ShareFragment.ShareListener listener) {
        ArrayList<GalleryItem> list = new ArrayList<>();

        // Any type other than 1 is treated as a category: all notes under the category's uuid are
        // loaded, sorted by its sort type, and each is wrapped in its own GalleryItem. Type 1
        // exports just the given item and records the tap_export analytics event.
        if (item.getType() != 1) {
            List<Note> notes = NoteDbHelper.getNotesByParent(item.getCategory().getUuid());
            int sortType = item.getCategory().getSortType();
            NoteUtils.sortNotes(notes, sortType);

            for (Note note : notes) {
                GalleryItem galleryItem = new GalleryItem();
                galleryItem.setNote(note);
                list.add(galleryItem);
            }
        } else {
            list.add(item);

            MobclickAgent.onEvent(activity, "tap_export");
        }

        // A category with no notes gives an empty list, so no dialog is shown and null is
        // returned; callers must handle null.
        if (list.size() > 0) {
            FragmentManager fm = activity.getSupportFragmentManager();
            ShareFragment fragment = new ShareFragment();

            fragment.show(list, activity, fm, "single", listener);
            return fragment;
        }

        return null;
    }

    /**
     * Writes the bitmap over the note's default image URI, then sends that URI in a create-note
     * intent with a custom action to an external app. Position 0 writes JPEG and other positions
     * PNG, at quality 100, which PNG ignores. Write failures are only logged; the intent is still
     * sent with the same URI.
     */
    private static void shareToYinXiangNote(Activity activity, int position, GalleryItem item,
                                            Bitmap bitmap) {
        OutputStream outputStream = null;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (position == 0) {
            format = Bitmap.CompressFormat.JPEG;
        }
        PathUri pathUri = UriUtils.getDefaultImagePathUri(activity,
                item.getNote().getImageFileName());
        try {
            outputStream = activity.getContentResolver().openOutputStream(pathUri.getUri());
            if (outputStream != null) {
                bitmap.compress(format, 100, outputStream);
                outputStream.close();
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "shareToYinXiangNote: error1 = " + e.getMessage());
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                LogUtils.error(TAG, "shareToYinXiangNote: error2 = " + e.getMessage());
            }
        }

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(pathUri.getUri());
        UserInfo userInfo = null;
        // The login service is looked up through ARouter. If it or its user is missing, the
        // nickname slot in the title is filled with an empty string.
        LoginService iLoginService =
                (LoginService) ARouter.getInstance().build("/login/service")
                        .navigation();
        if (iLoginService != null) {
            userInfo = iLoginService.getUserInfo();
        }
        String text = String.format(activity.getResources()
                .getString(R.string.H5_share_content1_android),
                userInfo != null ? userInfo.getNickname() : "");
        //com.yinxiang.action.CREATE_NEW_NOTE
        Intent intent = new Intent("com.yinxiang.action.CREATE_NEW_NOTE");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TITLE, text);
        intent.putExtra("SOURCE_APP", "RoWrite");
        intent.putExtra("EXTRA_QUICK_SEND", true);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Read access on the content URI is granted directly to the receiving package, since the
        // intent itself sets no grant flag.
        activity.grantUriPermission("com.yinxiang", (pathUri.getUri()),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);

        activity.startActivity(intent);
    }

    /**
     * Composes the note image with a watermark on the io scheduler, then shares text, image and
     * the note name as subject to the given platform on the main thread. A null bitmap ends the
     * stream with an error that is only logged, and the SDK callback ignores every outcome.
     */
    public static void shareWordAndImage(final Activity activity, final String text,
                                         final Note note, final SHARE_MEDIA media) {
        Observable.create(new ObservableOnSubscribe<UMImage>() {
            @Override
            public void subscribe(ObservableEmitter<UMImage> emitter) throws Exception {
                final Bitmap bitmap =
                        BitmapUtils.composeNoteWithWatermark(
                                MediaStoreUtils.getRoWritePath(note.getImageFileName()),
                                activity, true, note);
                if (bitmap == null) {
                    emitter.onError(new Throwable("result is null!!!"));
                    return;
                }
                UMImage umImage = new UMImage(activity, bitmap);
                emitter.onNext(umImage);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<UMImage>() {
              @Override
              public void accept(UMImage umImage) throws Exception {
                  new ShareAction(activity).setPlatform(media)
                                           .withText(text)
                                           .withMedia(umImage)
                                           .withSubject(note.getNoteName())
                                           .setCallback(new UMShareListener() {
                                               @Override
                                               public void onStart(SHARE_MEDIA share_media) {

                                               }

                                               @Override
                                               public void onResult(
                                                       SHARE_MEDIA share_media) {

                                               }

                                               @Override
                                               public void onError(
                                                       SHARE_MEDIA share_media,
                                                       Throwable throwable) {

                                               }

                                               @Override
                                               public void onCancel(
                                                       SHARE_MEDIA share_media) {

                                               }
                                           })
                                           .share();
              }
          }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                  LogUtils.error(TAG, "shareWordAndImg2Platform: error = " +
                          throwable.getMessage());
              }
          });
    }

    /**
     * Shares plain text to one platform straight from the calling thread; no outcome is reported
     * back.
     */
    public static void shareTextToPlatform(Activity activity, String text, SHARE_MEDIA media) {
        new ShareAction(activity)
                .setPlatform(media)
                .withText(text)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onResult(SHARE_MEDIA share_media) {

                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, Throwable throwable) {

                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media) {

                    }
                })
                .share();
    }

    /**
     * 单页/多页生成链接分享
     * @param items
     * @param type
     */
    public static void shareAsLink(final Activity activity, final int type,
                                   final ShareFragment.ShareListener listener,
                                   final List<GalleryItem> items) {
        // An oversized list is refused before onShow, so there is no progress to dismiss on this
        // path.
        if (items.size() > MAX_VIDEO_SHARE_COUNT) {
            ToastUtil.makeToastFromResource(activity, R.string.social_share_more_video_limit,
                    Toast.LENGTH_LONG)
                     .show();
            return;
        }
        if (listener != null) {
            listener.onShow();
        }
        // Type 3 needs a signed-in user: the login screen opens with from_ac 101 and the progress
        // shown just above is dismissed.
        if (type == 3 && !LoginHelper.isLogin()) {
            ARouter.getInstance().build("/login/login").withInt("from_ac", 101)
                   .navigation(activity);
            if (listener != null) {
                listener.onDismiss();
            }
            return;
        }
        System.currentTimeMillis();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                // This runs on the io thread, so this first dismiss is called off the main thread.
                // The observer below dismisses again on the main thread after the emit.
                if (listener != null) {
                    listener.onDismiss();
                }
                // share() blocks while the link is created, so it must stay on the io scheduler.
                NoteShareTask task = new NoteShareTask(activity, items, hasSaveFlag(type));
                NoteShareTask.ShareResult result = task.share();
                // A missing result or missing URL counts as failure. Error code 401 sends the
                // H5_view_login_share text, any other failure the network-error text, both with an
                // empty link.
                if (result == null || result.url == null) {
                    if (result != null && result.errorCode == 401) {
                        listener.onCopyLine(false, "",
                                activity.getResources().getString(R.string.H5_view_login_share));
                    } else {
                        if (listener != null) {
                            listener.onCopyLine(false, "",
                                    activity.getResources()
                                            .getString(R.string.system_msg_networking_error));
                        }
                    }
                } else {
                    if (listener != null) {
                        //地址写入剪切板
                        listener.onCopyLine(true, result.url,
                                activity.getResources()
                                        .getString(R.string.social_share_copy_link_ok));
                    }
                }
                // The single empty value is what wakes the main-thread observer to dismiss
                // progress.
                e.onNext("");
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<String>() {
              @Override
              public void onSubscribe(Disposable d) {
              }

              @Override
              public void onNext(String s) {
                  if (listener != null) {
                      listener.onDismiss();
                  }
              }

              // An exception thrown from share() or the listener ends up here and still dismisses
              // progress.
              @Override
              public void onError(Throwable e) {
                  if (listener != null) {
                      listener.onDismiss();
                  }
              }

              @Override
              public void onComplete() {
                  if (listener != null) {
                      listener.onDismiss();
                  }
              }
          });
    }

    /**
     * Builds the bitmap and hands it on; it runs on the io thread inside shareToMedia. Position 1
     * decodes the file unchanged and other positions add the watermark. cancelled is checked after
     * the decode and again after the UMImage is made; a set flag is cleared and the share is
     * dropped without any callback. SHARE_MEDIA.MORE goes to shareToYinXiangNote instead of the
     * SDK.
     */
    private static void doShare(Activity activity, String path,
                                int position, SHARE_MEDIA media, GalleryItem item) throws Exception{
        Bitmap bitmap;
        if (position == 1) {
            bitmap = BitmapUtils.decodeFileBitmap(path);
        } else {
            bitmap = BitmapUtils.createWatermarkedNote(path, activity, true, item);
        }
        if (cancelled) {
            cancelled = false;
            return;
        }
        if (media == SHARE_MEDIA.MORE){
            shareToYinXiangNote(activity, position, item, bitmap);
            return;
        }
        LogUtils.error(TAG,"doShare finished");
        UMImage umImage = new UMImage(activity, bitmap);
        if (cancelled) {
            cancelled = false;
            return;
        }
        // The subject is the note name unless setUseAppName turned on the app_name string.
        String text = item.getNote().getNoteName();
        if (useAppName) {
            text = activity.getResources().getString(R.string.app_name);
        }
        new ShareAction(activity)
                .withSubject(text)
                .withMedia(umImage)
                .setPlatform(media)
                .setCallback(new UMShareListener() {
                    @Override
                    public void onStart(SHARE_MEDIA media) {
                        LogUtils.error(TAG,"UMShareListener onStart" + media);
                    }

                    @Override
                    public void onResult(SHARE_MEDIA media) {
                        LogUtils.error(TAG,"UMShareListenersuccess");
                        // The success toast and analytics event are posted to
                        // DrawingApplication.mainHandler, so they run on that handler's thread
                        // whichever thread the SDK calls back on.
                        DrawingApplication.mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.H5_share_content7, Toast.LENGTH_LONG).show();
                                Analytics.getInstance().trackShareSuccess();
                            }
                        });
                    }

                    @Override
                    public void onError(SHARE_MEDIA media, Throwable throwable) {
                        throwable.printStackTrace();
                        LogUtils.error(TAG,"UMShareListener" + throwable);
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA media) {
                        LogUtils.error(TAG,"UMShareListener + onCancel");
                    }
                }).share();
    }

    /**
     * Only type 3 does anything: it exports a video of the first item's note and passes the result
     * URI to AwemeShareHelper. A null listener or an empty list returns early. activity must be a
     * BleBaseActivity, or the cast throws.
     */
    public static void shareVideoToPlatform(final Activity activity, final List<GalleryItem> items, int type, final ShareFragment.ShareListener listener) {
        if (listener == null || items == null || items.size() == 0) {
            return;
        }
        if (type == 3) {
            // Subscribed on the main thread. subscribe emits nothing; the work happens in the
            // export completion callback once requestExport finishes.
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                    VideoGenerateHelper helper = new VideoGenerateHelper((BleBaseActivity) activity, items.get(0).getNote());
                    helper.setCompletionListener(new VideoCompletionListener() {
                        @Override
                        public void onComplete(PathUri pathUris) {
                            ArrayList<Uri> uris = new ArrayList<>();
                            uris.add(pathUris.getUri());
                            final AwemeShareHelper shareHelper = new AwemeShareHelper();
                            shareHelper.initialize(activity);
                            shareHelper.shareUris(uris);
                        }
                    });
                    helper.requestExport(false);
                }
            }).subscribeOn(AndroidSchedulers.mainThread())
              .subscribe(new Consumer<String>() {
                  @Override
                  public void accept(String s) throws Exception {
                  }
              });
        }
    }

    /**
     * Same flow as shareVideoToPlatform, but the exported video goes to KuaiShareUtil. Only type 3
     * acts, only the first item's note is used, and activity must be a BleBaseActivity.
     */
    public static void shareVideoToApp(final Activity activity, final List<GalleryItem> items,
                                       int type, final ShareFragment.ShareListener listener) {
        if (listener == null || items == null || items.size() == 0) {
            return;
        }
        if (type == 3) {
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                    VideoGenerateHelper helper = new VideoGenerateHelper((BleBaseActivity) activity, items.get(0).getNote());
                    helper.setCompletionListener(new VideoCompletionListener() {
                        @Override
                        public void onComplete(PathUri pathUris) {
                            ArrayList<Uri> uris = new ArrayList<>();
                            uris.add(pathUris.getUri());
                            final KuaiShareUtil shareUtil = new KuaiShareUtil();
                            shareUtil.init(activity);
                            // The list holds exactly the one exported URI, so the single-video
                            // branch is the one taken.
                            if (uris.size() == 1) {
                                shareUtil.shareSingleVideo(activity, uris.get(0));
                            } else if (uris.size() > 1) {
                                shareUtil.shareMultiMediaUris(activity, uris);
                            }
                        }
                    });
                    helper.requestExport(false);
                }
            }).subscribeOn(AndroidSchedulers.mainThread())
              .subscribe(new Consumer<String>() {
                  @Override
                  public void accept(String s) throws Exception {
                  }
              });
        }
    }

    /**
     * Shares through the system chooser. Position 3 exports a video of the first item's note, and
     * appContext must then be a BleBaseActivity. Positions 0 and 1 share one image per note, and
     * position 2 shares one PDF of all items. The image and PDF files are built on the io thread,
     * and progress is dismissed on the main thread after the emit.
     */
    public static void shareBySystem(final Context appContext,
                                     final List<GalleryItem> items,
                                     final int position,
                                     final ShareFragment.ShareListener listener) {
        if (listener == null || items == null || items.size() == 0) {
            return;
        }
        if (position == 3) {
            Observable.create(new ObservableOnSubscribe<String>() {
                @Override
                public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                    VideoGenerateHelper helper = new VideoGenerateHelper((BleBaseActivity) appContext, items.get(0).getNote());
                    helper.setCompletionListener(new VideoCompletionListener() {
                        @Override
                        public void onComplete(PathUri pathUris) {
                            ArrayList<Uri> uris = new ArrayList<>();
                            final Intent shareIntent = new Intent();
                            uris.add(pathUris.getUri());
                            shareIntent.setType("video/*");
                            if (uris.size() == 1) {
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else if (uris.size() > 1) {
                                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            // The read grant lets the app chosen in the chooser open the content
                            // URI.
                            shareIntent.setFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(Intent.createChooser(shareIntent, appContext.getString(R.string.share_to)));
                            e.onNext("");
                        }
                    });
                    helper.requestExport(false);
                }
            }).subscribeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                }
            });
            return;
        }
        // Only the image and PDF paths show progress; the video path returned above without
        // calling onShow.
        listener.onShow();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                // 单张非原图时加水印
                final boolean isOriginPic = items.size() > 1 || position == 1 ? true : false;
                ArrayList<Uri> uris = new ArrayList<>();
                final Intent shareIntent = new Intent();
                switch (position) {
                    case 0:
                    case 1:
                        for (GalleryItem item : items) {
                            // A note whose source file is missing returns null and is left out of
                            // the share.
                            Uri imageUri = createImageUri(appContext,
                                    MediaStoreUtils.getRoWritePath(item.getNote().getImageFileName()), position, !isOriginPic, item);
                            if (imageUri != null) {
                                uris.add(imageUri);
                            }
                        }
                        shareIntent.setType("image/*");
                        // One URI goes as a single EXTRA_STREAM with ACTION_SEND; several go as a
                        // list with ACTION_SEND_MULTIPLE.
                        if (uris.size() == 1) {
                            shareIntent.setAction(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        } else if (uris.size() > 1) {
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        }
                        shareIntent.setFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(Intent.createChooser(shareIntent, appContext.getString(R.string.share_to)));
                        e.onNext("");
                        break;
                    case 2:
                        // The file names are passed on, but with share 2 and a non-empty items
                        // list createPdfUri draws the PDF from the items themselves.
                        final ArrayList<String> list = new ArrayList<>(items.size());
                        for (GalleryItem item : items) {
                            list.add(item.getNote().getImageFileName());
                        }
                        Uri uri = createPdfUri(appContext, list, items, 2);
                        if (uri != null) {
                            uris.add(uri);
                            shareIntent.setType("application/pdf");
                            if (uris.size() == 1) {
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                            } else if (uris.size() > 1) {
                                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                            }
                            shareIntent.setFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(Intent.createChooser(shareIntent, appContext.getString(R.string.share_to)));
                        } else {
                            LogUtils.error(TAG, "doShareBySystem  getPdfUri is null");
                        }
                        // The value is emitted even when the PDF could not be created, so the
                        // progress still closes.
                        e.onNext("");
                        e.onComplete();
                        break;
                }
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<String>() {
              @Override
              public void accept(String s) throws Exception {
                  if (listener != null) {
                      listener.onDismiss();
                  }
              }
          });
    }

    /**
     * Writes the text as UTF-8 to a new .txt file whose name holds the given name and a timestamp,
     * then offers it through a chooser. It subscribes on the main thread with no observeOn, so the
     * write runs there. Any failure, including a null txt failing in getBytes, reaches the error
     * consumer, which logs and dismisses.
     */
    public static void shareTextFile(final Context appContext, final String txt, final String name, final ShareFragment.ShareListener listener) {
        if (listener != null) {
            listener.onShow();
        }
        Observable.create(new ObservableOnSubscribe<PathUri>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<PathUri> e) throws Exception {
                String imageName = "RoWrite_txt_" + name + "_" +
                        CommonUtils.getCurrentTimestamp() + ".txt";
                PathUri uri = UriUtils.getTextPathUri(appContext, imageName, CommonUtils.getRelativeDirPath());
                OutputStream outputStream = appContext.getContentResolver()
                                                      .openOutputStream (uri.getUri(), "wa");
                if (outputStream != null) {
                    try {
                        outputStream.write(txt.getBytes("UTF-8"));
                    } finally {
                        outputStream.close();
                    }
                }
                e.onNext(uri);
                e.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<PathUri>() {
              @Override
              public void accept(PathUri uri) throws Exception {
                  if (listener != null) {
                      listener.onDismiss();
                  }
                  final Intent shareIntent = new Intent();
                  shareIntent.setType("text/plain");
                  shareIntent.setAction(Intent.ACTION_SEND);
                  shareIntent.putExtra(Intent.EXTRA_STREAM, uri.getUri());
                  shareIntent.setFlags(
                          Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                  if (txt != null) {
                      appContext.startActivity(Intent.createChooser(shareIntent, appContext.getString(R.string.share_to)));
                  }
              }
          }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                  LogUtils.error(TAG, "shareTextFile: error = " + throwable.getMessage());
                  if (listener != null) {
                      listener.onDismiss();
                  }
              }
          });
    }

    /**
     * listener must be non-null, because onShow is called without a check. The single path goes to
     * createPdfUri with share 4; there only a null items list makes it write the text PDF from
     * that path.
     */
    public static void shareNoteAsPdf(final Context appContext, final String path,
                                      final List<GalleryItem> items,
                                      final ShareFragment.ShareListener listener) {
        listener.onShow();
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                ArrayList<String> paths = new ArrayList<>(1);
                paths.add(path);
                final Intent shareIntent = new Intent();
                shareIntent.setType("application/pdf");
                shareIntent.setAction(Intent.ACTION_SEND);
                Uri uri = createPdfUri(appContext, paths, items, 4);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.setFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(Intent.createChooser(shareIntent, appContext.getString(R.string.share_to)));
                e.onNext("");
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<String>() {
              @Override
              public void accept(String s) throws Exception {
                  if (listener != null) {
                      listener.onDismiss();
                  }
              }
          });
    }

    /**
     * 长按每页->分享到微信，QQ等
     *
     * @param activity
     * @param path
     * @param position
     * @param listener
     * @param mediaIndex
     * @param items
     */
    public static void shareToMedia(final Activity activity,
                                    final String path,
                                    final int position,
                                    final ShareFragment.ShareListener listener,
                                    final int mediaIndex, final List<GalleryItem> items) {
        // Each new share clears any cancel left over from an earlier one.
        cancelled = false;
        if (items == null || items.size() == 0) {
            return;
        }
        // Position 3 takes the login-gated link share in shareNotes instead of sending an image
        // file.
        if (position == 3) {
            shareNotes(activity, path, position, listener, mediaIndex, items);
            return;
        }
        File file = new File(path);
        // A missing source file ends the call before any progress is shown.
        if (!file.exists()) {
            return;
        }
        if (listener != null) {
            listener.onShow();
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                SHARE_MEDIA media = null;
                // mediaIndex picks the SDK platform. Index 6 and anything outside 0 to 11 leave
                // media null, which dismisses and stops when a listener is present. Index 11 picks
                // MORE, which doShare routes to shareToYinXiangNote.
                switch (mediaIndex) {
                    case 0:
                        media = SHARE_MEDIA.WEIXIN_CIRCLE;
                        break;
                    case 1:
                        media = SHARE_MEDIA.WEIXIN;
                        break;
                    case 2:
                        media = SHARE_MEDIA.FACEBOOK;
                        break;
                    case 3:
                        media = SHARE_MEDIA.FACEBOOK_MESSAGER;
                        break;
                    case 4:
                        media = SHARE_MEDIA.TWITTER;
                        break;
                    case 5:
                        media = SHARE_MEDIA.INSTAGRAM;
                        break;
                    case 7:
                        media = SHARE_MEDIA.QQ;
                        break;
                    case 8:
                        media = SHARE_MEDIA.SINA;
                        break;
                    case 9:
                        media = SHARE_MEDIA.WHATSAPP;
                        break;
                    case 10:
                        media = SHARE_MEDIA.EVERNOTE;
                        break;
                    case 11:
                        media = SHARE_MEDIA.MORE;
                        break;
                }
                if (media == null && listener != null) {
                    listener.onDismiss();
                    return;
                }

                // A cancel that arrives before the slow bitmap work starts stops here without
                // emitting.
                if (cancelled) {
                    cancelled = false;
                    return;
                }
                // Only the first item is shared, and its image comes from the given path.
                doShare(activity, path, position, media, items.get(0));
                e.onNext("");
                e.onComplete();

            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Consumer<String>() {
              @Override
              public void accept(String s) throws Exception {
                  if (listener != null) {
                      listener.onDismiss();
                  }
              }
          }, new Consumer<Throwable>() {
              @Override
              public void accept(Throwable throwable) throws Exception {
                  // Exceptions from doShare, such as a failed decode, are logged here and the
                  // progress is dismissed.
                  LogUtils.error(TAG, "shareToMedia: error = " + throwable.getMessage());
                  if (listener != null) {
                      listener.onDismiss();
                  }
              }
          });
    }

    /**
     * Runs a link share of all items through ShareTask on the io thread. shareToMedia only calls
     * it with position 3, which requires a login. It also allows at most MAX_VIDEO_SHARE_COUNT
     * items. onNext, onError and onComplete each dismiss the progress.
     */
    private static void shareNotes(final Activity activity, final String path,
                                   final int position,
                                   final ShareFragment.ShareListener listener,
                                   final int mediaIndex, final List<GalleryItem> items) {
        // navigateToLogin opens the login screen and reports the failure to the listener before
        // progress is ever shown.
        if (position == 3 && !LoginHelper.isLogin()) {
            navigateToLogin(activity, listener);
            return;
        }

        if (items.size() > MAX_VIDEO_SHARE_COUNT) {
            ToastUtil.makeToastFromResource(activity, R.string.social_share_more_video_limit,
                    Toast.LENGTH_LONG)
                     .show();
            return;
        }

        if (listener != null) {
            listener.onShow();
        }
        Observable.create(new ShareTask(activity, items, mediaIndex, listener, position))
                  .subscribeOn(Schedulers.io())
                  .observeOn(AndroidSchedulers.mainThread())
                  .subscribe(new Observer<String>() {
                      @Override
                      public void onSubscribe(Disposable d) {
                      }

                      @Override
                      public void onNext(String s) {
                          if (listener != null) {
                              listener.onDismiss();
                          }
                      }

                      @Override
                      public void onError(Throwable e) {
                          LogUtils.error(TAG, "onError E:" + e.toString());
                          if (listener != null) {
                              listener.onDismiss();
                          }
                      }

                      @Override
                      public void onComplete() {
                          if (listener != null) {
                              listener.onDismiss();
                          }
                      }
                  });
    }

    /**
     * Creates a timestamped PDF entry and fills it by mode. share 2 with items draws the gallery
     * pages, and a null items list draws the text at imagePaths.get(0). Any other combination
     * writes nothing into the stream. Errors are logged and the URI is still returned; only a null
     * PathUri gives null.
     */
    private static Uri createPdfUri(Context context, List<String> imagePaths, List<GalleryItem> items, int share) {
        String imageName = "RoWrite_pdf_" + CommonUtils.getCurrentTimestamp() + ".pdf";
        PathUri pathUri = UriUtils.getPdfPathUri(context, imageName, CommonUtils.getRelativeDirPath());
        if (pathUri == null) {
            return null;
        }
        try (OutputStream outputStream = context.getContentResolver().openOutputStream(pathUri.getUri())) {
            if (share == 2 && items != null && items.size() > 0) {
                PdfExportUtils.writeGalleryPdf(context, items, outputStream);
            } else if (items == null) {
                PdfExportUtils.writeTextPdfToStream(imagePaths.get(0), outputStream);
            }
            // When a filesystem path is known, the file is scanned so the media index lists it as
            // application/pdf.
            if (!TextUtils.isEmpty(pathUri.getAbsolutePath())) {
                MediaScannerConnection.scanFile(context,
                        new String[]{pathUri.getAbsolutePath()},
                        new String[]{"application/pdf"},
                        null);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "getPdfUri: error = " + e.getMessage());
        }
        return pathUri.getUri();
    }

    /**
     * Joins the prefix, the type and the user id: type 3 for uid 42 gives note_share_save342, so
     * each user keeps separate flags per type.
     */
    private static String buildSaveKey(int type) {
        return SAVE_KEY_PREFIX + type + LoginHelper.getUid();
    }

    public static boolean hasSaveFlag(int type) {
        String key = buildSaveKey(type);
        // With nothing stored, type 3 defaults to saved and every other type to not saved.
        boolean videoDefaultValue = type == 3;
        return PreferenceHelper.getDefault().getBooleanOrDefault(key, videoDefaultValue);
    }

    /**
     * Renders one note into a new image entry and returns its URI, or null when the source file is
     * missing. For its callers, position 0 writes JPEG into a .jpg name and position 1 writes PNG
     * into a .png name. The watermark is skipped only when position is 1 and addWatermark is
     * false.
     */
    private static Uri createImageUri(Context context, String path,
                                      int position,
                                      boolean addWatermark, GalleryItem item) {
        File file = new File(path);
        if (!file.exists()) {
            return null;
        }
        Bitmap bitmap;
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        if (position == 0) {
            format = Bitmap.CompressFormat.JPEG;
        }
        if (position == 1 && !addWatermark) {
            bitmap = BitmapUtils.decodeFileBitmap(path);
        } else {
            bitmap = BitmapUtils.createWatermarkedNote(path, context, true, item);
        }
        String name = "ry_temp." + (position == 1
                ? "png" : "jpg");
        PathUri pathUri = UriUtils.getImagePathUri(context, CommonUtils.getCurrentTimestamp() + name,
                CommonUtils.getRelativeDirPath());
        OutputStream outputStream = null;
        try {
            outputStream = context.getContentResolver().openOutputStream(pathUri.getUri());
            if (outputStream != null) {
                bitmap.compress(format, 100, outputStream);
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Below Android 10 the saved file is also registered with the gallery by path. From
        // Android 10 on, the entry is left as created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            CommonUtils.saveImageToGallery(context, pathUri.getAbsolutePath(), name);
        }
        return pathUri.getUri();
    }

    /**
     * On Android 7 and above, gets a content URI from the app's FileProvider authority. If the
     * resolver reports a video MIME type for it, the matching MediaStore video URI is used
     * instead. Older versions get a plain file URI.
     */
    private static Uri getUriForFile(Context context, File file) {
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //通过FileProvider创建一个content类型的Uri(android 7.0需要这样的方法跨应用访问)
            imageUri = FileProvider.getUriForFile(context,
                    "com.calnefen.rydrawing.fileprovider", file);

            final ContentResolver cr = context.getContentResolver();
            // A null or empty provider URI makes the same FileProvider call once more, with no
            // MIME check.
            if (!(imageUri != null && !TextUtils.isEmpty(imageUri.toString()))) {
                imageUri = FileProvider.getUriForFile(context,
                        "com.calnefen.rydrawing.fileprovider", file);
            } else {
                String mimeType = cr.getType(imageUri);
                if (!TextUtils.isEmpty(mimeType) && mimeType.contains("video/")) {
                    imageUri = getVideoUri(context, file);
                }
            }
            LogUtils.info(TAG, "getUriByFile :" + imageUri);
        } else {
            imageUri = Uri.fromFile(file);
        }

        return imageUri;
    }

    public static Uri getVideoUri(Context context, File file) {
        final String videoPath = file.getAbsolutePath();
        final ContentResolver mContentResolver = context.getContentResolver();
        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        final String WHERE_CLAUSE = MediaStore.Video.Media.DATA + "=? ";
        Cursor cursor = mContentResolver.query(uri,
                new String[]{
                        MediaStore.Video.Media._ID
                },
                WHERE_CLAUSE,
                new String[]{videoPath},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
            cursor.close();
            final Uri uriTemp = Uri.parse("content://media/external/video/media");
            return Uri.withAppendedPath(uriTemp, "" + id);
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Video.Media.DATA, videoPath);
                return context.getContentResolver()
                              .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            }
            return null;
        }
    }

    /**
     * Opens the login screen with from_ac 101 and reports a failed result carrying the
     * H5_view_login_share text.
     */
    private static void navigateToLogin(Activity activity, ShareFragment.ShareListener listener) {
        ARouter.getInstance().build("/login/login").withInt("from_ac", 101)
               .navigation(activity);
        if (listener != null) {
            listener.onResult(false, activity.getResources().getString(R.string.H5_view_login_share));
        }
    }

    /**
     * Saves items to device storage in the background. It returns true as soon as the work is
     * scheduled, and false when listener or items are missing. Progress is shown and dismissed
     * only for more than one item. Type 2 writes one PDF of all items, type 1 saves each page as
     * decoded, and other types watermark each page. Success reaches onResult on the main thread;
     * errors only dismiss.
     */
    public static boolean saveToGallery(final Activity activity, final List<GalleryItem> items,
                                        final int type, final ShareFragment.ShareListener listener) {
        if (listener == null || items == null || items.size() == 0) {
            return false;
        }
        if (items.size() > 1) {
            listener.onShow();
        }
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> e) throws Exception {
                String outPut = "";
                if (type == 2) {
                    String imageName = "RoWrite_pdf_" +
                            CommonUtils.getCurrentTimestamp() + ".pdf";
                    PathUri pathUri = UriUtils.getPdfPathUri(activity, imageName, CommonUtils.getRelativeDirPath());
                    if (pathUri != null) {
                        // The stream closes at the end of this block, before the file is scanned.
                        try (OutputStream outputStream = activity.getContentResolver().openOutputStream(pathUri.getUri())) {
                            PdfExportUtils.writePdfToStream(activity, items, outputStream);
                        }
                        // The path shown to the user is the absolute path when known, else one
                        // built from the Downloads directory name, the relative dir and the file
                        // name. With a null PathUri it stays empty.
                        if (!TextUtils.isEmpty(pathUri.getAbsolutePath())) {
                            MediaScannerConnection.scanFile(activity,
                                    new String[]{pathUri.getAbsolutePath()},
                                    new String[]{"application/pdf"},
                                    null);
                            outPut = pathUri.getAbsolutePath();
                        } else {
                            outPut = Environment.DIRECTORY_DOWNLOADS + File.separator + CommonUtils.getRelativeDirPath() + imageName;
                        }
                    }
                } else {
                    for (GalleryItem item : items) {
                        Bitmap bitmap = null;
                        if (type == 1) {
                            bitmap = BitmapUtils.decodeFileBitmap(MediaStoreUtils.getRoWritePath(item.getNote().getImageFileName()));
                        } else {
                            bitmap = BitmapUtils.createWatermarkedNote(MediaStoreUtils.getRoWritePath(item.getNote().getImageFileName()),
                                    activity, true, item);
                        }
                        // Each page is saved on its own, with the type passed through to
                        // MediaStoreUtils.
                        MediaStoreUtils.saveBitmap(activity, bitmap, type);
                    }
                }
                e.onNext(outPut);
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(new Observer<String>() {
              @Override
              public void onSubscribe(@NonNull Disposable d) {
              }

              @Override
              public void onNext(@NonNull String outPutFile) {
                  if (listener != null) {
                      // This dismiss matches the onShow above, which only ran for more than one
                      // item.
                      if (items.size() > 1) {
                          listener.onDismiss();
                      }
                      String path = "";
                      if (type == 2) {
                          // For PDFs the message is the path tip followed by the output path; for
                          // images it is a fixed saved text.
                          path = activity.getString(R.string.social_share_pdf_save_path_tips_android) + outPutFile;
                      } else {
                          path = activity.getString(R.string.social_share_img_saved);
                      }
                      listener.onResult(true, path);
                  }
              }

              @Override
              public void onError(@NonNull Throwable e) {
                  if (listener != null && items.size() > 1) {
                      listener.onDismiss();
                  }
              }

              @Override
              public void onComplete() {

              }
          });
        return true;
    }

    /**
     * Starts a video export of the note and returns true at once; the listener is not used.
     * activity must be a BleBaseActivity.
     */
    public static boolean exportVideo(final Activity activity, final Note note,
                                      final ShareFragment.ShareListener listener, final boolean ignoreGrantPermission) {
        VideoGenerateHelper helper = new VideoGenerateHelper((BleBaseActivity) activity, note);
        helper.requestExport(ignoreGrantPermission);
        return true;
    }

    /**
     * 分享时使用app名称作为分享主题.
     */
    public static synchronized void setUseAppName(boolean appName) {
        // The flag stays in effect for all later doShare calls until it is set again.
        useAppName = appName;
    }

    /**
     * 标记取消正在进行的分享.
     */
    public static void setCancelled(boolean cancelled) {
        // shareToMedia also clears this at the start of each share, so it only affects the share
        // already in progress.
        ShareHelper.cancelled = cancelled;
    }
}
