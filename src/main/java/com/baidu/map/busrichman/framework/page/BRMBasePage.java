/*
 * Base fragment for app pages, built on SupportFragment. Visibility changes are forwarded to
 * onPageVisible and onPageInVisible, which report page start and end to StatService under the
 * class's simple name. Lazy initialization is forwarded to the abstract initLazyView, where
 * subclasses bind their views. The class also pops pages off the back stack, reuses one progress
 * dialog, and keeps a bundle slot for return arguments.
 */
package com.baidu.map.busrichman.framework.page;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.mobstat.StatService;

import me.yokeyword.fragmentation.SupportFragment;
import me.yokeyword.fragmentation.anim.DefaultHorizontalAnimator;
import me.yokeyword.fragmentation.anim.FragmentAnimator;

public abstract class BRMBasePage extends SupportFragment {

    /**
     * Static, so all pages share it; the instance initializer sets it to the constructing class's
     * simple name each time any page is created.
     */
    protected static String TAG = "BRMBasePage";
    private Bundle mSaveInstanceState;
    private Bundle mBackArgs = null;
    private Boolean mInited = false;
    private ProgressDialog progressDialog;
    public Bundle userinfo = null;

    {
        TAG = getClass().getSimpleName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSaveInstanceState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        BRMLog.d(TAG,"---------------" + TAG + "--------------");
        BRMLog.d(TAG,"onCreateView");

        return super.onCreateView(inflater,container,savedInstanceState);
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();
        onPageInVisible();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        onPageVisible();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onLazyInitView(Bundle savedInstanceState) {
        super.onLazyInitView(savedInstanceState);
        // Subclasses do their view setup here, after SupportFragment's own lazy-init handling, so
        // getView() is already available.
        initLazyView(savedInstanceState);
    }

    protected abstract void initLazyView(Bundle savedInstanceState);

    @Override
    protected FragmentAnimator onCreateFragmentAnimator() {
        return new DefaultHorizontalAnimator();
    }

    public void onPageVisible() {
        // Start and end events use the same getClass().getSimpleName() key, so each pair matches
        // per page class.
        StatService.onPageStart(_mActivity, getClass().getSimpleName());
    }

    public void onPageInVisible() {
        StatService.onPageEnd(_mActivity, getClass().getSimpleName());
        //fragment -- invisiable
    }

    public void finish() {
        // When the page is detached the manager is null and nothing happens; otherwise the top
        // entry of the back stack is popped.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
    }

    public Bundle getmBackArgs() {
        return mBackArgs;
    }

    public void setmBackArgs(Bundle mBackArgs) {
        this.mBackArgs = mBackArgs;
    }

    //显示ProgressDialog
    public void showProgressDialog(String message) {
        // One dialog is created on first use and reused; each call sets the message and shows it
        // again, and the user cannot cancel it. Any exception is swallowed, so a failed show
        // leaves no dialog and no error.
        try {
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(getActivity());
            }
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception e) {

        }
    }

    //取消ProgressDialog
    public void closeProgressDialog() {
        try {
            // Dismisses only a dialog that is showing, and keeps the object for the next
            // showProgressDialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }
}
