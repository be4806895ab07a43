/*
 * Shows one task's title, station description, stop count and reward, and lets the user claim it
 * with the claim button. Callers set the task with setData, then call initUI to fill in the text
 * and setListener to wire the button. A click sends a claim_task request through requestClaimTask
 * and shows the loading view. On errno 0 the button becomes a non-clickable "已领取", the
 * DetailListener is called and SET_USER_TASK_NEED_UPDATE is posted. On errno 7 the task is removed
 * through the search controller; other errors show a toast. requestClaimGroupTask does the same
 * for a task pack, keyed by backupPackId.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.DetailListener;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.searchtask.controller.BRMSearchTaskController;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BRMDetailVIew extends FrameLayout {

    private TextView bmrTitle;
    private TextView bmrSubTitle;

    private TextView bmrStops;
    private TextView bmrReward;
    private View bmrReciveWork;
    private TextView bmrTextView;



    /**
     * Created in init with this view's context and used only to remove a task the server reports
     * as already claimed.
     */
    private BRMSearchTaskController mController;

    public BRMDetailVIew(Context context) {
        super(context);
        init();
    }

    public BRMDetailVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BRMDetailVIew(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    private void init() {
        View cotentView = LayoutInflater.from(getContext()).inflate(R.layout.bmr_detail_view, this);
        bmrTitle = (TextView) cotentView.findViewById(R.id.bmr_bus_detail_title);
        bmrSubTitle = (TextView) cotentView.findViewById(R.id.bmr_bus_detail_subtitle);
        bmrStops = (TextView) cotentView.findViewById(R.id.bmr_bus_detail_stops);
        bmrReward = (TextView) cotentView.findViewById(R.id.bmr_bus_detail_reward);
        bmrReciveWork = cotentView.findViewById(R.id.brm_bus_recive_work);
        bmrTextView = (TextView) cotentView.findViewById(R.id.bmr_bus_detail_text);



        mController = new BRMSearchTaskController(getContext());
    }


    /**
     * Set by setData and read by initUI and setListener; neither of those does anything while it
     * is null.
     */
    private BRMTaskModel brmTaskModel;

    public void setData(BRMTaskModel brmTaskModel){

        // Only stores the model. Nothing is shown until initUI is called, and the button stays
        // unwired until setListener is called.
        this.brmTaskModel = brmTaskModel;

    }

    public void setListener(){

        // The model is captured now, so a later setData does not change which task this click
        // claims. With no model, the button gets no listener at all.
        final BRMTaskModel model = brmTaskModel;
        if ( model!= null){
            //领取按钮监听
            bmrReciveWork.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {

                    requestClaimTask(model);
                    // The loading view is shown after the request is posted. It is dismissed in
                    // every branch except an exception while parsing, and in that case it stays
                    // visible.
                    BRMLoadingView.getInstance().show();
                }
            });

        }

    }

    public void initUI(){

        if (brmTaskModel != null ){

            bmrTitle.setText(brmTaskModel.title);
            bmrSubTitle.setText(brmTaskModel.getStationDesc());
            // Builds the range text from the stop count; for example, a count of 12 gives "区间
            // 共12站".
            bmrStops.setText("区间 共"+brmTaskModel.getstopCount()+"站");
            bmrReward.setText(brmTaskModel.getGiftDesc());


        }


    }

    public void requestClaimTask(final BRMTaskModel model) {
        BRMHttpClient client = new BRMHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "claim_task");
        // qt names the server operation. The other entries carry the user token, the current city,
        // the task id and the protocol version, all posted to MAIN_URL.
        params.put("stops_and_geos", "0");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("task_id", model.taskID);
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler() {
            @Override protected void onSuccess(int statusCode, JSONObject response) {
                try {

                    // A missing or non-integer errno makes getInt throw a JSONException, which the
                    // empty catch below takes with no further action.
                    if (response != null && response.getInt("errno") == 0) {
                        BRMLoadingView.getInstance().dismiss();
                        
                        Toast.makeText(getContext(), "领取成功", Toast.LENGTH_SHORT).show();


                        // The button is switched to the claimed look and made non-clickable, so
                        // the same task cannot be claimed again from this view.
                        bmrReciveWork.setBackgroundResource(R.drawable.camera_border_style_click);

                        bmrTextView.setText("已领取");
                        bmrReciveWork.setClickable(false);
                        // detailListener must be set through setDetailListener before a claim
                        // succeeds. If it is null, this call throws, the catch below takes it, and
                        // the notification on the next line is not posted.
                        detailListener.detailsuc();
                        BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
                    } else if (response != null && response.getInt("errno") >= 0) {
                        BRMLoadingView.getInstance().dismiss();
                        int errno = response.getInt("errno");
                        if (errno == 7) {
                            BRMToast.showToast(getContext(), R.string.task_has_been_claimed);
                            if (model != null) {
                                mController.removeModel(model);

                            }
                        } else if (errno == 8) {
                            BRMToast.showToast(getContext(), R.string.claim_fail_max_claim_count);
                        } else {
                            BRMToast.showToast(getContext(), R.string.claim_error);
                        }
                    } else {
                        // Covers a null response or a negative errno.
                        BRMLoadingView.getInstance().dismiss();
                        BRMToast.showToast(getContext(), R.string.claim_error);
                    }
                } catch (Exception e) {
                }
            }

            // On a network or HTTP failure, the loading view is closed and the toast shown before
            // logging, so the user sees the result even if logging throws.
            @Override protected void onFailure(int statusCode, Throwable error, Object responseString) {
                BRMLoadingView.getInstance().dismiss();
                Toast.makeText(getContext(), "订阅失败", Toast.LENGTH_SHORT).show();

                try {
                    // The log entry is the operation name, a slash and the error text, such as
                    // "claim_task/" followed by error.toString(). A null error throws here and is
                    // caught below.
                    MTJUtils.logNetworkError(getContext(), "claim_task" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Called only after a successful claim. It has no default value, so setDetailListener must be
     * called before any claim.
     */
    private DetailListener detailListener;

    public void setDetailListener(DetailListener listener){

        detailListener = listener;


    }

    //领取任务包
    public void requestClaimGroupTask(final BRMTaskModel model) {
        BRMHttpClient client = new BRMHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "claim_pack_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        // Concatenating with "" turns backupPackId into its string form.
        params.put("pack_id",""+model.backupPackId);
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler() {
            @Override protected void onSuccess(int statusCode, JSONObject response) {

                try {

                    // Same handling as requestClaimTask for errno 0 and positive errno. A null
                    // response or a negative errno matches no branch here, so no toast is shown
                    // and the loading view is not dismissed.
                    if (response != null && response.getInt("errno") == 0) {
                        BRMLoadingView.getInstance().dismiss();
                        Toast.makeText(getContext(), "领取成功", Toast.LENGTH_SHORT).show();
                        bmrReciveWork.setBackgroundResource(R.drawable.camera_border_style_click);

                        bmrTextView.setText("已领取");
                        bmrReciveWork.setClickable(false);
                        detailListener.detailsuc();
                        BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);

                    } else if (response != null && response.getInt("errno") >= 0) {
                        BRMLoadingView.getInstance().dismiss();
                        int errno = response.getInt("errno");
                        if (errno == 7) {
                            BRMToast.showToast(getContext(), R.string.task_has_been_claimed);
                            if (model != null) {
                                mController.removeModel(model);

                            }
                        } else if (errno == 8) {
                            BRMToast.showToast(getContext(), R.string.claim_fail_max_claim_count);
                        } else {
                            BRMToast.showToast(getContext(), R.string.claim_error);
                        }
                    }
                } catch (Exception e) {
                }
            }

            // Failures are only logged here: no toast is shown and the loading view is not
            // dismissed.
            @Override protected void onFailure(int statusCode, Throwable error, Object response) {
                try {
                    MTJUtils.logNetworkError(getContext(), "claim_pack_task" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
