// Stand-in for me.yokeyword.fragmentation.SupportFragment (page navigation library, not served), on
// androidx fragments. start() pushes a page into the caller's own FragmentManager and container and
// hides the page below; every push is a back stack entry, so popBackStack() pops pages too. A page started
// without arguments gets an empty arguments Bundle, as the pages read getArguments() without a null check.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportFragment extends Fragment {
    public static final int RESULT_OK = -1;
    public static final int RESULT_CANCELED = 0;

    protected FragmentActivity _mActivity;
    private Bundle mSavedState;
    private boolean mResumed, mVisible, mLazyDone;
    private SupportFragment mResultTarget;
    private int mRequestCode;
    private int mResultCode = RESULT_CANCELED;
    private Bundle mResultData;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        updateVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        updateVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateVisible();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Popped off a stack: the page that started it for a result gets the result.
        if (isRemoving() && mResultTarget != null) {
            final SupportFragment target = mResultTarget;
            final int requestCode = mRequestCode, resultCode = mResultCode;
            final Bundle data = mResultData;
            mResultTarget = null;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (target.isAdded()) {
                    target.onFragmentResult(requestCode, resultCode, data);
                }
            });
        }
    }

    public void onLazyInitView(Bundle savedInstanceState) {
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {
    }

    /** Back goes to the shown child page first; true means handled. */
    public boolean onBackPressedSupport() {
        SupportFragment child = isAdded() ? topOf(getChildFragmentManager()) : null;
        return child != null && child.onBackPressedSupport();
    }

    /** A page without its own handling passes the result on to its shown child page. */
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        SupportFragment child = isAdded() ? topOf(getChildFragmentManager()) : null;
        if (child != null) {
            child.onFragmentResult(requestCode, resultCode, data);
        }
    }

    /**
     * This stub returns null, while the library by default hands back the animator set on its
     * activity.
     */
    protected FragmentAnimator onCreateFragmentAnimator() {
        return null;
    }

    public void start(SupportFragment to) {
        if (to.getArguments() == null) {
            to.setArguments(new Bundle());
        }
        FragmentManager fm = getFragmentManager();
        SupportFragment below = topOf(fm);
        String tag = to.getClass().getName() + "#" + fm.getBackStackEntryCount();
        FragmentTransaction ft = fm.beginTransaction();
        if (below != null) {
            ft.hide(below);
        }
        commit(fm, ft.add(getId(), to, tag).addToBackStack(tag));
    }

    public void startForResult(SupportFragment to, int requestCode) {
        to.mResultTarget = this;
        to.mRequestCode = requestCode;
        start(to);
    }

    public void setFragmentResult(int resultCode, Bundle bundle) {
        mResultCode = resultCode;
        mResultData = bundle;
    }

    public void pop() {
        popPage(this);
    }

    /** Pops the pages above the newest page of that class, across the nested stacks. */
    public void popTo(Class<?> targetClass, boolean includeTarget) {
        List<SupportFragment> pages = new ArrayList<>();
        collectPushed(getActivity().getSupportFragmentManager(), pages);
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (targetClass.isInstance(pages.get(i))) {
                for (int j = pages.size() - 1; j > i || (includeTarget && j == i); j--) {
                    popPage(pages.get(j));
                }
                return;
            }
        }
    }

    public void loadMultipleRootFragment(int containerId, int showPosition, SupportFragment... pages) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            ft.add(containerId, pages[i], pages[i].getClass().getName());
            if (i != showPosition) {
                ft.hide(pages[i]);
            }
        }
        commit(fm, ft);
    }

    public void showHideFragment(SupportFragment show, SupportFragment hide) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction().show(show);
        if (hide != null && hide != show) {
            ft.hide(hide);
        }
        commit(fm, ft);
    }

    public <T extends SupportFragment> T findChildFragment(Class<T> fragmentClass) {
        return fragmentClass.cast(getChildFragmentManager().findFragmentByTag(fragmentClass.getName()));
    }

    protected void hideSoftInput() {
        View view = _mActivity != null && _mActivity.getCurrentFocus() != null ? _mActivity.getCurrentFocus() : getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    protected void showSoftInput(View view) {
        if (view != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Visible = resumed, not hidden, and the parent page (if any) visible. */
    private boolean shouldBeVisible() {
        Fragment parent = getParentFragment();
        return mResumed && !isHidden()
                && !(parent instanceof SupportFragment && !((SupportFragment) parent).mVisible);
    }

    private void updateVisible() {
        boolean visible = shouldBeVisible();
        if (visible == mVisible) {
            return;
        }
        if (visible && !mLazyDone) {
            mLazyDone = true;
            onLazyInitView(mSavedState);
            visible = shouldBeVisible();
            if (visible == mVisible) {
                return;
            }
        }
        mVisible = visible;
        if (visible) {
            onSupportVisible();
        } else {
            onSupportInvisible();
        }
        for (Fragment child : getChildFragmentManager().getFragments()) {
            if (child instanceof SupportFragment) {
                ((SupportFragment) child).updateVisible();
            }
        }
    }

    /** The shown page added last to fm: the top of its stack, or the shown tab. */
    static SupportFragment topOf(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (f instanceof SupportFragment && !f.isHidden()) {
                return (SupportFragment) f;
            }
        }
        return null;
    }

    /** All pushed pages under fm, oldest first. */
    static void collectPushed(FragmentManager fm, List<SupportFragment> out) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportFragment) {
                for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                    if (f.getTag() != null && f.getTag().equals(fm.getBackStackEntryAt(i).getName())) {
                        out.add((SupportFragment) f);
                        break;
                    }
                }
                collectPushed(f.getChildFragmentManager(), out);
            }
        }
    }

    static void describe(FragmentManager fm, String indent, StringBuilder out) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportFragment) {
                out.append(indent).append(f.getClass().getSimpleName()).append(f.isHidden() ? " (hidden)\n" : "\n");
                describe(f.getChildFragmentManager(), indent + "    ", out);
            }
        }
    }

    static void popPage(SupportFragment page) {
        FragmentManager fm = page.getFragmentManager();
        fm.popBackStack();
        execute(fm);
    }

    static void commit(FragmentManager fm, FragmentTransaction ft) {
        ft.commitAllowingStateLoss();
        execute(fm);
    }

    private static void execute(FragmentManager fm) {
        try {
            fm.executePendingTransactions();
        } catch (IllegalStateException e) {
            // fm is running transactions right now; it runs the queued one before it returns.
        }
    }
}
