/*
 * Search screen for the tasks of one activity. The activity id comes from the "uuid" argument, and
 * queries from the search bar go to a SearchController that also serves as the adapter's data
 * source; search callbacks redraw the list with mAdapter.reloadData(). Claim and detail taps from
 * rows go to BRMTaskListController, whose callbacks dismiss the shared loading view and then open
 * a collect or detail page or show a toast. Successful claims remove the task from the shown
 * results and post SET_USER_TASK_NEED_UPDATE. Detail pages are started for result under codes 2001
 * and 2003, which onFragmentResult uses to tell them apart.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.searchtask.adapter.BRMSearchTaskAdapter;
import com.baidu.map.busrichman.basicwork.searchtask.controller.BRMSearchTaskController;
import com.baidu.map.busrichman.basicwork.searchtask.page.BRMSearchTaskPage;
import com.baidu.map.busrichman.basicwork.searchtask.view.BRMSearchBar;
import com.baidu.map.busrichman.basicwork.taskactivities.controller.SearchController;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListController;
import com.baidu.map.busrichman.basicwork.tasklist.page.BusStationDetailFragment;
import com.baidu.map.busrichman.basicwork.tasklist.page.SubwayDetailFragment;
import com.baidu.map.busrichman.basicwork.userinfo.page.VerifyPage;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.SP;

import java.util.ArrayList;
import java.util.List;

public class ActivityTaskSearchPage extends BRMBasePage implements BRMSearchBar.SearchBarListener, BRMSearchTaskController.SearchTaskListener,
        BRMSearchTaskAdapter.SearchTaskAdapterListener, BRMTaskListController.ClaimTaskListener, BRMTaskListController.GetLineStopsListener, View.OnClickListener, SearchController.Callback {

    /**
     * Static, so the last submitted query outlives this page instance. It is cleared only when
     * back leaves the page in normal mode, and a non-null value makes onPageVisible redraw the
     * list.
     */
    private static String lastQuery;

    private RecyclerView mRecyclerView;

    private BRMSearchTaskAdapter mAdapter;

    private BRMTaskListController mTaskListController;

    /**
     * Mode checked by onBackClick. TYPE_NOMAL means back leaves the page; any other value means
     * back only resets the mode and the hint.
     */
    private BRMSearchTaskPage.SEARCHTYPE searchType = BRMSearchTaskPage.SEARCHTYPE.TYPE_NOMAL;

    private BRMSearchBar mSearchBar;

    private SearchController searchController;

    /**
     * Read from the "uuid" argument in initLazyView and handed to startSearch with every query. It
     * stays null when the page gets no arguments.
     */
    private String activityId;
    /**
     * Request code passed to requestPermissions in doRequestPermission and matched in
     * onRequestPermissionsResult.
     */
    private static final int INIT_REQUEST_PERMISSIONS = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_activity_task, container, false);
        return root;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

        View root = getView();
        Bundle args = getArguments();
        if (args != null) {
            activityId = args.getString("uuid");
        }
        mSearchBar = (BRMSearchBar) root.findViewById(R.id.search_task_search_bar);
        mSearchBar.setSearchBarListener(this);
        // The Runnable is queued on the root view and runs a second after initLazyView returns, by
        // which time mSearchBar is assigned.
        root.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(mSearchBar.mSearchView);
            }
        }, 1000);
        mRecyclerView = (RecyclerView) root.findViewById(R.id.search_task_recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this._mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new BRMSearchTaskAdapter(_mActivity);
        mAdapter.setSearchAdapterListener(this);
        searchController = new SearchController(_mActivity);
        searchController.setCallback(this);
        // The adapter reads its rows from searchController, so a row disappears only when
        // removeTask on the controller is followed by reloadData.
        mAdapter.setDataSource(searchController);
        mRecyclerView.setAdapter(mAdapter);
        mTaskListController = new BRMTaskListController(_mActivity);
        mTaskListController.setClaimListener(this);
        mTaskListController.setGetLineStopListeners(this);
    }

    @Override
    public boolean onBackPressedSupport() {
        onBackClick();
        return true;
    }

    @Override
    public void onBackClick() {
        // In normal mode, back clears the static query, hides the keyboard and closes the page. In
        // any other mode it only switches the hint back to normal and the page stays open.
        if (searchType == BRMSearchTaskPage.SEARCHTYPE.TYPE_NOMAL) {
            lastQuery = null;
            hideSoftInput();
            finish();
        } else {
            searchType = BRMSearchTaskPage.SEARCHTYPE.TYPE_NOMAL;
            mSearchBar.setSearchHint(searchType);
        }
    }

    @Override
    public void onSubmitClick(String query) {
        // Both calls go to the same controller: refreshAllTasks with 0, 0 and this page as
        // listener, then startSearch scoped to activityId. Results arrive through the listener
        // callbacks below, each of which reloads the adapter.
        lastQuery = query;
        searchController.refreshAllTasks(query, 0, 0, this);
        searchController.startSearch(activityId, query);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onQueryTextChange(String newText) {
        BRMSearchTaskPage.SEARCHTYPE type = BRMSearchTaskPage.SEARCHTYPE.TYPE_NOMAL;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
        // Returning to the page after a search redraws the list from the controller's current data
        // without querying again.
        if (lastQuery != null) {
            Log.d("lastQuery:", lastQuery);
            mAdapter.reloadData();
        }

        // A stored flag gates this dialog. It cannot be cancelled by back or an outside tap, and
        // its OK button clears the flag so later visits skip it.
        if(SP.getPublic().getShowDialogState()) {
            View attachFlower=LayoutInflater.from(getActivity()).inflate(R.layout.dialog_finish_learning,null);
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity()).setView(attachFlower).setCancelable(false);
            final AlertDialog dialog=builder.create();
            Button btnOk=(Button)attachFlower.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                dialog.cancel();
                SP.getPublic().setShowDialogState(false);
            });
            dialog.show();
        }
    }

    @Override
    public void onLoadNextPageSuccess() {
        mAdapter.reloadData();
    }

    @Override
    public void onLoadNextPageFail() {

    }

    @Override
    public void onRequestSearchSuccess(int hasLossData) {
        mAdapter.reloadData();
    }

    @Override
    public void onRequestSearchFail() {
        mAdapter.reloadData();
    }

    @Override
    public void onClaimClick(BRMTaskModel taskModel) {
        BRMLoadingView.getInstance().show();
        if(taskModel.taskType!=BRMTaskModel.TASK_TYPE.TYPE_SUBWAY){
            mTaskListController.requestClaimTask(taskModel,"1");
        }
        else{
            mTaskListController.requestClaimTaskSubway(taskModel,"1");
        }

    }

    @Override
    public void onGoToLearning() {
        // Opens the collection guide web page on the parent fragment's stack, passing the url, the
        // title and the isLearning flag as arguments.
        BRMWebPage page = new BRMWebPage();
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://collect-guide.example/exchangeScore/collectStandart/bus.html");
        bundle.putString("title", "采集规范");
        bundle.putBoolean("isLearning",true);
        page.setArguments(bundle);
        ((BRMBasePage)getParentFragment()).start(page);
    }

    @Override
    public void onAuthRealName() {
        // The verify page is pushed on the parent fragment's stack rather than on this page's.
        VerifyPage page = new VerifyPage();
        ((BRMBasePage)getParentFragment()).start(page);
    }

    @Override
    public void onGoDetailClick(BRMTaskModel taskModel) {
        if(taskModel.taskType== BRMTaskModel.TASK_TYPE.TYPE_BUS) {
            if (mTaskListController != null) {
                BRMLoadingView.getInstance().show();
                mTaskListController.requestStationRouteData(taskModel);
            }
        }
        else if(taskModel.taskType== BRMTaskModel.TASK_TYPE.TYPE_SUBWAY){
            Bundle args = new Bundle();
            args.putSerializable("taskModel", taskModel);
            // 跳转到详情Page
            SubwayDetailFragment subwayDetailFragment = new SubwayDetailFragment();
            subwayDetailFragment.setArguments(args);
            startForResult(subwayDetailFragment, 2001);
        }
        else if(taskModel.taskType== BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION){
            Bundle args = new Bundle();
            args.putSerializable("taskModel", taskModel);
            // 跳转到详情Page
            BusStationDetailFragment busStationDetailFragment = new BusStationDetailFragment();
            busStationDetailFragment.setArguments(args);
            startForResult(busStationDetailFragment, 2003);
        }
    }

    @Override
    public void onClaimTaskSuccess(BRMTaskModel currentTask, int currentClaimCount) {
        // For a bus line, the local copy is deleted and then re-inserted as a user task before the
        // collect page opens. Every task type is removed from searchController's list.
        if (currentTask.taskType== BRMTaskModel.TASK_TYPE.TYPE_BUS) {
            BRMLoadingView.getInstance().dismiss();
            BRMDataHelper dataHelper = new BRMDataHelper(_mActivity);
            dataHelper.deleteTaskById(currentTask);
            dataHelper.insertOrUpdateUserTask(currentTask);
            dataHelper.close();
            // Even when permissions are missing, the task is still removed from the results and
            // the notification is still posted below. In that case doRequestPermission has already
            // shown its explanation dialog, and this toast tells the user to grant the
            // permissions.
            if (doRequestPermission()) {
                Bundle args = new Bundle();
                args.putSerializable("taskModel", currentTask);
                args.putCharSequence("key", "value");
                args.putInt("detailtype", 0);
                BusLineCollectPage taskPage = new BusLineCollectPage();
                taskPage.setArguments(args);
                ((BRMBasePage)getParentFragment()).start(taskPage);
            } else {
                BRMToast.showToast(getActivity(), "请开启权限后再开始做任务吧");
            }
            searchController.removeTask(currentTask);
            mAdapter.reloadData();
            BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
        } else {
            // Types other than bus lines open BusStationCollectPage instead and skip the local
            // database delete and insert.
            BRMLoadingView.getInstance().dismiss();
            if (doRequestPermission()) {
                Bundle args = new Bundle();
                args.putSerializable("taskModel", currentTask);
                args.putInt("detailtype", 0);
                BusStationCollectPage taskPage = new BusStationCollectPage();
                taskPage.setArguments(args);
                ((BRMBasePage)getParentFragment()).start(taskPage);
            } else {
                BRMToast.showToast(getActivity(), "请开启权限后再开始做任务吧");
            }
            searchController.removeTask(currentTask);
            mAdapter.reloadData();
            BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
        }

    }

    /**
     * Returns true on API levels below 23, or when fine location and storage are both granted.
     * Otherwise it gathers only the missing permissions, shows a dialog that cannot be cancelled,
     * and returns false at once without waiting for an answer. Example: if only storage is
     * missing, the list holds just WRITE_EXTERNAL_STORAGE and the method returns false. The list
     * is captured by the positive button's listener.
     */
    private boolean doRequestPermission() {

        boolean needRequestPermission = false;
        if (Build.VERSION.SDK_INT >= 23) {

            List<String> permissions = new ArrayList<>();
            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                needRequestPermission = true;
            }
            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                needRequestPermission = true;
            }

            if (needRequestPermission) {
                /*
                 * 缺少权限时 先弹出说明再请求权限
                 */
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                                "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n" +
                                "")
                        .setCancelable(false)
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Accepting requests the gathered permissions with
                                // INIT_REQUEST_PERMISSIONS. The claimed task is not reopened here;
                                // the user must tap again after granting.
                                requestPermissions(permissions.toArray(new String[permissions.size()]),
                                        INIT_REQUEST_PERMISSIONS);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Refusing behaves like back, so in normal mode it closes this
                                // page.
                                onBackPressedSupport();
                            }
                        })
                        .create()
                        .show();
            }
        }
        return !needRequestPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 这里的requestCode需要与requestPermissions的requestCode一致

        if (requestCode == INIT_REQUEST_PERMISSIONS) {

            if (Build.VERSION.SDK_INT >= 23) {

                int storageCheck = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                int locationCheck = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onClaimTaskFail(int errno, BRMTaskModel task) {
        BRMLoadingView.getInstance().dismiss();
        if (errno == 7) {
            if (task != null) {
                searchController.removeTask(task);
                mAdapter.reloadData();
            } else {
                BRMToast.showToast(_mActivity,R.string.task_has_been_claimed);
            }
        } else if (errno == 8) {
            BRMToast.showToast(_mActivity, R.string.claim_fail_max_claim_count);
        } else {
            BRMToast.showToast(_mActivity, R.string.claim_error);
        }
    }

    @Override
    public void onClaimSwTaskSucess(BRMTaskModel brmTaskModel) {
        BRMLoadingView.getInstance().dismiss();
        Bundle args = new Bundle();
        args.putSerializable("taskModel", brmTaskModel);
        args.putInt("detailtype", 0);
        mTaskListController.removeTask(brmTaskModel);
        mAdapter.reloadData();
        BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
        BRMToast.showToast(getActivity(), "领取成功");
        setFragmentResult(200, args);
        finish();
    }

    @Override
    public void onClaimSwTaskFail() {

    }

    @Override
    public void onGetDetailDataSuccess(BRMTaskModel task, int detailtype) {
        BRMLoadingView.getInstance().dismiss();
        Bundle args = new Bundle();
        args.putInt("detailtype", detailtype);
        args.putBoolean("isDetail", true);
        args.putSerializable("taskModel", task);
        // 跳转到采集Page
        BusLineCollectPage busLineCollectPage = new BusLineCollectPage();
        busLineCollectPage.setArguments(args);
        startForResult(busLineCollectPage, 2001);
    }

    @Override
    public void onGetDetailDataFail(int errno, BRMTaskModel task) {
        BRMLoadingView.getInstance().dismiss();
        BRMToast.showToast(getContext(), "服务端数据返回异常");
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {

        if (requestCode == 2001 && resultCode == 200) {
            setFragmentResult(resultCode, data);
            finish();
        }
        else if (requestCode == 2003 && resultCode == 200) {
            BRMTaskModel taskModel = (BRMTaskModel) data.getSerializable("taskModel");
            searchController.removeTask(taskModel);
            mAdapter.reloadData();
        }
    }


    @Override
    public void onSuccess() {
        mAdapter.reloadData();
    }

    @Override
    public void onFail() {

    }

}
