/*
 * Runs the home gallery screen: a looping pager of category pages with a line indicator, a title
 * and starred-notes row under it, header buttons, floating and pop-up ads, and one-time guides. It
 * is the view side of an MVP contract. The presenter drives it through the view methods, many of
 * which open other screens, dialogs or popups, while clicks, activity results and lifecycle
 * callbacks go back to the presenter. Opening a category plays a book-cover animation on a
 * temporary CoverView laid over the activity content. The presenter opens the item once that cover
 * reports opened, and onResume plays the closing animation over the current page's cover before
 * removing it. Guides run one after another on a main-thread handler, each shown once as recorded
 * in preferences.
 */
package com.calnefen.rydrawing.ui.home.gallery;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.calnefen.rydrawing.account.GlideApp;
import com.calnefen.rydrawing.activity.ConnectionActivity;
import com.calnefen.rydrawing.activity.DebugActivity;
import com.calnefen.rydrawing.activity.NoteGalleryActivity;
import com.calnefen.rydrawing.activity.SalonActivity;
import com.calnefen.rydrawing.activity.SearchActivity;
import com.calnefen.rydrawing.ad.AdManager;
import com.calnefen.rydrawing.adapter.GenericListAdapter;
import com.calnefen.rydrawing.base.BaseEventFragment;
import com.calnefen.rydrawing.base.BaseFragment;
import com.calnefen.mvp.base.MvpView;
import com.calnefen.rydrawing.ble.BleManager;
import com.calnefen.rydrawing.model.Category;
import com.calnefen.rydrawing.model.Note;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.ui.category.info.CategoryInfoActivity;
import com.calnefen.rydrawing.ui.category.manage.AllCategoryActivity;
import com.calnefen.rydrawing.utils.AppConfig;
import com.calnefen.rydrawing.utils.CommonUtils;
import com.calnefen.rydrawing.utils.KeywordHighlighter;
import com.calnefen.rydrawing.utils.LayoutParamsUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.PreferenceHelper;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.ToastUtil;
import com.calnefen.rydrawing.widget.InterceptableRelativeLayout;
import com.calnefen.rydrawing.widget.coverview.CoverView;
import com.calnefen.rydrawing.widget.coverview.ViewBounds;
import com.calnefen.rydrawing.widget.dialog.CommonDialog;
import com.calnefen.rydrawing.widget.guideview.GuideCallbacks;
import com.calnefen.rydrawing.widget.guideview.GuideView;
import com.calnefen.rydrawing.widget.popup.ConnectAnimPopupWindow;
import com.calnefen.rydrawing.widget.popup.StarNotesPopup;
import com.calnefen.rydrawing.widget.smoothlyprogressbar.SmoothProgressBar;
import com.yanzhenjie.permission.AndPermission;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.calnefen.rydrawing.ble.event.BleEvent;
import com.calnefen.rydrawing.ble.event.DeviceStateEvent;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.DummyPagerTitleView;

public class GalleryFragment extends BaseEventFragment<GalleryPresenter> implements GalleryContract.GalleryView, View.OnClickListener {
    public static final String TAG = "GalleryMvpFragment";

    /**
     * The current sync prompt built by scrollTo. It is non-null while that prompt is on screen,
     * because its dismiss listener clears the field; isEditMode and notifyDataChanged test it.
     */
    private Dialog syncDialog;
    private com.calnefen.rydrawing.widget.popup.ConnectAnimPopupWindow connectPopup;
    private com.calnefen.rydrawing.widget.popup.StarNotesPopup starredNotesPopup;
    private GuideView guideView;
    /**
     * Runs the delayed guide runnables on the main thread; onDestroy drops anything still queued.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delay in milliseconds before a guide appears: 800 for the first one, then 200 once any guide
     * has been dismissed, so later guides follow quickly.
     */
    private long guideDelay = 800;
    private WindowManager windowManager;
    /**
     * Built on the first call to finishActivity and reused afterwards.
     */
    private CommonDialog loginDialog;
    private View floatAdLayout;
    private ImageView floatAdContentView;
    private View floatAdCloseView;

    /**
     * Starts the guides once storage permission allows, and gives the pager its adapter. When
     * requestStoragePermission returns true the guides start at once; otherwise the runnable
     * handed to it is what starts them. showCategories later fills the adapter and sets it on the
     * pager again.
     */
    @Override
    protected void initArguments(Bundle args) {
        setupPlaceholder();

        if (CommonUtils.requestStoragePermission(activity, new Runnable() {
            @Override
            public void run() {
                showGuides();
            }
        })) {
            showGuides();
        }

        categoryAdapter = new CategoryPagerAdapter(getContext());

        categoryAdapter.setOnCategoryClickListener(categoryClickListener);
        categoryViewPager.setAdapter(categoryAdapter);

        presenter.release();

        initAdManager();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.note_fragment_gallery_categories;
    }

    private void setupPlaceholder() {

    }

    /**
     * Page clicks from the adapter. A category cover starts the open animation. The placeholder
     * page logs a click and calls presenter.dismissDialog. A category's settings go to moveNotesTo
     * with that category's position. The add page calls selectCategory with 1.
     */
    private CategoryPagerAdapter.OnCategoryClickListener categoryClickListener = new CategoryPagerAdapter.OnCategoryClickListener() {

        @Override
        public void onCategoryClick(CoverView coverView, Category category) {
            // category.getId() becomes the id that the fake cover's onOpened later hands to
            // presenter.openNoteById.
            openCover(coverView, category.getId());
        }

        @Override
        public void onPlaceholderClick() {
            Analytics.getInstance().trackPlaceholderClick();
            presenter.dismissDialog();
        }

        @Override
        public void onCategorySettingsClick(Category category) {
            presenter.moveNotesTo(category, categoryAdapter.getCategoryPosition(category));
        }

        @Override
        public void onAddClick() {
            presenter.selectCategory(1);
        }
    };

    /**
     * The host activity when it implements CoverAnimationListener, set in onActivityCreated;
     * otherwise null, so each use checks it first.
     */
    private CoverView.CoverAnimationListener coverAnimationListener;

    /**
     * Temporary cover added to android.R.id.content for the open and close animations. It is
     * non-null from openCover until closeCover removes it, and openCover refuses to start while it
     * exists.
     */
    private CoverView fakeCoverView;

    /**
     * Creates the fake cover and wires its animation callbacks for one opening. noteId is captured
     * by the callback, so the presenter receives the id of the cover that was tapped once it
     * finishes opening.
     */
    private void initCoverView(final Long noteId) {
        fakeCoverView = new CoverView(getContext());
        fakeCoverView.setOnAnimationEndListener(new CoverView.CoverAnimationListener() {
            @Override
            public void onAnimationStarted() {
                if (coverAnimationListener != null) {
                    coverAnimationListener.onAnimationStarted();
                }
                // While the cover moves, this sets the root layout's intercept flag to true;
                // onOpened and closeCover set it back to false.
                setInterceptEvents(false);
            }

            @Override
            public void onOpened() {
                if (coverAnimationListener != null) {
                    coverAnimationListener.onOpened();
                }
                setInterceptEvents(true);
                // The open request goes out only after the opening animation ends.
                presenter.openNoteById(noteId);
            }

            @Override
            public void onClosed() {
                // The closing animation has finished, so the fake cover is removed and the flags
                // are reset.
                closeCover();
            }
        });
    }

    /**
     * Passes the inverse of its argument to InterceptableRelativeLayout.setInterceptEvent, so
     * false here means true there. It does nothing when the root view is another layout type.
     */
    private void setInterceptEvents(boolean intercept) {
        if (rootView instanceof InterceptableRelativeLayout) {
            ((InterceptableRelativeLayout) rootView).setInterceptEvent(!intercept);
        }
    }

    /**
     * Finds the CoverView of the page the pager currently shows, through the ViewHolder kept in
     * that page view's tag. It returns null when the adapter has no view for that position or the
     * tag holds something else; startCloseBookAnimation then removes the fake cover without
     * animating.
     */
    @Nullable
    private CoverView getTargetCoverView() {
        CoverView coverView = null;
        View child = categoryAdapter.getViewAt(categoryViewPager.getCurrentItem());
        if (child != null) {
            if (child.getTag() != null && child.getTag() instanceof CategoryPagerAdapter.ViewHolder) {
                coverView = ((CategoryPagerAdapter.ViewHolder) child.getTag()).cover;
            }
        } else {
            LogUtils.info(TAG, "getTargetCoverView: child is null");
        }
        return coverView;
    }

    /**
     * Ends a cover cycle: it tells the host activity, restores the root layout flag, then removes
     * the fake cover from the content view and nulls it so openCover can run again. With no fake
     * cover it still notifies and resets the flag.
     */
    private void closeCover() {
        if (coverAnimationListener != null) {
            coverAnimationListener.onClosed();
        }
        setInterceptEvents(true);
        ViewGroup mainContainer = activity.findViewById(android.R.id.content);
        if (fakeCoverView != null) {
            mainContainer.removeView(fakeCoverView);
            fakeCoverView = null;
        }
    }

    /**
     * Bounds of the part of the view that is on screen, in the view's own coordinates as
     * getLocalVisibleRect reports them. It is used as the area the cover expands into.
     */
    private ViewBounds getVisibleRect(ViewGroup coverView) {
        Rect visibleRect = new Rect();
        coverView.getLocalVisibleRect(visibleRect);
        return new ViewBounds(visibleRect.left, visibleRect.top, visibleRect.right, visibleRect.bottom);
    }

    /**
     * Position of the cover relative to parent, taken from the difference of their window
     * locations. Example: with the parent at (0, 72), the cover at (40, 300) and the cover 200 by
     * 280, the result is left 40, top 228, right 240, bottom 508.
     */
    private ViewBounds getCoverRect(ViewGroup parent, CoverView coverView) {
        final int[] parentLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        final int[] coverLoc = new int[2];
        coverView.getLocationInWindow(coverLoc);

        int left = coverLoc[0] - parentLoc[0];
        int top = coverLoc[1] - parentLoc[1];
        int right = left + coverView.getWidth();
        int bottom = top + coverView.getHeight();

        return new ViewBounds(left, top, right, bottom);
    }

    @Override
    public void showToast(String message, int duration) {
        // Shows a real toast on the host activity, unlike the one-argument overload.
        ToastUtil.makeToastFromText(getHostActivity(), message, duration).show();
    }

    /**
     * Flags the fake cover as interrupted only while it animates; startCloseBookAnimation clears
     * the flag again.
     */
    private void interruptCover() {
        if (isCoverAnimating()) {
            fakeCoverView.setInterrupted(true);
        }
    }

    /**
     * Registers the ad listener on the AdManager that getDefault returns for this activity. Type 1
     * is the float ad: its image is loaded, the float layout appears only once the image is ready,
     * and onDismiss hides it. Type 0, the pop-up, only logs an analytics event. onError does
     * nothing.
     */
    private void initAdManager() {
        AdManager.getDefault(getHostActivity()).setOnLoadingListener(new AdManager.OnLoadingListener() {
            @Override
            public void onError() {

            }

            @Override
            public void onShown(int type) {
                LogUtils.error(TAG, "AdManager onShown: type = " + type);
                // type 1 is the float ad, type 0 the pop-up ad
                if (type == 1) {
                    // Nothing is loaded until initView has bound the image view.
                    if (floatAdContentView != null) {

                        String url = AdManager.getDefault(getHostActivity()).getFloatAdUrl();
                        LogUtils.info(TAG, "AdManager: onShown: url = " + url);

                        // Loaded with no disk cache, so the image is not kept on disk. Returning
                        // false from both callbacks lets Glide go on to set the image, or apply
                        // its failure handling, on the target ImageView.
                        GlideApp.with(GalleryFragment.this).load(url).diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException exception, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // The layout becomes visible only after a successful load; after a
                                // failure it keeps whatever visibility it had.
                                if (floatAdLayout != null) {
                                    floatAdLayout.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }
                        }).into(floatAdContentView);
                    }
                } else if (type == 0) {
                    Analytics.getInstance().logEvent("show_popup_times");
                }
            }

            @Override
            public void onDismiss(int type) {
                LogUtils.error(TAG, "AdManager onDismiss");
                if (type == 1) {
                    floatAdLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Writes the message into the category title text.
     */
    @Override
    public void showToast(String message) {
        categoryTitleView.setText(message);
    }

    @Override
    public void showToast(int resId, int duration) {
        ToastUtil.makeToastFromResource(getHostActivity(), resId, duration).show();
    }

    /**
     * When the sync prompt is up, it is dismissed and the presenter is told to clear the recycle
     * bin, the same call the prompt's cancel button makes.
     */
    @Override
    public void notifyDataChanged() {
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
            presenter.clearRecycleBin();
        }
    }

    /**
     * Decides the starred row for the current page. On the default category with a selected count
     * above zero, the starred text becomes the label followed directly by the count, such as the
     * label then "3". Otherwise the whole starred row is hidden. updateCategoryTitle calls this
     * last, so a hide here wins over the visibility set there.
     */
    @Override
    public void clearSelection() {
        if (categoryAdapter.isDefaultCategory(categoryViewPager.getCurrentItem())) {
            if (presenter.getSelectedCount() > 0) {
                starredNotesView.setText(getString(R.string.notebook_home_key_notes) + presenter.getSelectedCount());
            } else {
                starInfoLayout.setVisibility(View.GONE);
            }
        } else {
            starInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only while the fragment is visible, jumps without animation to the pager position that the
     * adapter's getPadding returns.
     */
    @Override
    public void hideProgress() {
        if (isVisibleToUser()) {
            int pagerPosition = categoryAdapter.getPadding();
            categoryViewPager.setCurrentItem(pagerPosition, false);
        }
    }

    /**
     * Clicks the connect button in code, which runs the tv_connect_btn branch of onClick and so
     * calls presenter.exitSelectionMode.
     */
    @Override
    public void dismissProgress() {
        connectButton.performClick();
    }

    /**
     * Shows a notice that cannot be cancelled. Its positive button opens the system wireless
     * settings; its negative button only closes it.
     */
    @Override
    public void showEmptyState() {
        Dialog dialog = new CommonDialog.Builder(context)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(R.string.cloud_storage_sync_content1)
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.cloud_storage_sync_content2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shows the login prompt, building it once and reusing it. Its positive button calls
     * hideGuide, which routes to the login screen, and the isShowing check keeps a second call
     * from showing it twice.
     */
    @Override
    public void finishActivity() {
        if (loginDialog == null) {
            loginDialog = new CommonDialog.Builder(getContext())
                    .setPositiveButton(R.string.login_view_login, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hideGuide();
                            loginDialog.dismiss();
                        }
                    })
                    .setPositiveBackground(R.drawable.loading_btn_selector)
                    .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loginDialog.dismiss();
                        }
                    })
                    .setNegativeBackground(R.drawable.dialog_negative_btn_bg)
                    .setMessage(R.string.write_board_state_app_connect_connect_pop_up_windows)
                    .setMessageSize(R.dimen.x45)
                    .setMessageColor(R.color.black)
                    .create();
        }
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    @Override
    public void hideKeyboard() {
        startActivity(new Intent(getContext(), SearchActivity.class));
    }

    /**
     * Request codes for the screens started for a result. onActivityResult passes each result to
     * the presenter together with its code.
     */
    private static final int REQ_CATEGORY_INFO = 120;
    private static final int REQ_CATEGORY_MANAGER = 121;
    private static final int REQ_ALL_CATEGORY = 122;
    private static final int REQ_NOTES_SALON = 123;

    /**
     * Opens the all-categories screen with -1 under "k_s_i", the key that setColumnCount and
     * updateCategory fill with an index.
     */
    @Override
    public void showRenameDialog() {
        Intent intent = new Intent(getContext(), AllCategoryActivity.class);
        intent.putExtra("k_s_i", -1);
        startActivityForResult(intent, REQ_ALL_CATEGORY);
    }

    @Override
    public void setColumnCount(int column) {
        Intent intent = new Intent(getContext(), CategoryInfoActivity.class);
        intent.putExtra("k_s_i", column);
        startActivityForResult(intent, REQ_CATEGORY_INFO);
    }

    @Override
    public void setSelectedCount(int count) {
        categoryViewPager.setCurrentItem(count);
    }

    /**
     * Opens the note gallery for the given id under "KEY_CATEGORY_ID". The transition call after
     * it replaces the default animations: no enter animation, and this screen fades out.
     */
    @Override
    public void showLastModified(long noteId) {
        Intent intent = new Intent(getContext(), NoteGalleryActivity.class);
        intent.putExtra("KEY_CATEGORY_ID", noteId);
        startActivityForResult(intent, REQ_NOTES_SALON);
        activity.overridePendingTransition(0, R.anim.note_alpha_out);
    }

    @Override
    public void refreshList() {
        Intent intent = new Intent(getContext(), ConnectionActivity.class);
        startActivity(intent);
    }

    /**
     * Asks AndPermission whether all the given permissions are granted, using this fragment as the
     * source.
     */
    @Override
    public boolean hasPermissions(String[] permissions) {
        return AndPermission.hasPermissions(this, permissions);
    }

    private com.calnefen.rydrawing.widget.smoothlyprogressbar.SmoothProgressBar progressBar;
    private android.widget.ImageView cloudSyncButton;

    /**
     * Starts or stops the progress bar only when its visibility actually changes, so repeated
     * calls with the same value do not restart the progressive animation. Hiding uses INVISIBLE,
     * which keeps the bar's space in the layout.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        if (refreshing) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.progressiveStart();
            }
        } else {
            if (progressBar.getVisibility() != View.INVISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
                progressBar.progressiveStop();
            }
        }
    }

    /**
     * Binds the view fields from rootView. The view methods use these fields directly, so they
     * must be bound before those methods run.
     */
    @Override
    protected void initView() {
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        titleView = rootView.findViewById(R.id.tv_gallery_title_rowrite);
        connectButton = rootView.findViewById(R.id.tv_connect_btn);
        connectRedPoint = rootView.findViewById(R.id.connect_red_point);
        searchButton = rootView.findViewById(R.id.tv_search_btn);
        categoryViewPager = rootView.findViewById(R.id.vp_category);
        defaultImage = rootView.findViewById(R.id.iv_default);
        categoryTitleView = rootView.findViewById(R.id.tv_category_title);
        starredNotesView = rootView.findViewById(R.id.tv_starred_notes);
        starInfoLayout = rootView.findViewById(R.id.rl_star_info);
        magicIndicator = rootView.findViewById(R.id.indicator);
        connectLayout = rootView.findViewById(R.id.fl_connect);
        categoryTitleLayout = rootView.findViewById(R.id.layout_category_title);
        cloudSyncButton = rootView.findViewById(R.id.btn_cloud_sync);

        progressBar = rootView.findViewById(R.id.cloud_progress_bar);

        floatAdLayout = rootView.findViewById(R.id.floatAdLayout);
        floatAdCloseView = rootView.findViewById(R.id.ivFloatClose);
        floatAdContentView = rootView.findViewById(R.id.ivFloatContent);

        initDebugLongClick();
    }

    /**
     * Only in debug mode does a long press on the title open the debug screen.
     */
    private void initDebugLongClick() {
        if (AppConfig.isDebugMode()) {
            titleView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(context, DebugActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * Shows at most one guide at a time. Nothing happens while a guide is up, the connect guide
     * takes priority, and the slide guide comes only after the connect guide has been seen.
     * guideCallbacks.onDismiss calls back here, so one call walks through each guide that is still
     * unseen.
     */
    private void showGuides() {
        if (guideView != null && guideView.isShowing()) {
            return;
        }
        if (showConnectGuide()) {
            return;
        }
        showSlideGuide();
    }

    private boolean showConnectGuide() {

        // The preference flag records that the guide has been shown. It is set inside the delayed
        // runnable, so a guide whose runnable never ran is offered again next time.
        boolean isShow = !PreferenceHelper.getDefault().getBooleanOrDefault("guide_connect_board", false);
        if (isShow) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    guideView = new GuideView(connectButton, 12,
                            getHostActivity(), true, guideCallbacks).show();

                    PreferenceHelper.getDefault().putBoolean("guide_connect_board", true);
                }
            }, guideDelay);
        }
        return isShow;
    }

    /**
     * Same pattern as showConnectGuide, anchored to the activity's decor view. The runnable
     * returns early if the fragment has lost its activity or window during the delay, and the flag
     * then stays unset.
     */
    private boolean showSlideGuide() {
        boolean isShow = !PreferenceHelper.getDefault().getBooleanOrDefault("guide_left_right_slide_note_gallery", false);
        if (isShow) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getHostActivity() == null) {
                        return;
                    }

                    if (getHostActivity().getWindow() == null) {
                        return;
                    }

                    View rootView = getHostActivity().getWindow().getDecorView();

                    guideView = new GuideView(rootView, 13,
                            getHostActivity(), true, guideCallbacks, false, false).show();

                    PreferenceHelper.getDefault().putBoolean("guide_left_right_slide_note_gallery", true);
                }
            }, guideDelay);
        }
        return isShow;
    }

    /**
     * Only dismissal matters here. It clears guideView so that showGuides is not blocked, shortens
     * the delay, and asks for the next guide.
     */
    private GuideCallbacks.Listener guideCallbacks = new GuideCallbacks.Listener() {
        @Override
        public void onShow() {
        }

        @Override
        public void onShown() {
        }

        @Override
        public void onDismiss() {
            guideView = null;
            // next guide
            guideDelay = 200L;
            showGuides();
        }
    };


    /**
     * Creates the fragment with the flag stored under "n_s_d" in its arguments.
     */
    public static GalleryFragment newInstance(boolean notShowDialog) {
        GalleryFragment fragment = new GalleryFragment();
        final Bundle args = new Bundle();
        args.putBoolean("n_s_d", notShowDialog);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Page source for the category pager. Besides supplying views, it converts between pager
     * positions and category indexes and marks the add and placeholder pages.
     */
    private CategoryPagerAdapter categoryAdapter;
    private MagicIndicator magicIndicator;
    private TextView titleView;
    private ImageView connectButton;
    private ImageView connectRedPoint;
    private ImageView searchButton;
    private ViewPager categoryViewPager;
    private ImageView defaultImage;
    private TextView categoryTitleView;
    private TextView starredNotesView;
    private RelativeLayout starInfoLayout;
    private View connectLayout;
    private View categoryTitleLayout;

    /**
     * Wires the indicator, the page listener and the click listeners, then asks the presenter for
     * categories; they arrive in showCategories.
     */
    @Override
    protected void initData() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onAttached();

                Intent intent = new Intent(getContext(), SearchActivity.class);
                startActivity(intent);
                getContext().startActivity(intent);
            }
        });

        // Adjust mode spreads the indicator's items across its width. The count follows the
        // adapter's category pages, not all pager positions.
        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {

            @Override
            public int getCount() {
                return categoryAdapter.getCategoryPageCount();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // Loop mode lets the line wrap from the last item back to the first, matching the
                // looping pager.
                indicator.setLoopMode(true);
                indicator.setColors(0xFF000000);
                indicator.setRoundRadius(3);
                indicator.setLineHeight(context.getResources().getDimensionPixelSize(R.dimen.note_gallery_indicator_height));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, int index) {
                // Dummy title views draw nothing, so only the line indicator is visible.
                return new DummyPagerTitleView(context);
            }
        });

        magicIndicator.setBackground(getResources().getDrawable(R.drawable.note_indicator_backgroud, null));
        magicIndicator.setNavigator(commonNavigator);

        // Pager scroll and selection events reach the indicator and the title through this
        // listener.
        categoryViewPager.addOnPageChangeListener(pageChangeListener);

        super.initData();

        searchButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        starredNotesView.setOnClickListener(this);
        cloudSyncButton.setOnClickListener(this);
        categoryTitleLayout.setOnClickListener(this);
        floatAdCloseView.setOnClickListener(this);
        floatAdContentView.setOnClickListener(this);

        presenter.loadCategories();
    }

    /**
     * Keeps the indicator and title in step with the pager, and keeps the pager on the positions
     * wrapPosition allows. Pager positions are offset from indicator indexes: onPageScrolled
     * subtracts one, so pager position 1 drives indicator index 0.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
            magicIndicator.onPageScrollStateChanged(state);
            // Once scrolling settles, wrapPosition gives the position to show for the current
            // item. When that differs, the pager jumps there without animation, so the jump is not
            // shown as a scroll.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                int currentItem = categoryViewPager.getCurrentItem();
                int position = categoryAdapter.wrapPosition(currentItem);
                if (currentItem != position) {
                    categoryViewPager.setCurrentItem(position, false);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            magicIndicator.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // The indicator takes the adapter's previous-position value, while the title uses the
            // raw pager position.
            int prevPosition = categoryAdapter.getPreviousPosition(position);
            magicIndicator.onPageSelected(prevPosition);
            updateCategoryTitle(position);
        }
    };

    /**
     * True only while a fake cover exists and is mid-animation; isLazyLoad and interruptCover rely
     * on it.
     */
    public boolean isCoverAnimating() {
        return fakeCoverView != null && fakeCoverView.isAnimating();
    }

    private boolean isCoverShowing() {
        return fakeCoverView != null && fakeCoverView.isOpened();
    }

    /**
     * Refreshes through notifyPresenterVisible, so nothing happens while the fragment is hidden.
     */
    private void refreshGallery() {
        notifyPresenterVisible();
    }

    /**
     * Only when visible: shows the link icon on the connect button, spins it with a linear
     * interpolator for a constant speed, and hides the red point. clearAnimation first drops any
     * earlier animation.
     */
    @Override
    public void scrollToTop() {
        if (!isVisibleToUser()) {
            return;
        }
        connectButton.clearAnimation();

        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.progress_drawable);
        animation.setInterpolator(new LinearInterpolator());

        connectButton.setImageResource(R.drawable.gallery_title_link);
        connectButton.startAnimation(animation);

        setSelectAllEnabled(false);
    }

    /**
     * Stops the spin and re-enables the button. It shows the link icon when the flag is true and
     * the disconnect icon when it is false, and hides the red point in both cases.
     */
    @Override
    public void setLoading(boolean isLoading) {
        connectButton.clearAnimation();
        connectButton.setEnabled(true);
        connectButton.setImageResource(isLoading ? R.drawable.gallery_title_link : R.drawable.gallery_title_disconnect);

        setSelectAllEnabled(false);
    }

    /**
     * Puts the new categories into the adapter and sets it on the pager again so the pages are
     * rebuilt, then updates the indicator count. A negative index selects pager position 1; any
     * other index is mapped to a pager position by the adapter.
     */
    @Override
    public void showCategories(List<Category> categoryList, int lastIndexAfterOpened) {
        categoryAdapter.setData(categoryList);
        categoryViewPager.setAdapter(categoryAdapter);
        magicIndicator.getNavigator().notifyDataSetChanged();

        int pagerPosition;
        if (lastIndexAfterOpened < 0) {
            pagerPosition = 1;
        } else {
            pagerPosition = categoryAdapter.getPagerPosition(lastIndexAfterOpened);
        }
        categoryViewPager.setCurrentItem(pagerPosition);
        // Called directly so the title and indicator follow the selection even when the pager
        // raises no selection event, for instance when the position is already current.
        pageChangeListener.onPageSelected(pagerPosition);
    }

    /**
     * Shows the title for the page at a pager position and stores that position in the title's tag
     * for onClick. Category pages show the name with the starred row. The add page shows the
     * create label. The placeholder page shows the all-notebooks label, a space and the selected
     * category id, with the id highlighted: for example the label plus " 5", with "5" in the theme
     * color. Other positions only hide the starred row.
     */
    private void updateCategoryTitle(int pagerPosition) {
        categoryTitleView.setTag(pagerPosition);
        if (categoryAdapter.isCategoryPosition(pagerPosition)) {
            int dataPosition = categoryAdapter.toCategoryIndex(pagerPosition);
            Category category = categoryAdapter.getCategory(dataPosition);
            categoryTitleView.setText(category.getName());
            categoryTitleView.setVisibility(View.VISIBLE);
            starInfoLayout.setVisibility(View.VISIBLE);
        } else if (categoryAdapter.isAddPosition(pagerPosition)) {
            categoryTitleView.setText(R.string.notebook_create_notebook);
            categoryTitleView.setVisibility(View.VISIBLE);
            starInfoLayout.setVisibility(View.GONE);
        } else if (categoryAdapter.isPlaceholderPosition(pagerPosition)) {
            StringBuilder defaultCategoryTitle = new StringBuilder(getString(R.string.notebook_home_all_notebooks));
            defaultCategoryTitle.append(" " + presenter.getSelectedCategoryId().toString());

            KeywordHighlighter highlighter = new KeywordHighlighter(getContext(), defaultCategoryTitle.toString(), presenter.getSelectedCategoryId().toString(),
                    R.color.color_theme).highlight();
            // Falls back to the plain text when the highlighter returns null.
            categoryTitleView.setText(highlighter != null ? highlighter.getSpannable() : defaultCategoryTitle);
            categoryTitleView.setVisibility(View.VISIBLE);
            starInfoLayout.setVisibility(View.GONE);
        } else {
            starInfoLayout.setVisibility(View.GONE);
        }

        clearSelection();
    }

    /**
     * Ignores the click while a fake cover exists. Otherwise it builds the fake cover, adds it to
     * the activity content, places it over the tapped cover and starts opening. layoutCover needs
     * the fake cover built first.
     */
    private void openCover(CoverView coverView, Long noteId) {
        if (fakeCoverView != null) {
            // animating
            return;
        }
        initCoverView(noteId);

        ViewGroup mainContainer = activity.findViewById(android.R.id.content);
        mainContainer.addView(fakeCoverView);
        layoutCover(coverView);
        fakeCoverView.startOpenAnimation();
    }

    /**
     * Places the fake cover. The start rectangle is the real cover's bounds inside the content
     * view and the end rectangle is the content view's visible area. Both drawables are copied
     * from the real cover so the animated copy looks like it.
     */
    private void layoutCover(CoverView coverView) {
        ViewGroup mainContainer = activity.findViewById(android.R.id.content);

        ViewBounds coverRect = getCoverRect(mainContainer, coverView);
        ViewBounds windowRect = getVisibleRect(mainContainer);
        fakeCoverView.setCoverDrawable(coverView.getCoverDrawable());
        fakeCoverView.setContentDrawable(coverView.getContentDrawable());
        fakeCoverView.prepareAnimationParams(coverRect, windowRect);
    }

    /**
     * Runs on resume to close an opened cover over the page now in the pager. A laid-out cover is
     * used right away. Otherwise the animation waits for the next global layout, and the listener
     * removes itself so it runs once. With no cover to return to, the fake cover is removed at
     * once. A cover interrupted by a configuration change has its flag cleared at the end.
     */
    private void startCloseBookAnimation() {
        LogUtils.info(TAG, "startCloseBookAnimation: 1");
        if (isCoverShowing()) {
            LogUtils.info(TAG, "startCloseBookAnimation: 2");
            CoverView coverView = getTargetCoverView();
            if (coverView != null) {
                LogUtils.info(TAG, "startCloseBookAnimation: coverView not null");
                if (coverView.isLaidOut()) {
                    LogUtils.info(TAG, "startCloseBookAnimation: isLaidOut");
                    layoutCover(coverView);
                    fakeCoverView.startCloseAnimation();
                } else {
                    LogUtils.info(TAG, "startCloseBookAnimation: 3");
                    coverView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            LogUtils.info(TAG, "startCloseBookAnimation: 4");
                            layoutCover(coverView);
                            fakeCoverView.startCloseAnimation();
                            coverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
                }
            } else {
                LogUtils.info(TAG, "startCloseBookAnimation: coverView is null");
                closeCover();
            }

            // fakeCoverView can be null here because closeCover may just have run.
            if (fakeCoverView != null && fakeCoverView.isInterrupted()) {
                LogUtils.info(TAG, "startCloseBookAnimation: mFakeCoverView isInterrupted");
                fakeCoverView.setInterrupted(false);
            }
        }
    }

    /**
     * When a cover is opened and the current page has one, waits for that cover's next layout
     * pass, then places the fake cover over it and runs its close animation. The listener removes
     * itself after one pass.
     */
    private void startOpenAnimation() {
        if (isCoverShowing()) {
            CoverView coverView = getTargetCoverView();
            if (coverView != null) {
                coverView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        layoutCover(coverView);
                        fakeCoverView.startCloseAnimation();
                        coverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    /**
     * Only a visible fragment asks the presenter to refresh.
     */
    private void notifyPresenterVisible() {
        if (!isVisibleToUser()) {
            return;
        }
        presenter.refreshGallery();
    }

    /**
     * Routes header and float-ad clicks by view id. The category title click reads the pager
     * position that updateCategoryTitle stored in the title's tag. It acts only on a category
     * page, handing the category and its index to moveNotesTo.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_starred_notes) {
            Analytics.getInstance().trackStarredNotesClick();
            showStarredNotesPopup();

        } else if (v.getId() == R.id.tv_search_btn) {
            presenter.onAttached();

        } else if (v.getId() == R.id.tv_connect_btn) {
            presenter.exitSelectionMode();

        } else if (v.getId() == R.id.btn_cloud_sync) {
            presenter.syncNotes();

        } else if (v.getId() == R.id.layout_category_title) {
            Object locationTag = categoryTitleView.getTag();
            if (locationTag != null && locationTag instanceof Integer) {
                int pagerPosition = (int) locationTag;
                if (categoryAdapter.isCategoryPosition(pagerPosition)) {
                    int categoryIndex = categoryAdapter.toCategoryIndex(pagerPosition);
                    Category categoryTitle = categoryAdapter.getCategory(categoryIndex);

                    presenter.moveNotesTo(categoryTitle, categoryIndex);
                    Analytics.getInstance().trackCategoryTitleClick();
                }
            }

        } else if (v.getId() == R.id.ivFloatClose) {
            AdManager.getDefault(getHostActivity()).handleCloseFloatAd();
        } else if (v.getId() == R.id.ivFloatContent) {
            AdManager.getDefault(getHostActivity()).handleFloatAdContentClick();
        }
    }

    /**
     * Replaces any open starred-notes popup with a new one shown over the decor view. The note
     * list is read once and captured, so an item position indexes the same list the popup shows. A
     * tap opens the salon screen for that note's uuid in starred mode and closes the popup.
     */
    private void showStarredNotesPopup() {
        final List<Note> notes = presenter.getSelectedNotes();
        if (starredNotesPopup != null && starredNotesPopup.isShowing()) {
            starredNotesPopup.dismiss();
        }
        starredNotesPopup = new StarNotesPopup(getContext(), notes);
        starredNotesPopup.setOnItemClickListener(new GenericListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Note note = notes.get(position);
                Intent intent = new Intent(getHostActivity(), SalonActivity.class);
                intent.putExtra("KEY_IS_STAR_NOTES", true);
                intent.putExtra("KEY_NOTE_UUID", note.getUuid());
                startActivityForResult(intent, REQ_NOTES_SALON);
                starredNotesPopup.dismiss();
            }
        });
        starredNotesPopup.showAtBottom(activity.getWindow().getDecorView());
    }

    @Override
    public void setMenuVisible(boolean visible) {
        connectButton.setImageResource(visible ? R.drawable.gallery_title_link : R.drawable.gallery_title_disconnect);
    }

    @Override
    public void setEditable(boolean editable) {
        connectButton.setEnabled(editable);
    }

    /**
     * INVISIBLE keeps the red point's space, so the connect button does not shift.
     */
    @Override
    public void setSelectAllEnabled(boolean b) {
        connectRedPoint.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Replaces any open connect popup with a new one built with the given flag and shows it over
     * the decor view.
     */
    @Override
    public void setEmptyViewVisible(boolean visible) {
        if (connectPopup != null && connectPopup.isShowing()) {
            connectPopup.dismiss();
        }
        connectPopup = new ConnectAnimPopupWindow(getContext(), visible);
        connectPopup.showAtBottom(getHostActivity().getWindow().getDecorView());
    }

    @Override
    public void showError(String error) {
        starredNotesView.setText(error);
    }

    public void onSubActivityResult(int requestCode, Intent data) {
    }

    /**
     * Reports lazy loading while the cover animates; otherwise defers to the base class.
     */
    @Override
    public boolean isLazyLoad() {
        if (isCoverAnimating()) {
            return true;
        }
        return super.isLazyLoad();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        coverAnimationListener = activity instanceof CoverView.CoverAnimationListener ? (CoverView.CoverAnimationListener) activity : null;
    }

    /**
     * Results for each request code go to the presenter after the base class has seen them.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reapplies size-dependent dimensions after a configuration change. Popups are dismissed
     * first, because they were placed for the old layout. Each group of rules maps a
     * LayoutParamsUtils key to a dimension resource and is applied to one view, with the map
     * cleared between views except where noted. At the end the guide is dismissed, the presenter
     * gets the current category index, and a running cover animation is marked interrupted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        LogUtils.info(TAG, "onConfigurationChanged: ");

        if (starredNotesPopup != null && starredNotesPopup.isShowing()) {
            starredNotesPopup.dismiss();
        }

        if (connectPopup != null && connectPopup.isShowing()) {
            connectPopup.dismiss();
        }

        Resources res = getResources();
        // keys are LayoutParamsUtils codes telling which layout value each dimension resource sets
        Map<Integer, Integer> rules = new HashMap<>();
        rules.clear();
        rules.put(5, R.dimen.gallery_fragment_title_height);
        LayoutParamsUtils.updateLayoutParams(res, rootView.findViewById(R.id.rl_title), rules);

        rules.clear();
        rules.put(1, R.dimen.gallery_fragment_top_align2);
        rules.put(0, R.dimen.gallery_fragment_title_left);
        LayoutParamsUtils.updateLayoutParams(res, titleView, rules);

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.toolbar_title_text_size));

        int titleItemEdge = R.dimen.gallery_fragment_title_item_edge;

        rules.clear();
        rules.put(4, titleItemEdge);
        rules.put(5, titleItemEdge);
        rules.put(1, R.dimen.gallery_fragment_top_align);
        rules.put(2, R.dimen.gallery_fragment_search_right);
        LayoutParamsUtils.updateLayoutParams(res, searchButton, rules);

        // The search button's rules are kept and only key 2 changes, so the connect layout gets
        // the same other values with its own connect dimension under key 2.
        rules.put(2, R.dimen.gallery_fragment_connect_right);
        LayoutParamsUtils.updateLayoutParams(res, connectLayout, rules);

        rules.clear();
        rules.put(4, R.dimen.note_gallery_indicator_width);
        rules.put(5, R.dimen.note_gallery_indicator_height);
        rules.put(1, R.dimen.note_gallery_indicator_margin_top);
        LayoutParamsUtils.updateLayoutParams(res, magicIndicator, rules);

        rules.clear();
        rules.put(1, R.dimen.gallery_category_title_margin_top);
        LayoutParamsUtils.updateLayoutParams(res, categoryTitleLayout, rules);

        rules.clear();
        rules.put(1, R.dimen.gallery_category_starred_text_top);
        LayoutParamsUtils.updateLayoutParams(res, starInfoLayout, rules);

        rules.clear();
        rules.put(5, R.dimen.gallery_viewpager_height);
        rules.put(1, R.dimen.gallery_viewpager_margin_top);
        LayoutParamsUtils.updateLayoutParams(res, categoryViewPager, rules);

        rules.clear();
        rules.put(1, R.dimen.gallery_category_starred_text_top);
        LayoutParamsUtils.updateLayoutParams(res, starredNotesView, rules);

        starredNotesView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.gallery_category_starred_text_size));
        categoryTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimensionPixelSize(R.dimen.gallery_category_title_text_size));

        //-------------------------- adjust float ad --------------------------
        rules.clear();
        rules.put(4, R.dimen.note_gallery_float_ad_close_width);
        rules.put(5, R.dimen.note_gallery_float_ad_close_height);
        LayoutParamsUtils.updateLayoutParams(res, floatAdCloseView, rules);

        rules.clear();
        rules.put(4, R.dimen.note_gallery_float_ad_image_width);
        rules.put(5, R.dimen.note_gallery_float_ad_image_width);
        LayoutParamsUtils.updateLayoutParams(res, floatAdContentView, rules);

        rules.clear();
        rules.put(3, R.dimen.note_gallery_float_ad_margin_bottom);
        LayoutParamsUtils.updateLayoutParams(res, floatAdLayout, rules);
        //-------------------------------------------------------------------

        if (guideView != null) {
            guideView.dismiss();
        }

        // The pager position is converted to a category index before it reaches the presenter.
        presenter.onCategoryChanged(categoryAdapter.toCategoryIndex(categoryViewPager.getCurrentItem()));

        interruptCover();
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.info(TAG, "onPause: ");
        presenter.onPause();
    }

    /**
     * Reacts to this fragment being hidden or shown. In both cases the presenter's edit mode is
     * set to the hidden flag. Hiding also pauses the presenter, while showing selects all and asks
     * the AdManager for the pop-up and float ads. notifyPresenterVisible refreshes only when
     * visible.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtils.debug(TAG, "onHiddenChanged: hidden = " + hidden);
        notifyPresenterVisible();
        presenter.setEditMode(hidden);

        if (hidden) {
            presenter.onPause();
        } else {
            presenter.selectAll();
            showPopAd();
            showFloatAd();
        }
    }

    private void showFloatAd() {
        AdManager.getDefault(getHostActivity()).showFloatAdIfNeed();
    }

    private void showPopAd() {
        AdManager.getDefault(getHostActivity()).showPopAdIfNeed();
    }

    /**
     * Refreshes first, then closes any cover left open.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.info(TAG, "onResume: ");
        refreshGallery();
        startCloseBookAnimation();
    }

    @Override
    protected void attachToActivity(Context context) {
        super.attachToActivity(context);
        LogUtils.debug(TAG, "onFragmentAttach: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending guide runnables so none runs after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens the connect popup with true and shows the connected toast.
     */
    @Override
    public void showGuide() {
        setEmptyViewVisible(true);
        BleManager.showConnectedToast(getHostActivity());
    }

    /**
     * Routes to the login screen through ARouter with keep_alive true and is_from_user_info false.
     */
    @Override
    public void hideGuide() {
        ARouter.getInstance()
                .build("/login/login")
                .withBoolean("keep_alive", true)
                .withBoolean("is_from_user_info", false).navigation(activity);
    }

    @Override
    public void setCoverBitmap(Bitmap coverBitmap) {
        categoryAdapter.setCoverBitmap(coverBitmap);
    }

    /**
     * True exactly while the sync prompt is on screen.
     */
    @Override
    public boolean isEditMode() {
        return syncDialog != null && syncDialog.isShowing();
    }

    @Override
    public MvpView getMvpView() {
        return this;
    }

    /**
     * Opens category info for one category, sending the category and its index, under its own
     * request code.
     */
    @Override
    public void updateCategory(Category category, int index) {
        Intent intent = new Intent(getContext(), CategoryInfoActivity.class);
        intent.putExtra("k_c", category);
        intent.putExtra("k_s_i", index);
        startActivityForResult(intent, REQ_CATEGORY_MANAGER);
    }

    /**
     * Shows the default image when true and removes it from the layout when false.
     */
    @Override
    public void setDeleteEnabled(boolean enabled) {
        defaultImage.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Replaces any open sync prompt with a new one. With size 3 the message is the multi-page
     * string formatted with 3; with size 0 or less it is empty. OK passes position and size to
     * presenter.moveNote. Cancel clears the recycle bin and shows the connect button's red point.
     * Only the buttons close the prompt.
     */
    @Override
    public void scrollTo(int position, int size) {
        if (syncDialog != null && syncDialog.isShowing()) {
            syncDialog.dismiss();
        }
        String message = size > 0 ?
                String.format(getResources().getString(R.string.write_board_state_sync_alert_info_mutil_pages_android), size) : "";
        syncDialog = new CommonDialog.Builder(context)
                .setTitle(R.string.board_settings_dfu_view_not_wifi_tip_still_title)
                .setMessage(message)
                .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        presenter.moveNote(position, size);
                    }
                })
                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        presenter.clearRecycleBin();
                        setSelectAllEnabled(true);
                    }
                })
                .create();
        syncDialog.setCancelable(false);
        // The identity check keeps a late dismissal of a replaced prompt from clearing the field
        // that now holds the new one.
        syncDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (syncDialog == dialog) {
                    syncDialog = null;
                }
            }
        });
        syncDialog.setCanceledOnTouchOutside(false);
        syncDialog.show();
    }

    /**
     * The presenter decides on device state events, and its answer is returned as is.
     */
    @Override
    public boolean handleKeyEvent(DeviceStateEvent event) {
        return presenter.canPreviewNote(event);
    }

    /**
     * Same for board events: the presenter's canOpenDrawing result is returned.
     */
    @Override
    public boolean handleTouchEvent(BleEvent event) {
        return presenter.canOpenDrawing(event);
    }

    /**
     * Reports true whenever the fragment is visible to the user.
     */
    @Override
    public boolean isAllSelected() {
        return isVisibleToUser();
    }

    @Override
    public BaseFragment getDialogHost() {
        return this;
    }

    @Override
    public void showMessage(int message, int duration) {
        showToast(message, duration);
    }

    /**
     * The board's pages are synced, so the connect button's red point (pages waiting) goes.
     */
    @Override
    public void onSyncCompleted() {
        setSelectAllEnabled(false);
    }

    /**
     * The search button; hideKeyboard is the view method that opens the search screen.
     */
    @Override
    public void showMorePanel() {
        hideKeyboard();
    }

}
