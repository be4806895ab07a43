/*
 * Runs a task search screen: the user picks a category (bus, subway or group) from a type panel,
 * enters a keyword in the search bar, and the search controller fetches results that the adapter
 * shows in the recycler view. Row actions from the adapter become claim or detail requests on the
 * task-list controller. Its callbacks dismiss the shared loading view, update the local database
 * and the result lists, and open collect or detail pages. The searchType field drives the hint,
 * the back behavior and each search request, and the static lastQuery lets a search be repeated
 * when the page becomes visible again.
 */
package com.baidu.map.busrichman.basicwork.searchtask.page;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.searchtask.adapter.BRMSearchTaskAdapter;
import com.baidu.map.busrichman.basicwork.searchtask.controller.BRMSearchTaskController;
import com.baidu.map.busrichman.basicwork.searchtask.view.BRMSearchBar;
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

/**
 * 搜索页面
 */
public class BRMSearchTaskPage extends BRMBasePage
        implements BRMSearchBar.SearchBarListener, BRMSearchTaskController.SearchTaskListener,
        BRMSearchTaskAdapter.SearchTaskAdapterListener, BRMTaskListController.ClaimTaskListener, BRMTaskListController.GetLineStopsListener, View.OnClickListener {

    /**
     * Search categories. TYPE_NOMAL is the default state, in which the type panel is offered and
     * back leaves the page.
     */
    public enum SEARCHTYPE {
        TYPE_BUS,
        TYPE_SUBWAY,
        TYPE_NOMAL,
        TYPE_GROUP,
    }

    /**
     * Starts at TYPE_NOMAL and returns there when back is pressed while another category is
     * chosen.
     */
    private SEARCHTYPE searchType = SEARCHTYPE.TYPE_NOMAL;

    private TextView type_bus;
    private TextView type_subway;
    private TextView typeGroup;
    private RelativeLayout search_type_rl;

    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int INIT_REQUEST_PERMISSIONS = 1;

    private RecyclerView mRecyclerView;
    private BRMSearchTaskAdapter mAdapter;
    private BRMSearchTaskController mController;
    private BRMSearchBar mSearchBar;
    private BRMTaskListController mTaskListController;

    /**
     * Static, so it is shared by every instance and outlives this page. It is set on submit,
     * cleared only when back leaves the page from TYPE_NOMAL, and replayed in onPageVisible.
     */
    private static String lastQuery;

    public BRMSearchTaskPage() {

    }

    @Override
    public void onClick(View view) {
        // Each of the three type buttons fixes the category, hides the type panel and switches the
        // search bar hint to match. Views with any other id are ignored.
        switch (view.getId()) {
            case R.id.type_bus:
                searchType = SEARCHTYPE.TYPE_BUS;
                search_type_rl.setVisibility(View.GONE);
                mSearchBar.setSearchHint(searchType);
                break;
            case R.id.type_group:
                searchType = SEARCHTYPE.TYPE_GROUP;
                search_type_rl.setVisibility(View.GONE);
                mSearchBar.setSearchHint(searchType);
                break;
            case R.id.type_subway:
                searchType = SEARCHTYPE.TYPE_SUBWAY;
                search_type_rl.setVisibility(View.GONE);
                mSearchBar.setSearchHint(searchType);
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_search_task, container, false);
        return view;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

        // Views are bound here from the layout inflated in onCreateView, so fields such as
        // search_type_rl stay null until this runs.
        View view = getView();

        mSearchBar = view.findViewById(R.id.search_task_search_bar);
        mSearchBar.setSearchBarListener(this);
        // open the keyboard on the search field once the page has settled
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftInput(mSearchBar.mSearchView);
            }
        }, 1000);

        mRecyclerView = view.findViewById(R.id.search_task_recyclerview);

        search_type_rl = view.findViewById(R.id.serach_type_rl);
        type_bus = view.findViewById(R.id.type_bus);
        type_subway = view.findViewById(R.id.type_subway);
        typeGroup = view.findViewById(R.id.type_group);
        type_subway.setOnClickListener(this);
        typeGroup.setOnClickListener(this);
        type_bus.setOnClickListener(this);
        // The adapter has no list of its own; it reads its rows from the search controller set as
        // its data source. After each controller callback the page only has to call reloadData.
        LinearLayoutManager manager = new LinearLayoutManager(_mActivity);
        mRecyclerView.setLayoutManager(manager);

        mAdapter = new BRMSearchTaskAdapter(_mActivity);
        mAdapter.setSearchAdapterListener(this);
        mController = new BRMSearchTaskController(_mActivity);
        mController.setSearchTaskListener(this);
        mAdapter.setDataSource(mController);
        mRecyclerView.setAdapter(mAdapter);

        // A second controller handles claim and detail requests. This page receives both its claim
        // callbacks and its line-stop callbacks.
        mTaskListController = new BRMTaskListController(_mActivity);
        mTaskListController.setClaimListener(this);
        mTaskListController.setGetLineStopListeners(this);
    }

    @Override
    public boolean onBackPressedSupport() {
        // Back is always consumed here, and onBackClick decides whether the page actually closes.
        onBackClick();
        return true;
    }

    @Override
    public void onBackClick() {
        // Back works in two levels. From a chosen category it restores the type panel and the
        // default hint without leaving. Only from TYPE_NOMAL does it drop the stored query, hide
        // the keyboard and finish.
        if (searchType == SEARCHTYPE.TYPE_NOMAL) {
            lastQuery = null;
            hideSoftInput();
            finish();
        } else {
            search_type_rl.setVisibility(View.VISIBLE);
            searchType = SEARCHTYPE.TYPE_NOMAL;
            mSearchBar.setSearchHint(searchType);
        }


    }

    @Override
    public void onSubmitClick(String keyword) {
        // The keyword is stored before the request so that returning to this page repeats the same
        // search with the current category.
        lastQuery = keyword;
        mController.requestSearchTask(keyword, searchType);
    }

    @Override
    public void onQueryTextChange(String newText) {
        // Panel visibility follows the text only in the default category. Text that is non-blank
        // after trim hides the panel, and empty or whitespace-only text shows it. The null check
        // guards against a call before the panel is bound in initLazyView.
        if (searchType == SEARCHTYPE.TYPE_NOMAL) {
            if (search_type_rl != null) {
                if (newText.trim().length() > 0) {
                    search_type_rl.setVisibility(View.GONE);
                } else {
                    search_type_rl.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
        // Re-runs the stored search each time the page becomes visible again, for example after
        // coming back from a detail page. reloadData redraws the rows the controller holds now,
        // and the search callbacks reload the list again when results arrive.
        if (lastQuery != null) {
            Log.d("lastQuery:", lastQuery);
            mController.requestSearchTask(lastQuery, searchType);
            mAdapter.reloadData();
        }
        // Shows a one-time dialog while the stored flag is set. The dialog cannot be cancelled by
        // back or by an outside tap; only its OK button closes it, and that button clears the flag
        // so the dialog does not appear again.
        if(SP.getPublic().getShowDialogState()){
            View finishLearning = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_finish_learning, null);
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(finishLearning).setCancelable(false).create();
            finishLearning.findViewById(R.id.btn_ok).setOnClickListener(v -> {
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
    public void onRequestSearchSuccess(int total) {
        // The total count is not used, because the adapter re-reads its rows from the controller.
        mAdapter.reloadData();
    }

    @Override
    public void onRequestSearchFail() {
        // Reloads on failure too, so the list shows whatever the controller currently holds.
        mAdapter.reloadData();
    }



    @Override
    public void onClaimClick(BRMTaskModel taskModel) {
        // The loading view shown here is dismissed in the claim success or failure callbacks.
        // Subway tasks use a separate claim request, and both calls pass "1".
        BRMLoadingView.getInstance().show();
        if (taskModel.taskType != BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
            mTaskListController.requestClaimTask(taskModel, "1");
        } else {
            mTaskListController.requestClaimTaskSubway(taskModel,"1");

        }
    }

    @Override
    public void onClaimSwTaskFail() {

    }

    @Override
    public void onGoToLearning() {
        // Opens the collection-standard web page in learning mode. Like the other navigations
        // here, it is started from the parent fragment, which must be a BRMBasePage.
        BRMWebPage webPage = new BRMWebPage();
        Bundle bundle = new Bundle();
        bundle.putString("url", "https://busjiucuo.map.baidu.com/exchangeScore/collectStandart/bus.html");
        bundle.putString("title", "采集规范");
        bundle.putBoolean("isLearning", true);
        webPage.setArguments(bundle);
        ((BRMBasePage) getParentFragment()).start(webPage);
    }

    @Override
    public void onAuthRealName() {
        ((BRMBasePage) getParentFragment()).start(new VerifyPage());
    }

    @Override
    public void onGoDetailClick(BRMTaskModel taskModel) {
        // Bus tasks first fetch route data, which is answered in onGetDetailDataSuccess or
        // onGetDetailDataFail. Subway and bus-station tasks open their detail page at once, with
        // request codes 2001 and 2003 handled in onFragmentResult. Any other task type does
        // nothing.
        if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
            if (mTaskListController != null) {
                BRMLoadingView.getInstance().show();
                mTaskListController.requestStationRouteData(taskModel);
            }
        } else if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("taskModel", taskModel);
            SubwayDetailFragment fragment = new SubwayDetailFragment();
            fragment.setArguments(bundle);
            startForResult(fragment, 2001);
        } else if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("taskModel", taskModel);
            BusStationDetailFragment fragment = new BusStationDetailFragment();
            fragment.setArguments(bundle);
            startForResult(fragment, 2003);
        }
    }

    @Override
    public void onClaimTaskSuccess(BRMTaskModel taskModel, int lineId) {

        if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
            BRMLoadingView.getInstance().dismiss();
            // The local user-task record is replaced by deleting it and then inserting it, and the
            // helper is closed right after.
            BRMDataHelper dataHelper = new BRMDataHelper(_mActivity);
            dataHelper.deleteTaskById(taskModel);
            dataHelper.insertOrUpdateUserTask(taskModel);
            dataHelper.close();
            // doRequestPermission returns false while its consent dialog is showing, so a claim
            // made without the permissions opens no collect page. The task is still removed from
            // the list, and the update notice is still posted.
            boolean hasPermission = doRequestPermission();
            if (hasPermission) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("taskModel", taskModel);
                bundle.putCharSequence("key", "value");
                bundle.putInt("detailtype", 0);
                BusLineCollectPage collectPage = new BusLineCollectPage();
                collectPage.setArguments(bundle);
                ((BRMBasePage) getParentFragment()).start(collectPage);
            } else {
                BRMToast.showToast(getActivity(), "请开启权限后再开始做任务吧");
            }
            mTaskListController.removeTask(taskModel);
            mAdapter.reloadData();
            // Posts SET_USER_TASK_NEED_UPDATE with no payload; the other claim-success paths post
            // the same notice.
            BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
        } else {
            // Tasks that are not bus tasks write nothing to the database; they open the station
            // collect page and are removed from the search controller's list.
            BRMLoadingView.getInstance().dismiss();
            boolean hasPermission = doRequestPermission();
            if (hasPermission) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("taskModel", taskModel);
                bundle.putInt("detailtype", 0);
                BusStationCollectPage stationCollectPage = new BusStationCollectPage();
                stationCollectPage.setArguments(bundle);
                ((BRMBasePage) getParentFragment()).start(stationCollectPage);
            } else {
                BRMToast.showToast(getActivity(), "请开启权限后再开始做任务吧");
            }
            mController.removeModel(taskModel);
            mAdapter.reloadData();
            BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
        }
    }


    /**
     * Returns true at once below API 23, or when both location and storage are already granted.
     * Otherwise it shows a consent dialog and returns false without waiting. "Agree" requests only
     * the missing permissions, so if only storage is missing the array has one entry. "Refuse"
     * runs the normal back handling. If getActivity() is null, both checks are skipped and the
     * method returns true.
     */
    private boolean doRequestPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<>();
            if ((getActivity() != null) && (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if ((getActivity() != null) && (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() > 0) {
                new AlertDialog.Builder(getActivity()).setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                                "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n"
                        ).setCancelable(false).setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        requestPermissions(permissions.toArray(new String[permissions.size()]), INIT_REQUEST_PERMISSIONS);
                    }
                }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBackPressedSupport();
                    }
                }).create().show();
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == INIT_REQUEST_PERMISSIONS) {
            if (Build.VERSION.SDK_INT >= 23) {
                getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    @Override
    public void onClaimTaskFail(int errCode, BRMTaskModel taskModel) {
        BRMLoadingView.getInstance().dismiss();
        // For code 7 with a model, the task's row is removed from the results; without a model the
        // task_has_been_claimed message is shown. Code 8 shows claim_fail_max_claim_count, and any
        // other code shows claim_error.
        if (errCode == 7) {
            if (taskModel != null) {
                mController.removeModel(taskModel);
                mAdapter.reloadData();
            } else {
                BRMToast.showToast(_mActivity, R.string.task_has_been_claimed);
            }
        } else if (errCode == 8) {
            BRMToast.showToast(_mActivity, R.string.claim_fail_max_claim_count);
        } else {
            BRMToast.showToast(_mActivity, R.string.claim_error);
        }

    }

    @Override
    public void onClaimSwTaskSucess(BRMTaskModel taskModel) {
        // A successful subway claim opens no collect page. The task is removed from the list, and
        // result 200 with the task bundle is returned to the page that started this one before it
        // finishes.
        BRMLoadingView.getInstance().dismiss();
        Bundle bundle = new Bundle();
        bundle.putSerializable("taskModel", taskModel);
        bundle.putInt("detailtype", 0);
        mTaskListController.removeTask(taskModel);
        mAdapter.reloadData();
        BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
        BRMToast.showToast(getActivity(), "领取成功");
        setFragmentResult(200, bundle);
        finish();
    }

    @Override
    public void onGetDetailDataSuccess(BRMTaskModel taskModel, int errorNo) {
        BRMLoadingView.getInstance().dismiss();
        Bundle bundle = new Bundle();
        bundle.putInt("detailtype", errorNo);
        bundle.putBoolean("isDetail",true);
        bundle.putSerializable("taskModel", taskModel);
        BusLineCollectPage busLinePage = new BusLineCollectPage();
        busLinePage.setArguments(bundle);
        ((BRMBasePage) getParentFragment()).startForResult(busLinePage, 2001);
    }

    @Override
    public void onGetDetailDataFail(int errCode, BRMTaskModel taskModel) {
        BRMLoadingView.getInstance().dismiss();

        BRMToast.showToast(this.getContext(), "服务端数据返回异常");
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // Only result 200 is handled. For 2001 the data is passed up and the page closes. For 2003
        // the returned bundle must carry the taskModel, whose row is then removed from the search
        // results.
        if (requestCode == 2001 && resultCode == 200) {
            setFragmentResult(200, data);
            finish();
        } else if (requestCode == 2003 && resultCode == 200) {
            BRMTaskModel taskModel = (BRMTaskModel) data.getSerializable("taskModel");
            mController.removeModel(taskModel);
            mAdapter.reloadData();
        }
    }
}
