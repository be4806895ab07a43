/*
 * Warns the user about clearing app service traces and, after a confirm dialog, asks the server to
 * log the account out. Only a reply with errno 0 triggers local cleanup: several SD-card
 * directories and files are deleted, the account is signed out through SapiAccountManager, a toast
 * is shown, and the hosting activity is finished. A failed request is only logged for statistics.
 * A nonzero errno or a null reply does nothing visible.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.sapi2.SapiAccountManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 风险提示页
 */
public class RiskTipPage extends BRMBasePage implements View.OnClickListener{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.page_risktip,container,false);
        BRMTitleBar titleBar = (BRMTitleBar) root.findViewById(R.id.collect_title_bar);
        titleBar.setTitleString("风险提示");
        titleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                // Back pops this page off the fragment back stack instead of finishing the
                // activity.
                getFragmentManager().popBackStack();
            }
        });
        // Only the enter button registers this page as its click listener, and onClick still
        // checks the id.
        root.findViewById(R.id.btn_enter).setOnClickListener(this);
        ((TextView)root.findViewById(R.id.tip_info)).setText("删除应用服务痕迹有以下风险：" +
                "\n1、该账号重新登录百度地图公交侠app时将为新用户"+
                "\n2、请确认您是否有未审核完成的任务和未提现的积分，账号注销后任务将被释放，积分将清零；"+
                "\n注：当前应用服务痕迹一旦删除，所有历史数据将无法找回，请谨慎操作。");
        return root;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    @Override
    public void onClick(View v){
        if (v.getId() == R.id.btn_enter) {
            // The logout request is sent only from the positive button. Cancelling just dismisses
            // the dialog.
            new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("确定清除应用服务痕迹")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BRMHttpClient httpClient = new BRMHttpClient();
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("qt", "logout");
                            // The logout call identifies the account by the token held in
                            // BRMAccountModel.
                            params.put("token", BRMAccountModel.getInstance().getToken());

                            // The parameter map goes in the second constructor position with null
                            // third. ReportListPage instead passes a BRMRequestParams second and
                            // the map third.
                            BRMHttpRequest brmHttpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
                            Log.d("aaaaaaaa", BRMUrlDefine.MAIN_URL);
                            httpClient.post(brmHttpRequest, new BRMHttpResponseHandler() {
                                @Override
                                protected void onSuccess(int code, JSONObject obj) {
                                    try {
                                        if (obj != null) {
                                            // Cleanup runs only when errno is 0. A missing errno
                                            // throws JSONException, which is caught and printed,
                                            // so no files are removed.
                                            if (obj.getInt("errno") == 0) {
                                                BRMSDCardUtils.deleteDir(new File(BRMSDCardUtils.APP_SUBWAY_PATH));
                                                //清除轨迹埋点
                                                BRMSDCardUtils.deleteDir(new File(BRMSDCardUtils.APP_TRACK_PATH));
                                                //退出百度账号
                                                SapiAccountManager.getInstance().logout();
                                                BRMToast.showToast(getActivity(), "删除成功");

                                                // These deletions run after the logout and the
                                                // toast. Closing the activity comes last, after the
                                                // crash logs and the task database are removed.
                                                BRMSDCardUtils.deleteFile(BRMSDCardUtils.APP_TRACK_PATH + "log.txt");
                                                //清除崩溃日志
                                                BRMSDCardUtils.deleteDir(new File(BRMSDCardUtils.APP_CRASH_PATH));

                                                //清除任务数据库
                                                BRMSDCardUtils.deleteFile(BRMSDCardUtils.APP_SD_ROOT_PATH + "brm_task.db");

                                                //关闭Page
                                                _mActivity.finish();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                protected void onFailure(int i, Throwable throwable, Object o) {
                                    try {
                                        // Failures are logged under a logout/ prefix with the
                                        // exception text. No message is shown and the user stays
                                        // on the page.
                                        MTJUtils.logNetworkError(getActivity(),"logout/"+throwable.toString());
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }).setNegativeButton("取消", null)
                    .create().show();
              }
    }
}
