/*
 * Drives a search screen that switches between a history panel and a tabbed result panel. Typed
 * text goes through searchTextWatcher to search and enterSearchResult, which animate the panels
 * and call the debounced switchTab, which calls selectTab. selectTab creates one
 * SearchResultFragment per slot of the four-element fragments array on first use and shows it. A
 * query published by any fragment is pushed to every fragment through the subscriptions made in
 * bindFragment, which are held in disposables until onDestroy. History is loaded from greenDAO in
 * initData, edited in memory in the SearchHistoryLayout, and rewritten for the current user in
 * onStop. initViews must run before the other init steps, and restoreFragments must follow
 * initData, which creates disposables.
 */
package com.calnefen.rydrawing.activity;

import androidx.annotation.Nullable;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionInflater;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.transition.Transition;

import com.alibaba.android.arouter.launcher.ARouter;
import com.calnefen.login.api.LoginHelper;
import com.calnefen.rydrawing.base.BleBaseActivity;
import com.calnefen.rydrawing.dao.DaoSession;
import com.calnefen.rydrawing.dao.SearchHistoryItemDao;
import com.calnefen.rydrawing.fragment.SearchResultFragment;
import com.calnefen.rydrawing.model.GalleryItem;
import com.calnefen.rydrawing.model.SearchHistoryItem;
import com.calnefen.rydrawing.note.R;
import com.calnefen.rydrawing.utils.FastClickUtils;
import com.calnefen.rydrawing.utils.LogUtils;
import com.calnefen.rydrawing.utils.helpers.Analytics;
import com.calnefen.rydrawing.widget.SearchHistoryLayout;
import com.calnefen.rydrawing.widget.SearchView;

import app.db.DbHelper;

import io.reactivex.functions.Consumer;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lucode.hackware.magicindicator.FragmentContainerHelper;
import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;

public class SearchActivity extends BleBaseActivity
        implements View.OnClickListener,
        SearchResultFragment.OnResultsUpdatedListener {
  /**
   * Intent extra naming a parent folder; when present, an extra first tab is added and the
   * date-search button and divider are hidden.
   */
  public static final String PARENT_UUID_KEY = "KEY_PARENT_UUID";
  private static final String TAG = SearchActivity.class.getName();
  /**
   * Minimum gap between tab switches in switchTab; a request that arrives sooner is delayed until
   * the gap has passed.
   */
  private static final int DEBOUNCE_DELAY_MS = 250;
  /**
   * Bundle keys for the tab position and the query, written in onSaveInstanceState and read back
   * in onRestoreInstanceState.
   */
  private static final String SELECT_TAB_KEY = "KEY_SELECT_TAB";
  private static final String QUERY_KEY = "KEY_QUERY";

  private ViewGroup rootView;

  /**
   * True while history items show their remove action; flipped through toggleDeleteMode, and reset
   * directly in initData when there is no history.
   */
  private boolean isDeleteMode;
  /**
   * True while the result panel is shown instead of history; it makes the panel transitions in
   * enterSearchResult and exitSearchResult run only once per change.
   */
  private boolean isSearching;

  private LinearLayout searchResultLayout;
  private LinearLayout searchHistoryContainer;

  private ImageView dateSearchButton;
  private View divider;
  private SearchView searchView;
  private TextView cancelButton;
  private TextView deleteButton;
  private SearchHistoryLayout searchHistoryLayout;
  private FrameLayout menuMaskLayout;

  private MagicIndicator magicIndicator;
  private FragmentContainerHelper magicIndicatorHelper;
  /**
   * Titles in tab order: three entries, or four when a parent folder is given; this count must
   * stay in step with toFragmentIndex.
   */
  private List<String> tabTitles = new ArrayList<>();
  /**
   * Position of the current tab in the indicator, not an index into fragments; convert it with
   * toFragmentIndex.
   */
  private int selectedTab;
  /**
   * Trimmed current query, shared by all result fragments; empty until the first search.
   */
  private String query = "";

  private String parentUuid;
  /**
   * Time in ms when the last tab switch ran, read by the debounce in switchTab.
   */
  private long lastTabSwitchTime;
  private CompositeDisposable disposables;
  /**
   * One slot per result kind, filled lazily by selectTab; slot 0 is used only when a parent folder
   * is given. The same indices are the keys used to save and restore the fragments.
   */
  private SearchResultFragment[] fragments = new SearchResultFragment[4];

  private TextWatcher searchTextWatcher;

  /**
   * Connects a fragment to the activity: result counts come back through onResultsUpdated, and
   * every query the fragment publishes becomes the shared query and is pushed to all existing
   * fragments, including the one that published it.
   */
  private void bindFragment(SearchResultFragment fragment) {
    fragment.setResultsListener(this);
    Disposable disposable = fragment
        .getQuerySubject()
        .subscribe(
            new Consumer<String>() {
              @Override
              public void accept(String query) {
                SearchActivity.this.query = query;
                for (SearchResultFragment fragment : fragments) {
                  if (fragment != null) {
                    fragment.setQuery(SearchActivity.this.query, true);
                  }
                }
              }
            });
    // Kept so that onDestroy can end the subscription; disposables must already exist when this
    // runs.
    disposables.add(disposable);
  }

  /**
   * Creates the target fragment on first use and adds it to fl_container, or refreshes an existing
   * one with searchFor. It then moves the indicator, picks slide directions from the tab order,
   * and swaps which fragment is visible. Example: going from tab 0 to tab 2 slides the old
   * fragment out to the left and the new one in from the right; reselecting the same tab sets no
   * transitions.
   */
  private void selectTab(int tab) {
    Log.i(TAG, "onTabSelected: " + tab);
    final int fromTabIndex = toFragmentIndex(selectedTab);
    final int toTabIndex = toFragmentIndex(tab);
    SearchResultFragment toFragment = fragments[toTabIndex];
    TransitionInflater transitions = TransitionInflater.from(this);
    if (toFragment == null) {
      toFragment = SearchResultFragment.newInstance(toTabIndex, query, parentUuid);
      fragments[toTabIndex] = toFragment;
      bindFragment(toFragment);
    }
    if (!toFragment.isAdded()) {
      getSupportFragmentManager().beginTransaction().add(R.id.fl_container, toFragment).commit();
    } else {
      toFragment.searchFor(query);
    }
    magicIndicatorHelper.handlePageSelected(tab);
    // Transitions are set only on API 23 and above; on older versions the fragments swap without a
    // slide.
    if (Build.VERSION.SDK_INT >= 23) {
      if (tab > selectedTab) {
        fragments[fromTabIndex].
                setExitTransition(transitions.inflateTransition(R.transition.slide_out_to_left));
        fragments[toTabIndex].
                setEnterTransition(transitions.inflateTransition(R.transition.slide_in_from_right));

      } else if (tab < selectedTab) {
        fragments[fromTabIndex].
                setExitTransition(transitions.inflateTransition(R.transition.slide_out_to_right));
        fragments[toTabIndex].
                setEnterTransition(transitions.inflateTransition(R.transition.slide_in_from_left));
      }
    }
    // Hide and show are committed in one transaction, so only the target fragment ends up visible.
    getSupportFragmentManager().beginTransaction()
    .hide(fragments[fromTabIndex])
            .show(fragments[toTabIndex])
            .commit();
    // Updated last, so that the comparisons above see the previous tab.
    selectedTab = tab;
  }

  /**
   * Adds the keywords to the in-memory history with the current time and the user's id (empty when
   * logged out), and reveals the delete button; nothing reaches the database until saveHistoryToDb
   * runs.
   */
  private void saveSearchHistory(String keywords) {

    SearchHistoryItem item = new SearchHistoryItem();
    item.setText(keywords);
    item.setDate(new Date());
    item.setUserId(LoginHelper.isLogin() ? LoginHelper.getUid(): "");

    searchHistoryLayout.addItem(item);
    if (deleteButton.getVisibility() == View.GONE) {
      deleteButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Searches within the tab that is currently selected.
   */
  private void search(String text) {
    enterSearchResult(text, selectedTab);
  }

  /**
   * Stores the trimmed text as the query. On the first entry it leaves delete mode and animates
   * history out and results in. On every call it switches to the given tab, so the fragment being
   * shown receives the new query.
   */
  private void enterSearchResult(String text, int tabNumber) {
    query = text.trim();
    if (!isSearching) {
      // Goes through toggleDeleteMode so the button's look and the layout's delete mode are
      // switched off together.
      if (isDeleteMode) {
        toggleDeleteMode();
      }

      isSearching = true;

      // History fades and slides out toward the left while results fade and slide in from the
      // right.
      TransitionSet fadeTransition = new TransitionSet();
      Transition disappearTransition = new Fade(Fade.OUT);
      disappearTransition.addTarget(searchHistoryContainer);
      fadeTransition.addTransition(disappearTransition);
      Slide slideTransitionLeft =
          new Slide();
      slideTransitionLeft.setSlideEdge(Gravity.LEFT);
      slideTransitionLeft.addTarget(searchHistoryContainer);
      fadeTransition.addTransition(slideTransitionLeft);
      Transition appearTransition = new Fade(Fade.IN);
      appearTransition.addTarget(searchResultLayout);
      fadeTransition.addTransition(appearTransition);
      Slide slideTransitionRight =
          new Slide();
      slideTransitionRight.setSlideEdge(Gravity.RIGHT);
      slideTransitionRight.addTarget(searchResultLayout);
      fadeTransition.addTransition(slideTransitionRight);

      // Must be called before the visibility changes below, so the transition records both states
      // and animates between them.
      TransitionManager.beginDelayedTransition(rootView, fadeTransition);

      searchHistoryContainer.setVisibility(View.GONE);
      searchResultLayout.setVisibility(View.VISIBLE);
    }

    Log.i(TAG, "enterSearchResult: tabPosition = " + tabNumber);
    switchTab(tabNumber);
  }

  /**
   * Reverses enterSearchResult: results leave toward the end edge, history returns from the start
   * edge, and the history layout is reset. Does nothing when results aren't showing.
   */
  private void exitSearchResult() {
    if (!isSearching) {
      return;
    }

    isSearching = false;

    TransitionSet fadeTransition = new TransitionSet();
    Transition disappearTransition = new Fade(Fade.OUT);
    disappearTransition.addTarget(searchResultLayout);
    fadeTransition.addTransition(disappearTransition);
    Slide slideTransitionLeft =
        new Slide();
    slideTransitionLeft.setSlideEdge(Gravity.END);
    slideTransitionLeft.addTarget(searchResultLayout);
    fadeTransition.addTransition(slideTransitionLeft);
    Transition appearTransition = new Fade(Fade.IN);
    appearTransition.addTarget(searchHistoryContainer);
    fadeTransition.addTransition(appearTransition);
    Slide slideTransitionRight =
        new Slide();
    slideTransitionRight.setSlideEdge(Gravity.START);
    slideTransitionRight.addTarget(searchHistoryContainer);
    fadeTransition.addTransition(slideTransitionRight);

    TransitionManager.beginDelayedTransition(rootView, fadeTransition);

    searchResultLayout.setVisibility(View.GONE);
    searchHistoryContainer.setVisibility(View.VISIBLE);
    searchHistoryLayout.resetLayout();
  }

  /**
   * Returns this user's saved history, newest first, using an empty user id when logged out;
   * returns null when no database session is available.
   */
  @Nullable
  private List<SearchHistoryItem> loadSearchHistory() {
    DaoSession daoSession = DbHelper.getInstance().getDaoSession();
    if (daoSession == null) {

      return null;
    }
    SearchHistoryItemDao dao = daoSession.getSearchHistoryItemDao();

    QueryBuilder<SearchHistoryItem> queryBuilder = dao.queryBuilder();

    String uid = LoginHelper.isLogin() ? LoginHelper.getUid() : "";
    queryBuilder.where(SearchHistoryItemDao.Properties.UserId.eq(uid));

    queryBuilder.orderDesc(SearchHistoryItemDao.Properties.Date);

    return queryBuilder.build().list();
  }

  private void hideSearchExtras() {
    dateSearchButton.setVisibility(View.GONE);
    divider.setVisibility(View.GONE);
  }

  /**
   * disposables must exist before any tab is selected, because selectTab adds subscriptions to
   * it.
   */
  private void initData() {
    disposables = new CompositeDisposable();

    List<SearchHistoryItem> data = loadSearchHistory();
    searchHistoryLayout.setData(data);

    // With no saved history there is nothing to delete, so the delete button is hidden and delete
    // mode is off.
    if (data == null || data.isEmpty()) {
      deleteButton.setVisibility(View.GONE);
      isDeleteMode = false;
    }

    // A parent folder narrows the search, so the date-search entry and its divider are hidden.
    parentUuid = getIntent().getStringExtra(PARENT_UUID_KEY);
    if (parentUuid != null) {
      hideSearchExtras();
    }

    // Cleared first so titles aren't appended twice; the extra first title is added only when a
    // parent is given, which matches toFragmentIndex.
    tabTitles.clear();

    if (parentUuid != null) {
      tabTitles.add(getResources().getString(R.string.notelist_search_bar_result_this_title));
    }

    tabTitles.add(getString(R.string.notelist_search_bar_result_all_title_android));
    tabTitles.add(getString(R.string.notelist_search_bar_result_page_name_title_android));
    tabTitles.add(getString(R.string.notelist_search_bar_result_page_content_title_android));

    // Builds the tabs from tabTitles, so the titles must be filled in first.
    initIndicator();
  }

  private void initListeners() {
    deleteButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    searchHistoryLayout.setHistoryItemListener(
        new SearchHistoryLayout.HistoryItemListener() {
          @Override
          public void onItemClick(int position, View v) {
            // In delete mode a tap does nothing. Otherwise the item gets a new date and its text
            // is put into searchView, which fires searchTextWatcher and so runs the search.
            if (!isDeleteMode) {
              Analytics.getInstance().trackHistoryClick();

              // put the search word to top
              SearchHistoryItem item = searchHistoryLayout.getItem(position);
              item.setDate(new Date());
              searchHistoryLayout.setItem(position, item);

              searchView.setText(item.getText());
              searchView.hideKeyboard();
            }
          }

          @Override
          public void onItemRemove(int position, View v, ViewGroup viewGroup) {
            searchHistoryLayout.removeItem(position);

            // Once the last item is gone the delete button is hidden, and delete mode is toggled
            // off through toggleDeleteMode.
            if (searchHistoryLayout.getData() == null || searchHistoryLayout.getData().isEmpty()) {
              deleteButton.setVisibility(View.GONE);
              toggleDeleteMode();
            }
          }
        });

    searchView.setOnEditorActionListener(
        new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            // Only the keyboard's search action submits, and that event is consumed; other actions
            // fall through to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
              submitSearch(textView.getText().toString());
              return true;
            }
            return false;
          }
        });

    searchTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

      }

      @Override
      public void afterTextChanged(Editable editable) {
        // Blank or whitespace-only text returns to history. Other text is searched as typed
        // (enterSearchResult trims it), so each keystroke updates the query.
        if (editable.toString().trim().length() > 0) {
          search(String.valueOf(editable));
        } else {
          exitSearchResult();
        }
      }
    };

    searchView.addTextChangedListener(searchTextWatcher);

    // Touches on the mask are handed to the current result fragment's menu handling.
    menuMaskLayout.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        return handleFragmentTouch(v, event);
      }
    });

    dateSearchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Analytics.getInstance().trackDateSearchClick();
        ARouter.getInstance()
                .build("/note/search/date")
                .navigation();
      }
    });

  }


  /**
   * Takes back the fragments the system kept under keys "0" to "3", the keys onSaveInstanceState
   * used, and binds them again, because this activity's disposables and results listener are new.
   */
  private void restoreFragments(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Non-null fragments were restored by system
      fragments[0] =
          (SearchResultFragment)
              getSupportFragmentManager().getFragment(savedInstanceState, String.valueOf(0));
      fragments[1] =
          (SearchResultFragment)
              getSupportFragmentManager().getFragment(savedInstanceState, String.valueOf(1));
      fragments[2] =
          (SearchResultFragment)
              getSupportFragmentManager().getFragment(savedInstanceState, String.valueOf(2));
      fragments[3] =
          (SearchResultFragment)
              getSupportFragmentManager().getFragment(savedInstanceState, String.valueOf(3));
      for (SearchResultFragment fragment : fragments) {
        if (fragment != null) {
          bindFragment(fragment);
        }
      }
    }
  }

  /**
   * Sets up a tab strip with one title per tabTitles entry, equal widths through adjust mode and
   * weight 1, and a fixed-size line under the selected title.
   */
  private void initIndicator() {
    CommonNavigator commonNavigator = new CommonNavigator(this);
    commonNavigator.setAdapter(
            new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {
              @Override
              public int getCount() {
                return tabTitles.size();
              }

              @Override
              public net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                TypedArray typedArray =
                        context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
                // The line uses the theme's primary text color, falling back to transparent when
                // the attribute is missing.
                int selectedIndicatorColor = typedArray.getColor(0, Color.TRANSPARENT);
                typedArray.recycle();
                indicator.setColors(selectedIndicatorColor);
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineWidth(
                        context.getResources().getDimensionPixelSize(R.dimen.tab_indicator_width));
                indicator.setLineHeight(
                        context.getResources().getDimensionPixelSize(R.dimen.tab_indicator_height));
                return indicator;
              }

              @Override
              public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView simplePagerTitleView =
                        new ColorTransitionPagerTitleView(context);
                TypedArray typedArray =
                        context.obtainStyledAttributes(
                                new int[]{android.R.attr.textColorSecondary, android.R.attr.textColorPrimary});
                // Unselected titles use the secondary text color and the selected title the
                // primary, each transparent if unset.
                int defaultColor = typedArray.getColor(0, Color.TRANSPARENT);
                int selectedColor = typedArray.getColor(1, Color.TRANSPARENT);
                typedArray.recycle();
                simplePagerTitleView.setNormalColor(defaultColor);
                simplePagerTitleView.setSelectedColor(selectedColor);
                simplePagerTitleView.setText(tabTitles.get(index));
                simplePagerTitleView.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.text_size_title));
                simplePagerTitleView.setOnClickListener(
                        new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                            Log.i(TAG, "simplePagerTitleView onClick: index = " + index);
                            Analytics.getInstance().trackTabClick(index);
                            // index is a tab position; switchTab debounces it and selectTab maps
                            // it to a fragment slot.
                            switchTab(index);
                          }
                        });
                return simplePagerTitleView;
              }

              @Override
              public float getTitleWeight(Context context, int index) {
                return 1.0f;
              }
            });

    commonNavigator.setAdjustMode(true);
    magicIndicator.setNavigator(commonNavigator);
  }


  /**
   * Must run before the other init steps, which all use these views.
   */
  private void initViews() {
    setContentView(R.layout.note_activity_search);

    rootView = findViewById(R.id.rootview);
    deleteButton = findViewById(R.id.tv_search_delete_btn);
    searchHistoryLayout = findViewById(R.id.cslayout);
    dateSearchButton = findViewById(R.id.iv_date_search);
    magicIndicator = findViewById(R.id.miSrchTitle);
    searchResultLayout = findViewById(R.id.search_result);
    searchHistoryContainer = findViewById(R.id.search_history);
    cancelButton = findViewById(R.id.btn_cancel);
    searchView = findViewById(R.id.search_view);
    divider = findViewById(R.id.divider);
    menuMaskLayout = findViewById(R.id.menu_mask_layout);

    // Keeps the indicator's selection in step with the page changes made in selectTab.
    magicIndicatorHelper =
        new FragmentContainerHelper(magicIndicator);
  }

  // Without a parent folder the "this folder" tab is missing, so tab positions are shifted by one
  private int toFragmentIndex(int tab) {
    // Example: without a parent, the first tab (0) maps to fragments[1] and tab 2 to fragments[3];
    // with a parent, tab 0 maps to fragments[0].
    return parentUuid == null ? tab + 1 : tab;
  }

  /**
   * Blank input only hides the keyboard. When results are already showing and the current fragment
   * exists, the query goes straight to that fragment; otherwise search opens the results.
   * Non-blank keywords are always added to history.
   */
  private void submitSearch(String keywords) {
    searchView.hideKeyboard();

    keywords = keywords.trim();

    if (TextUtils.isEmpty(keywords)) {
      return;
    }

    if (isSearching
        && fragments[toFragmentIndex(selectedTab)] != null) {

      fragments[toFragmentIndex(selectedTab)].setQuery(keywords, true);

    } else {
      search(keywords);
    }

    saveSearchHistory(keywords);
  }

  /**
   * Shows or clears the half-transparent tint on the menu mask.
   */
  public void setMaskVisible(boolean visible) {
    int maskColorRes = visible ? R.color.half_transparent : R.color.transparent;
    menuMaskLayout.setBackgroundColor(getResources().getColor(maskColorRes));
  }

  /**
   * Rewrites this user's rows from the in-memory list: the user's rows are deleted, then the list
   * is inserted in one transaction.
   */
  @Nullable
  private void saveHistoryToDb() {
    // Only rows with this user's id are deleted, so other users' history stays; the delete does
    // not detach cached entities.
    ArrayList<SearchHistoryItem> data = searchHistoryLayout.getData();
    LogUtils.debug(TAG, "savHistoryDataToDb: " + data.toString());

    DaoSession daoSession = DbHelper.getInstance().getDaoSession();
    if (daoSession == null) {
      return;
    }
    AbstractDao historyItemDao = daoSession.getSearchHistoryItemDao();
    String uid = LoginHelper.isLogin() ? LoginHelper.getUid() : "";
    historyItemDao.queryBuilder().where(SearchHistoryItemDao.Properties.UserId.eq(uid))
        .buildDelete().executeDeleteWithoutDetachingEntities();
    // Writes the in-memory list back, so order and dates changed on this screen are kept.
    historyItemDao.insertInTx(data);
  }

  /**
   * Example: if the last switch ran 100 ms ago, this switch runs after 150 ms; if it ran 300 ms
   * ago, this one runs at once. The timestamp is set when the switch actually runs.
   */
  private void switchTab(final int tab) {
    long now = System.currentTimeMillis();
    final long span = now - lastTabSwitchTime;
    if (span < DEBOUNCE_DELAY_MS) {
      handler.postDelayed(
          new Runnable() {
            @Override
            public void run() {
              lastTabSwitchTime = System.currentTimeMillis();
              selectTab(tab);
            }
          },
          DEBOUNCE_DELAY_MS - span);
    } else {
      lastTabSwitchTime = System.currentTimeMillis();
      selectTab(tab);
    }
  }

  @Override
  public void onResultsUpdated(int resultCount, List<GalleryItem> list) {
    if(list.size() > 0){
      magicIndicator.setVisibility(View.VISIBLE);
    }else {
      magicIndicator.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns false when no fragment exists for the current tab, so the touch is not consumed.
   */
  public boolean handleFragmentTouch(View v, MotionEvent event) {
    SearchResultFragment fragment = fragments[toFragmentIndex(selectedTab)];
    return fragment != null && fragment.onMenuTouch(v, event);
  }

  /**
   * Leaving while results are showing keeps the current query in history; the cancel button also
   * goes through here.
   */
  @Override
  public void onBackPressed() {
    if (isSearching && !TextUtils.isEmpty(query)) {
      saveSearchHistory(query);
    }
    super.onBackPressed();
  }

  /**
   * Flips delete mode. Off shows the trash icon as a search_icon_size square with no text; on
   * shows the completion text at content width and full height. The new mode is then passed to the
   * history layout. Only entering delete mode is tracked.
   */
  private void toggleDeleteMode() {
    ViewGroup.LayoutParams params = deleteButton.getLayoutParams();
    if (isDeleteMode) {
      isDeleteMode = false;
      deleteButton.setText("");
      deleteButton.setBackgroundResource(R.drawable.trash);
      params.width = params.height = getResources().getDimensionPixelSize(R.dimen.search_icon_size);
      deleteButton.setLayoutParams(params);
    } else {
      Analytics.getInstance().trackDeleteClick();
      isDeleteMode = true;
      deleteButton.setText(R.string.common_complete);
      deleteButton.setBackground(null);
      params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.height = ViewGroup.LayoutParams.MATCH_PARENT;
      deleteButton.setGravity(Gravity.CENTER_VERTICAL);
      deleteButton.setLayoutParams(params);
    }
    searchHistoryLayout.setDeleteMode(isDeleteMode);
  }

  @Override
  public void onClick(View view) {
    // Repeated quick taps are dropped before either button acts.
    if (FastClickUtils.isFastClickDefault()) {
      return;
    }
    if (view.getId() == R.id.tv_search_delete_btn) {
      toggleDeleteMode();
    } else if (view.getId() == R.id.btn_cancel) {
      Analytics.getInstance().trackCancelClick();
      onBackPressed();
    }
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initViews();
    initData();
    initListeners();

    // Restore state
    restoreFragments(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    searchView.release();
    searchView.removeTextChangedListener(searchTextWatcher);
    // Ends every fragment query subscription made in bindFragment.
    disposables.dispose();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  /**
   * Runs after onCreate, when the fragments are already restored and bound. Re-enters the results
   * on the saved tab when a query was saved; otherwise the screen stays on history.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    int tab = savedInstanceState.getInt(SELECT_TAB_KEY);
    query = savedInstanceState.getString(QUERY_KEY);
    if (!TextUtils.isEmpty(query)) {
      enterSearchResult(query, tab);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Each existing fragment is stored under its slot index, which restoreFragments reads back.
    if (fragments[0] != null) {
      getSupportFragmentManager()
          .putFragment(outState, String.valueOf(0), fragments[0]);
    }
    if (fragments[1] != null) {
      getSupportFragmentManager()
          .putFragment(outState, String.valueOf(1), fragments[1]);
    }
    if (fragments[2] != null) {
      getSupportFragmentManager()
          .putFragment(outState, String.valueOf(2), fragments[2]);
    }
    if (fragments[3] != null) {
      getSupportFragmentManager()
          .putFragment(outState, String.valueOf(3), fragments[3]);
    }

    // Saves the tab position, not the fragment index.
    outState.putInt(SELECT_TAB_KEY, selectedTab);
    outState.putString(QUERY_KEY, query);

    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStop() {
    super.onStop();
      // History edits are persisted each time the screen stops.
      saveHistoryToDb();
  }
}
