/*
 * Drives a crop screen built around ImageCropView. initData loads the intent URI with Glide into a
 * fixed 1080 by 1512 target and sets it as the background. It also subscribes to the RxBus for a
 * BitmapHolder, whose bitmap becomes the foreground. The buttons then reset, rotate, cancel or
 * confirm. Confirm asks the view for the cropped bitmap and writes it under the app files
 * directory. It reports only the generated file name, so callers must rebuild the path from that
 * directory and the RoWrite folder.
 */
package com.calnefen.rydrawing.activity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calnefen.rydrawing.R;
import com.calnefen.rydrawing.base.BaseActivity;
import app.data.model.RxBus;
import app.data.model.BitmapHolder;
import com.calnefen.rydrawing.utils.FileUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.StatusBarUtils;
import com.calnefen.rydrawing.widget.drawingview.ImageCropView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Crop screen. The intent URI is loaded as the background and a BitmapHolder supplies the
 * foreground. Confirm saves the crop as a JPEG and returns its file name under EXTRA_IMAGE_KEY.
 */
public class ImageCropActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "ImageCropActivity";
    /**
     * The extra holds a bare file name, a random UUID followed by .jpg, not a path.
     */
    public static final String EXTRA_IMAGE_KEY = "ImgKey";

    private ImageView cancelButton;
    private ImageView confirmButton;
    private ImageCropView cropView;
    private ImageView resetButton;
    private ImageView rotateButton;

    private Uri imageUri;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_crop);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void setStatusBarColor(Activity activity) {
        StatusBarUtils.setStatusBarColor(this, R.color.color_ececec);
    }

    private void initViews() {
        cancelButton = findViewById(R.id.iv_cancel);
        confirmButton = findViewById(R.id.iv_confirm);
        cropView = findViewById(R.id.view_crop_image);
        resetButton = findViewById(R.id.iv_reset);
        rotateButton = findViewById(R.id.iv_rotate);
    }

    private void initData() {
        imageUri = getIntent().getData();
        if (null == imageUri) {
            finish();
        }
        // Skips the disk cache and fits the image inside 1080 by 1512 while keeping its aspect
        // ratio, so the background bitmap is at most that size.
        Glide.with(this)
                      .asBitmap()
                      .load(imageUri)
                      .dontAnimate()
                      .diskCacheStrategy(DiskCacheStrategy.NONE)
                      .fitCenter()
                      .into(new CustomTarget<Bitmap>(1080, 1512) {
                          @Override
                          public void onResourceReady(Bitmap resource,
                                                      Transition<? super Bitmap> glideAnimation) {
                              LogUtils.log(TAG, "onResourceReady: width -> " + resource.getWidth() + "height ->" + " " +
                                      resource.getHeight());
                              // Glide calls this target on the main thread, so the view can be
                              // updated directly.
                              cropView.setBackground(resource);
                          }

                          @Override
                          public void onLoadCleared(@Nullable Drawable placeholder) {
                          }
                      });

        // Observed on the main thread because the consumer touches cropView; bindUntilEvent ends
        // the subscription when the activity reaches DESTROY.
        RxBus.getInstance()
                .toObservable(BitmapHolder.class)
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BitmapHolder>() {
                    @Override
                    public void accept(BitmapHolder pickedImageEvent) throws Exception {
                        LogUtils.log(TAG, "post sticky accept: " + pickedImageEvent.bitmap);
                        cropView.setForeground(pickedImageEvent.bitmap);
                        RxBus.getInstance().removeStickyEvent(BitmapHolder.class);
                    }
                });

    }

    private void initListeners() {
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancel:
                cancelCrop();
                break;
            case R.id.iv_confirm:
                confirmCrop();
                break;
            case R.id.iv_reset:
                resetCrop();
                break;
            case R.id.iv_rotate:
                rotateCrop();
                break;
            default:
                break;
        }
    }

    private void cancelCrop() {
        // Cancel reports RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    private void confirmCrop() {
        Bitmap bitmap = cropView.cropBitmap();
        // A random UUID name gives each confirmed crop its own file, so an earlier one is not
        // overwritten.
        String key = UUID.randomUUID() + ".jpg";
        // If saving fails, no result is set, so the caller gets the default RESULT_CANCELED when
        // the activity finishes.
        if (saveBitmap(bitmap, key)) {
            Intent data = new Intent();
            data.putExtra(EXTRA_IMAGE_KEY, key);
            setResult(RESULT_OK, data);
        }

        finish();
    }

    private void resetCrop() {
        cropView.resetTransform();
    }

    private void rotateCrop() {
        cropView.rotate90();
    }

    /**
     * Returns true only after the JPEG is written at quality 60 into the RoWrite folder. It
     * returns false if the directory cannot be created or if opening or closing the stream throws
     * an IOException.
     */
    private boolean saveBitmap(Bitmap bitmap, String key) {
        // The folder lives in internal app storage under getFilesDir, which is the base a caller
        // needs to turn the returned key into a File.
        File imageDir = new File(getFilesDir(), "RoWrite");
        if (FileUtils.createOrExistsDir(imageDir)) {
            File imageFile = new File(imageDir, key);

            try {
                FileOutputStream outputStream = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
                outputStream.close();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }
}
