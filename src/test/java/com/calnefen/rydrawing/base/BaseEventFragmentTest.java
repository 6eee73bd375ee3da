/*
 * Checks the order of BaseEventFragment's setup hooks when the fragment is added to a host
 * activity. Each hook records a step: first initView, with the root view set and the presenter's
 * view already this fragment, then initArguments with the fragment's arguments, then initData. The
 * test also checks the host reference and that hiding the fragment clears its visible-to-user
 * state.
 */
package com.calnefen.rydrawing.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.calnefen.mvp.base.MvpPresenter;
import com.calnefen.mvp.base.MvpView;
import com.calnefen.rydrawing.R;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseEventFragmentTest {

    public static class TabPresenter extends BaseViewModel<MvpPresenter, MvpView> {
        public TabPresenter(@NonNull Application application) {
            super(application);
        }
    }

    public static class Tab extends BaseEventFragment<TabPresenter> implements MvpView {
        /**
         * Hook names in call order; the initView entry also records whether rootView was set and
         * whether the presenter's view is this fragment.
         */
        final List<String> steps = new ArrayList<>();

        @Override
        protected int getLayoutId() {
            // A layout from the AppCompat library, giving the fragment a view to inflate.
            return R.layout.abc_screen_simple;
        }

        @Override
        public MvpView getMvpView() {
            return this;
        }

        @Override
        protected void initView() {
            steps.add("view " + (rootView != null) + " " + (presenter.view == this));
        }

        @Override
        protected void initArguments(Bundle args) {
            steps.add("arguments " + args.getString("query"));
        }

        @Override
        protected void initData() {
            steps.add("data");
        }
    }

    /**
     * A bare BaseActivity whose only content is a FrameLayout with the id android.R.id.custom,
     * which serves as the fragment container.
     */
    public static class Host extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(android.R.id.custom);
            setContentView(container);
        }
    }

    @Test
    public void tabGetsPresenterBeforeHooksThatRunInOrder() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Tab tab = new Tab();
        Bundle args = new Bundle();
        args.putString("query", "cat");
        tab.setArguments(args);
        // commitNow runs the transaction at once, so every hook has run before the assertions.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, tab).commitNow();

        // "view true true" means rootView was not null and presenter.view was this fragment when
        // initView ran.
        assertEquals("[view true true, arguments cat, data]", tab.steps.toString());
        assertSame(host, tab.getHostActivity());
        assertTrue(tab.isVisibleToUser());
        host.getSupportFragmentManager().beginTransaction().hide(tab).commitNow();
        assertFalse(tab.isVisibleToUser());
    }
}
