/*
 * Builds a full-screen ad overlay inside an activity's content view and forwards taps on its image
 * and three buttons to one OnClickListener. getInstance returns a new object on each call.
 * setBackViewColor must come before init, which inflates the layout, applies the color, adds the
 * overlay hidden and wires the listeners. setBitmap, show, isShow and onConfigurationChanged work
 * on the views init created, and dismiss removes the overlay and drops the activity, so a
 * dismissed instance cannot be initialised again.
 */
package com.calnefen.rydrawing.ad;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Full-screen ad overlay added to the activity's content view.
 */
public class AdView {

    /**
     * The activity's android.R.id.content container that the overlay is added to and removed from.
     */
    private ViewGroup mAndroidContentView;
    private View mAdView;
    /**
     * Cleared by dismiss; init and onConfigurationChanged need it set.
     */
    private Activity context;
    /**
     * Read only in init, so a later setBackViewColor does not recolour an overlay already built.
     */
    private int mBackViewColor;
    private RelativeLayout mRlRoot;
    private ImageView mImgContent;
    private ImageView mImgClose;
    private ImageView mImgDownload;
    private ImageView mImgShare;
    private View mToolLayout;

    private OnClickListener mOnClickListener;

    private AdView(Activity context) {
        this.context = context;
    }

    /**
     * Returns a new AdView on each call; no instance is shared.
     */
    public static AdView getInstance(Activity context) {
        return new AdView(context);
    }

    /**
     * Each button and the image forward to mOnClickListener only when one is set, so taps before
     * setOnClickListener do nothing.
     */
    private void initListeners() {
        // consume touches so they don't reach the views underneath
        mAdView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Child views get touches before this listener, so the buttons and image still
                // receive their clicks.
                return true;
            }
        });

        mImgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onCloseBtnClick();
                }
            }
        });

        mImgDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onDownloadBtnClick();
                }
            }
        });

        mImgShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onShareBtnClick();
                }
            }
        });

        mImgContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnClickListener != null) {
                    mOnClickListener.onAdImageClick();
                }
            }
        });

    }


    /**
     * Visibility is left unchanged, so isShow keeps returning true for a dismissed instance;
     * callers drop the instance afterwards.
     */
    public void dismiss() {
        mAndroidContentView.removeView(mAdView);
        context = null;
    }


    public AdView init() {

        mAndroidContentView = (ViewGroup) context.getWindow().getDecorView().findViewById(android.R.id.content);
        // Inflated without a parent, so the match-parent params are passed to addView explicitly.
        mAdView = LayoutInflater.from(context).inflate(R.layout.note_dialog_ad_content_layout, null);
        mRlRoot = mAdView.findViewById(R.id.ad_rl_root);
        mImgContent = mAdView.findViewById(R.id.ad_img_content);
        mImgClose = mAdView.findViewById(R.id.ad_img_close);
        mImgDownload = mAdView.findViewById(R.id.ad_img_download);
        mImgShare = mAdView.findViewById(R.id.ad_img_share);
        mToolLayout = mAdView.findViewById(R.id.ad_tool_layout);
        mRlRoot.setBackgroundColor(mBackViewColor);
        ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // Added hidden; show makes it visible once the bitmap is set.
        mAdView.setVisibility(View.GONE);
        mAndroidContentView.addView(mAdView, params);
        initListeners();
        return this;
    }


    public boolean isShow() {
        return mAdView != null && mAdView.getVisibility() == View.VISIBLE;
    }

    AdView setBackViewColor(int backColor) {
        mBackViewColor = backColor;
        return this;
    }


    /**
     * A null bitmap leaves the current image in place.
     */
    public void setBitmap(Bitmap mSourceBmp) {
        if (mSourceBmp != null) {
            mImgContent.setImageBitmap(mSourceBmp);
        }
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void show() {
        mAdView.setVisibility(View.VISIBLE);
    }

    public interface OnClickListener {
        void onCloseBtnClick();

        void onDownloadBtnClick();

        void onShareBtnClick();

        void onAdImageClick();
    }

    /**
     * Reloads dimension resources for the new configuration and applies them to the close button,
     * the image, the tool row and the two tool buttons.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        Resources resources = context.getResources();
        // keys select the layout attribute each dimension resource is applied to
        Map<Integer, Integer> paramMap = new HashMap<>();
        paramMap.put(4, R.dimen.note_ad_view_close_btn_width);
        paramMap.put(5, R.dimen.note_ad_view_close_btn_height);
        LayoutParamsUtils.updateLayoutParams(resources, mImgClose, paramMap);


        paramMap.clear();
        paramMap.put(4, R.dimen.note_ad_view_content_image_width);
        paramMap.put(5, R.dimen.note_ad_view_content_image_height);
        LayoutParamsUtils.updateLayoutParams(resources, mImgContent, paramMap);

        paramMap.clear();
        paramMap.put(1, R.dimen.note_ad_view_tool_layout_top);
        LayoutParamsUtils.updateLayoutParams(resources, mToolLayout, paramMap);

        paramMap.clear();
        paramMap.put(4, R.dimen.note_ad_view_tool_btn_width);
        paramMap.put(5, R.dimen.note_ad_view_tool_btn_height);
        LayoutParamsUtils.updateLayoutParams(resources, mImgShare, paramMap);

        // The map is not cleared here, so the download button gets the share button's width and
        // height entries plus the margin entry.
        paramMap.put(2, R.dimen.note_ad_view_content_image_horizontal_margin);
        LayoutParamsUtils.updateLayoutParams(resources, mImgDownload, paramMap);
    }
}
