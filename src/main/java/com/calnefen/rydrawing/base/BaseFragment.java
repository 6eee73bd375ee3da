package com.calnefen.rydrawing.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.launcher.ARouter;
import com.trello.rxlifecycle2.LifecycleTransformer;
import com.trello.rxlifecycle2.RxLifecycle;
import com.trello.rxlifecycle2.android.FragmentEvent;

import io.reactivex.subjects.BehaviorSubject;

/**
 * Base of the app's fragments, hosted by a BaseActivity. It inflates getLayoutId() into rootView
 * and, once the view exists, runs initView, initArguments(getArguments()) and initData in that
 * order. It emits the RxLifecycle fragment events for bindUntilEvent.
 */
public abstract class BaseFragment extends Fragment {

    private final BehaviorSubject<FragmentEvent> lifecycleSubject = BehaviorSubject.create();

    protected Context context;

    /**
     * The host screen, set on attach.
     */
    protected BaseActivity activity;

    /**
     * The view inflated from getLayoutId().
     */
    protected View rootView;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        lifecycleSubject.onNext(FragmentEvent.ATTACH);
        this.context = context;
        activity = (BaseActivity) context;
        attachToActivity(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE);
        // the fragment's @Autowired fields (its ARouter$$Autowired injector), e.g. the web service
        ARouter.getInstance().inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW);
        initView();
        initArguments(getArguments());
        initData();
    }

    @Override
    public void onStart() {
        super.onStart();
        lifecycleSubject.onNext(FragmentEvent.START);
    }

    @Override
    public void onResume() {
        super.onResume();
        lifecycleSubject.onNext(FragmentEvent.RESUME);
    }

    @Override
    public void onPause() {
        lifecycleSubject.onNext(FragmentEvent.PAUSE);
        super.onPause();
    }

    @Override
    public void onStop() {
        lifecycleSubject.onNext(FragmentEvent.STOP);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        lifecycleSubject.onNext(FragmentEvent.DETACH);
        super.onDetach();
    }

    @NonNull
    public final <T> LifecycleTransformer<T> bindUntilEvent(@NonNull FragmentEvent event) {
        return RxLifecycle.bindUntilEvent(lifecycleSubject, event);
    }

    protected abstract int getLayoutId();

    /**
     * Called from onAttach, with the host.
     */
    protected void attachToActivity(Context context) {
    }

    protected void initView() {
    }

    /**
     * @param args the fragment's arguments, null when none were set
     */
    protected void initArguments(Bundle args) {
    }

    protected void initData() {
    }

    /**
     * Lets the fragment take the back key: true when it has closed something of its own (a
     * dialog, a mode, a menu) and the host must not go back. False by default.
     */
    public boolean isLazyLoad() {
        return false;
    }

    /**
     * The host screen, null while the fragment is not attached.
     */
    public BaseActivity getHostActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * The host activity, for the fragments that share its presenter (ViewModel).
     */
    public FragmentActivity getActivityInstance() {
        return getActivity();
    }
}
