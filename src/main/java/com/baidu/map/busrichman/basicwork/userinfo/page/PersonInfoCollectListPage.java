/*
 * Shows a tabbed list of the personal information the app has collected, with one tab per category
 * fetched from the server. initLazyView wires up the title bar and the RecyclerView, then calls
 * getTabInfo; that request's reply builds the tabs in setTabView. Choosing a tab calls
 * getCollectInfo, which refills the shared list with a header row plus that category's rows.
 * mCollectRequestSeq numbers each getCollectInfo request so that only the latest reply touches the
 * list, the loading view or the toasts. Row clicks come back through onCollectInfoClick, which
 * maps a jump key to a page or to a main-page tab switch.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.userinfo.adapter.PersonInfoCollectAdapter;
import com.baidu.map.busrichman.basicwork.userinfo.model.PersonInfoCollectBean;
import com.baidu.map.busrichman.basicwork.userinfo.model.PersonInfoCollectHeadBean;
import com.baidu.map.busrichman.basicwork.userinfo.model.TabInfoBean;
import com.baidu.map.busrichman.basicwork.userinfo.view.DividerLine;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.mobstat.StatService;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonInfoCollectListPage extends BRMBasePage implements PersonInfoCollectAdapter.CollectInfoListener {

    /**
     * Inflated once and kept, so later onCreateView calls return the same view.
     */
    private View mView;
    private BRMTitleBar mTitlteBar;
    private TabLayout tabLayout;
    /**
     * One entry per tab, in the order the tabs were added, so a tab's position indexes its key and
     * label here.
     */
    private List<TabInfoBean> tabInfoBeanList = new ArrayList<>();
    private RecyclerView recyclerView;
    private PersonInfoCollectAdapter adapter;
    /**
     * Rows shared with the adapter: index 0 is always a PersonInfoCollectHeadBean, followed by
     * PersonInfoCollectBean rows for the current category.
     */
    private List<Object> list = new ArrayList<>();
    /**
     * Incremented by each getCollectInfo call and captured by that call's handler to tell the
     * latest request from older ones.
     */
    private int mCollectRequestSeq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call inflates. Later calls detach the cached view from its old parent first,
        // because a view that still has a parent cannot be added to another container.
        if (null == mView) {
            mView = LayoutInflater.from(getActivity()).
                    inflate(R.layout.fragment_person_info_collect_list, container, false);
        } else {
            if (null != mView.getParent()) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        return mView;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        // Reads views from mView, so it needs the view that onCreateView inflated.
        mTitlteBar = mView.findViewById(R.id.about_title_bar);
        mTitlteBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                onBackPressedSupport();
            }
        });

        tabLayout = mView.findViewById(R.id.tab_layout);
        recyclerView = mView.findViewById(R.id.recyclerview);

        LinearLayoutManager layoutManager =  new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerLine dividerLine = new DividerLine(recyclerView.getContext(),
                recyclerView.getContext().getResources().getColor(R.color.color_d4),
                DividerLine.LineDrawMode.HORIZONTAL,
                recyclerView.getContext().getResources().getDimensionPixelSize(R.dimen.dp_1));
        recyclerView.addItemDecoration(dividerLine);
        // The page acts as the adapter's CollectInfoListener, so row clicks arrive in
        // onCollectInfoClick.
        adapter = new PersonInfoCollectAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        // Started last, because the reply handler adds tabs and fills the adapter set up above.
        getTabInfo();
    }

    /**
     * 设置tab实现
     */
    private void setTabView() {
        // With no categories, no tabs are built and no list request is made.
        if (null != tabInfoBeanList && tabInfoBeanList.size() > 0) {
            for (TabInfoBean infoBean : tabInfoBeanList) {
                // The tab shows the category's value, while its key stays at the same index in
                // tabInfoBeanList.
                tabLayout.addTab(tabLayout.newTab().setText(infoBean.value));
            }

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // The tab position indexes tabInfoBeanList, which holds because tabs were
                    // added in list order. Passing true shows the loading view for this request.
                    getCollectInfo(tabInfoBeanList.get(tab.getPosition()).key, true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            /**
             * 默认选中第一个
             */
            tabLayout.getTabAt(0).select();
            // TabLayout already selected the first tab when it was added, before the listener was
            // attached, so select() above only reaches onTabReselected, which does nothing. This
            // direct call loads the first category with isChangeTab false, reusing the loading
            // view that getTabInfo showed.
            getCollectInfo(tabInfoBeanList.get(0).key, false);
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Closes the page; returning true marks the back press as handled.
        finish();
        return true;
    }

    /**
     * 获取tab信息
     */
    private void getTabInfo() {
        // On success the loading view stays up until the first getCollectInfo reply dismisses it.
        // Each error branch here dismisses it directly.
        BRMLoadingView.getInstance().show();
        BRMHttpClient httpClient = new BRMHttpClient();
        Map<String, Object> params = new HashMap<>();
        params.put("qt", "user_personal_privacy_type");
        // The account token and protocol version are sent with the request, and the method is also
        // passed as a parameter.
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("method", "GET");
        httpClient.get(new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params), new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (null != response && response.getInt("errno") == 0) {
                        JSONObject typeList = response.getJSONObject("content");
                        // Each key of content becomes one tab: the key is later sent as first_type
                        // and its value is the tab label. For example, content {"a":"Location"}
                        // gives one tab labelled Location that requests first_type=a.
                        Iterator iterator = typeList.keys();
                        while (iterator.hasNext()) {
                            String key = (String) iterator.next();
                            tabInfoBeanList.add(new TabInfoBean(key, typeList.getString(key)));
                        }
                        setTabView();
                    } else {
                        BRMLoadingView.getInstance().dismiss();
                        BRMToast.showToast(getActivity(), "网络请求失败,请稍候重试！");
                    }
                } catch (Exception e) {
                    BRMLoadingView.getInstance().dismiss();
                    BRMToast.showToast(getActivity(), "网络请求失败,请稍候重试！");
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                BRMLoadingView.getInstance().dismiss();
                BRMToast.showToast(getActivity(), "网络失败,请稍候重试！");
            }
        });
    }

    /**
     * 获取采集信息
     */
    private void getCollectInfo(final String key, final boolean isChangeTab) {
        // On the first load the loading view from getTabInfo is still showing, so it is shown here
        // only on tab changes.
        if (isChangeTab) {
            /**
             * 选中Tab时直接loading
             */
            BRMLoadingView.getInstance().show();
        }

        // The rows are reset to the header alone before the request, so the previous category's
        // rows disappear at once. The header stays even if the request fails.
        list.clear();
        list.add(new PersonInfoCollectHeadBean());
        adapter.setData(list);
        // Pre-incrementing makes this request the latest, so any older reply still in flight fails
        // the check in its handler.
        final int requestSeq = ++mCollectRequestSeq;

        BRMHttpClient httpClient = new BRMHttpClient();
        Map<String, Object> params = new HashMap<>();
        params.put("qt", "user_personal_privacy_info");
        params.put("first_type", key);
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("method", "GET");
        httpClient.get(new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params), new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                // Replies to requests superseded by a later tab request are ignored.
                if (requestSeq != mCollectRequestSeq) {
                    return;
                }
                // Loading is dismissed on every success path of the latest request, including
                // errno failures.
                BRMLoadingView.getInstance().dismiss();
                try {
                    if (null != response && response.getInt("errno") == 0) {
                        // Here content is an array with one object per collected item.
                        JSONArray jsonArray = response.getJSONArray("content");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            PersonInfoCollectBean bean = new PersonInfoCollectBean();
                            // getString and getInt throw on a missing field, which jumps to the
                            // catch block; that block only shows a toast, and any rows appended
                            // before the bad item stay in list.
                            bean.secondType = jsonObject.getString("second_type");
                            bean.usePurpose = jsonObject.getString("purpose_of_usage");
                            bean.useScenarios = jsonObject.getString("where_of_usage");
                            bean.count = jsonObject.getInt("use_count");
                            // Optional field: unlike the fields above, its absence does not throw.
                            bean.jumpUri = jsonObject.optString("jump_uri");
                            // Rows are appended to the shared list; only the latest request's
                            // reply reaches here.
                            list.add(bean);
                        }
                        // Hands the adapter the full list: the header plus every parsed row.
                        adapter.setData(list);
                    } else {
                        BRMToast.showToast(getActivity(), "网络请求失败,请稍候重试！");
                    }
                } catch (Exception e) {
                    BRMToast.showToast(getActivity(), "网络请求失败,请稍候重试！");
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                // The same staleness check applies to failures, so an old request cannot dismiss
                // the loading view of a newer one.
                if (requestSeq != mCollectRequestSeq) {
                    return;
                }
                BRMLoadingView.getInstance().dismiss();
                BRMToast.showToast(getActivity(), "网络失败,请稍候重试！");
            }
        });
    }

    @Override
    public void onCollectInfoClick(String jumpUrl) {
        // Constants are on the left of equals, so a null key falls through. Keys that match no
        // branch do nothing.
        if ("account_info".equals(jumpUrl)) {
            goAccountManager();
        } else if ("feedback_record_info".equals(jumpUrl)) {
            goReportList();
        } else if ("real_name_info".equals(jumpUrl)) {
            goVerifyPage();
        } else if ("wait_receive_task_info".equals(jumpUrl)) {
            //待领取任务，切换到首页第一个tab
            popTo(BRMAboutPage.class, true);
            // The main page is told which tab to select through main_page_change_select: position
            // 0 here, and 2 in the my-task branch below.
            HashMap<String, Object> data = new HashMap<>();
            data.put("position", 0);
            BRMNotificationCenter.defaultCenter().postNotification("main_page_change_select", data);
        } else if ("my_task_info".equals(jumpUrl)) {
            //我的任务，切换到我的任务
            popTo(BRMAboutPage.class, true);
            HashMap<String, Object> data = new HashMap<>();
            data.put("position", 2);
            BRMNotificationCenter.defaultCenter().postNotification("main_page_change_select", data);
        }
    }

    /**
     * Logs a stats event, then opens the Passport SDK account center for the current bduss.
     */
    private void goAccountManager() {
        Map<String, String> map = new HashMap<>();
        map.put("cellName", "6账号中心");
        // Records the click as event 10901 with a cellName attribute before leaving the page.
        StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1, map);
        final AccountCenterDTO centerDTO = new AccountCenterDTO();
        centerDTO.bduss = BRMAccountModel.getInstance().getBduss();
        PassportSDK.getInstance().loadAccountCenter(new AccountCenterCallback() {
            @Override
            public void onBdussChange() {
                super.onBdussChange();
            }

            @Override
            public void onFinish(AccountCenterResult accountCenterResult) {
                // handleLogin is read from the DTO after the SDK returns. When it is set and the
                // result code is -10001, a username web login starts: success posts
                // PASS_LOGIN_SUCCESS, and failure toasts the SDK's code and message.
                if (centerDTO.handleLogin && accountCenterResult.getResultCode() == -10001) {
                    PassportSDK passportSDK = PassportSDK.getInstance();
                    WebLoginDTO loginDTO = new WebLoginDTO();
                    loginDTO.loginType = "extra_login_with_username";

                    passportSDK.startLogin(new WebAuthListener() {
                        @Override
                        public void onSuccess(WebAuthResult webAuthResult) {
                            BRMNotificationCenter.defaultCenter().postNotification("PASS_LOGIN_SUCCESS", null);

                        }

                        @Override
                        public void onFailure(WebAuthResult webAuthResult) {
                            Toast.makeText(getContext(),
                                    String.format("登录失败(%d:%s)", webAuthResult.getResultCode(),
                                            webAuthResult.getResultMsg()), Toast.LENGTH_SHORT).show();
                        }
                    }, loginDTO);
                }
                // When the result reports the account as destroyed, the local session is cleared
                // through loginOut.
                if (accountCenterResult.isAccountDestory) {
                    BRMAccountModel.getInstance().loginOut();
                }
            }

            @Override
            public void onSocialBind(String accountCenterSocialDTO) {
            }
        }, centerDTO);
    }

    private void goReportList() {
        // Started from the parent fragment, which the cast requires to be a BRMBasePage; any other
        // parent type throws ClassCastException.
        ReportListPage reportListPage = new ReportListPage();
        ((BRMBasePage) getParentFragment()).start(reportListPage);
    }

    private void goVerifyPage() {
        VerifyPage verifyPage = new VerifyPage();
        ((BRMBasePage) getParentFragment()).start(verifyPage);
    }
}
