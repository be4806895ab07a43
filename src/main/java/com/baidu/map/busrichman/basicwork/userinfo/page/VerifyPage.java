/*
 * Lets the user view, enter and submit the name, ID number and Alipay account used for
 * withdrawals. On load it fetches the stored details; if all three are present it shows them
 * read-only and labels the button "修改信息", which switches the page back to empty input fields and
 * the label "提交". Submission validates the fields and sends them encrypted, then acts on the
 * result code: it closes the page or shows one of two dialogs that lead to the real-name web page.
 * Leaving posts an EventBus message chosen by the "from_dialog" argument and by whether an upload
 * succeeded; ScoreWithdrawPage uses it to reopen its dialog or start a withdrawal.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.utils.RegularUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;
import com.baidu.map.busrichman.framework.utils.AES;
import com.lljjcoder.style.citylist.Toast.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class VerifyPage extends BRMBasePage implements View.OnClickListener {
    private static final String TAG = "VerifyPage";
    // 正则表达式
    public static final String ID_NUM_REG = "^(([0-9]{15})|([0-9]{18})|([0-9]{17}X))$";
    public static final String ALIPAY_ACCOUNT_REG = "^(?:1[3-9]\\d{9}|[a-zA-Z\\d._-]*\\@[a-zA-Z\\d.-]{1,10}\\.[a-zA-Z\\d]{1,20})$";
    private EditText etAliAccount, etName, etId;
    private Button btCommit;
    private TextView tvAliAccount, tvName, tvId;
    /**
     * Value of the "from_dialog" argument; when it is null or empty, leaving the page posts
     * nothing.
     */
    private String fromDialog;
    /**
     * Set only when an upload succeeds; together with the three fields below it decides whether
     * leaving posts the entered details instead of a dialog command.
     */
    private boolean isWithdrawScore = false;
    /**
     * Copies of the last successfully uploaded values; the decrypted values in getUserInfo are
     * locals and do not fill these.
     */
    private String name, idCard, aliAccount;

    public static VerifyPage newInstance() {
        return new VerifyPage();
    }

    public VerifyPage() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.page_verify, container, false);
        // A started page always has arguments; only ScoreWithdrawPage sets "from_dialog".
        fromDialog = getArguments().getString("from_dialog");
        BRMTitleBar titleBar = v.findViewById(R.id.collect_title_bar);
        titleBar.setTitleString("实名信息");
        titleBar.setOnTitleBarEventListener(this::onBackPressedSupport);

        etAliAccount = v.findViewById(R.id.et_alipay_account);
        etName = v.findViewById(R.id.et_name);
        etId = v.findViewById(R.id.et_id);
        tvAliAccount = v.findViewById(R.id.tv_alipay_account);
        tvName = v.findViewById(R.id.tv_name);
        tvId = v.findViewById(R.id.tv_id);
        btCommit = v.findViewById(R.id.bt_commit);
        // The button and the agreement link both route to onClick, which switches on the view id.
        btCommit.setOnClickListener(this::onClick);

        View tvCheckAgreement = v.findViewById(R.id.tv_check_agreement_page);
        tvCheckAgreement.setOnClickListener(this::onClick);

        return v;

    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        // Starts the fetch that may switch the page to read-only display.
        getUserInfo();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_commit:
                // The button's text doubles as the page mode: "修改信息" means the saved details are
                // on display, while "提交" means the input fields are active.
                if ("修改信息".equals(btCommit.getText())) {
                    etName.setVisibility(View.VISIBLE);
                    etId.setVisibility(View.VISIBLE);
                    etAliAccount.setVisibility(View.VISIBLE);
                    tvName.setVisibility(View.GONE);
                    tvId.setVisibility(View.GONE);
                    tvAliAccount.setVisibility(View.GONE);
                    // The fields are cleared, so the user retypes all three values.
                    etId.setText("");
                    etAliAccount.setText("");
                    etName.setText("");
                    btCommit.setText("提交");
                    // Leaving here matters: the text is now "提交", so falling through would
                    // validate and submit the empty fields within the same click.
                    break;
                }
                if ("提交".equals(btCommit.getText())) {
                    if (checkInfo()) {
                        try {
                            // Exceptions while building the request are only logged, and the page
                            // stays as it is.
                            uploadUserInfo(etName.getText().toString(), etId.getText().toString(), etAliAccount.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case R.id.tv_check_agreement_page:
                goPolicyPage();
                break;
            default:
                break;
        }
    }

    /**
     * Collects every problem into one message, so a single toast lists them all; returns true only
     * when nothing was appended. Format checks run only on non-empty input, so an empty field
     * yields just its "not filled" line and no format error.
     */
    private boolean checkInfo() {
        StringBuilder sb = new StringBuilder();
        if (TextUtils.isEmpty(etName.getText())) {
            sb.append("姓名未填写\n");
        }
        if (TextUtils.isEmpty(etId.getText())) {
            sb.append("身份证号未填写\n");
        }
        if (TextUtils.isEmpty(etAliAccount.getText())) {
            sb.append("支付宝账号未填写\n");
        }
        if (etAliAccount.getText().length() > 0) {
            Log.d(TAG, "checkInfo: alipay account");
            Pattern p = Pattern.compile(ALIPAY_ACCOUNT_REG);
            Matcher m = p.matcher(etAliAccount.getText());
            if (!m.matches()) {
                sb.append("支付宝账号格式不正确\n");
            }
        }
        if (etId.getText().length() > 0) {
            Log.d(TAG, "checkInfo: id number");
            // The ID number must be 15 digits, 18 digits, or 17 digits followed by an upper-case
            // X; a trailing lower-case x fails.
            Pattern p = Pattern.compile(ID_NUM_REG);
            Matcher m = p.matcher(etId.getText());
            if (!m.matches()) {
                sb.append("身份证号格式不正确\n");
            }
        }

        if (sb.length() > 0) {
            Log.d(TAG, "checkInfo: " + sb);
            Toast.makeText(getContext(), sb.toString(), Toast.LENGTH_SHORT).show();
        }
        return sb.length() == 0 ? true : false;
    }

    /**
     * 姓名和身份证不匹配
     */
    private void dialogPassNotMatch() {
        // Shown for result code 4000002. The change-info button only closes the dialog, so the
        // user can correct the fields still on screen; the other button opens the real-name web
        // page.
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View view = factory.inflate(R.layout.dialog_different, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .create();
        view.findViewById(R.id.btn_dismiss).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.btn_change_info).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.btn_change_pass_info).setOnClickListener(v -> {
            alertDialog.dismiss();
            gotoVerifyPage();
        });
        alertDialog.show();
    }

    /**
     * 出现这个弹窗，是因为没有实名认证
     */
    private void dialogPassNotVerified() {
        // Shown for result code 4000001; apart from closing, its only action opens the real-name
        // web page.
        LayoutInflater factory = LayoutInflater.from(getActivity());
        View view = factory.inflate(R.layout.dialog_verify, null);
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .create();
        view.findViewById(R.id.btn_dismiss).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.bt_go_verify_pass).setOnClickListener(v -> {
            alertDialog.dismiss();
            gotoVerifyPage();
        });
        alertDialog.show();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Called both by the title bar and after a successful upload. With "dialogInfoNotVerified"
        // it posts the uploaded details as a Map if an upload succeeded, and otherwise the command
        // to reopen that dialog. With "dialogConfirm" it posts the confirm-dialog command whether
        // or not anything was uploaded. Any other tag posts nothing.
        if (!TextUtils.isEmpty(fromDialog)) {
            if ("dialogInfoNotVerified".equals(fromDialog)) {
                if (isWithdrawScore) {
                    Map<String, String> map = new HashMap<>();
                    map.put("name", name);
                    map.put("idCard", idCard);
                    map.put("aliAccount", aliAccount);
                    EventBus.getDefault().post(map);
                } else {
                    EventBus.getDefault().post("START_INFO_NOT_VERIFIED_DIALOG");
                }

            }
            if ("dialogConfirm".equals(fromDialog)) {
                EventBus.getDefault().post("START_CONFIRM_DIALOG");
            }
        }
        // With EventBus's default posting mode the subscriber runs inside post, so the dialog or
        // withdrawal on ScoreWithdrawPage starts before this page is popped.
        getFragmentManager().popBackStack();
        return true;
    }

    /**
     * Opens the real-name verification page through the parent fragment, using the URL constant
     * from ScoreWithdrawPage.
     */
    private void gotoVerifyPage() {
        BRMWebPage codeWebPage = new BRMWebPage();
        Bundle bundle = new Bundle();
        bundle.putString("url", ScoreWithdrawPage.URL);
        bundle.putString("title", "实名认证");
        codeWebPage.setArguments(bundle);
        ((BRMBasePage) getParentFragment()).start(codeWebPage);
    }

    private void getUserInfo() {
        // Requests the saved details with qt "operate_user_info" and a "method" parameter of
        // "GET"; the response values arrive AES-encrypted and are decrypted below.
        final BRMHttpClient client = new BRMHttpClient();
        Map<String, String> params = new HashMap();
        params.put("qt", "operate_user_info");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("method", "GET");

        BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params);
        client.get(httpRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null) {
                        // getString throws if a key is absent; the catch below then only logs,
                        // leaving the page in input mode.
                        String encryptedName = response.getString("name");
                        String encryptedIdCard = response.getString("idCard");
                        String encryptedAlipay = response.getString("alipay");
                        // These locals shadow the fields of the same names, which stay unset here.
                        String name = AES.decryptString(encryptedName);
                        String idCard = AES.decryptString(encryptedIdCard);
                        String aliAccount = AES.decryptString(encryptedAlipay);
                        // Only when all three values decrypt to non-empty text does the page
                        // switch to display mode; otherwise the empty input fields stay.
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(idCard) && !TextUtils.isEmpty(aliAccount)) {
                            etName.setVisibility(View.GONE);
                            etId.setVisibility(View.GONE);
                            etAliAccount.setVisibility(View.GONE);
                            tvName.setVisibility(View.VISIBLE);
                            tvId.setVisibility(View.VISIBLE);
                            tvAliAccount.setVisibility(View.VISIBLE);

                            tvName.setText(RegularUtils.formatName(name));
                            tvId.setText(RegularUtils.formatIDNumber(idCard));
                            tvAliAccount.setText(RegularUtils.formatAliAccount(aliAccount));
                            btCommit.setText("修改信息");
                        }

                    } else {
                        Log.d(TAG, "onSuccess: else ");
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception  " + e);
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                Log.d(TAG, "onFailure: " + errorResponse);
            }
        });
    }

    /**
     * 更新用户信息
     */
    private void uploadUserInfo(String userName, String id, String alipayAccount) throws Exception {

        // Sends the three values AES-encrypted under the same qt as getUserInfo, with "PUT" passed
        // as the "method" parameter while the call still goes through client.get. Any exception
        // thrown while building the request propagates to onClick.
        final BRMHttpClient client = new BRMHttpClient();
        Map<String, String> params = new HashMap();
        params.put("qt", "operate_user_info");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("name", AES.encryptString(userName));
        params.put("idCard", AES.encryptString(id));
        params.put("alipay", AES.encryptString(alipayAccount));
        params.put("method", "PUT");

        BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params);
        client.get(httpRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                Log.d(TAG, "onSuccess: ");
                if (response != null) {
                    try {
                        // Code 0 means the details were stored, and 4000001 and 4000002 open the
                        // not-verified and mismatch dialogs; any other code does nothing visible.
                        // A missing "code" key lands in the catch and shows the exception toast.
                        int code = response.getInt("code");
                        if (code == 0) {
                            Log.d(TAG, "onSuccess: ");
                            ToastUtils.showShortToast(getContext(), "上传成功");
                            // These are set before onBackPressedSupport so that it posts the Map
                            // with the new values, closes the page and lets ScoreWithdrawPage
                            // withdraw.
                            isWithdrawScore = true;
                            name = userName;
                            idCard = id;
                            aliAccount = alipayAccount;
                            BRMAccountModel.getInstance().getIdAuthStatus();
                            onBackPressedSupport();
                        } else if (code == 4000001) {
                            dialogPassNotVerified();
                        } else if (code == 4000002) {
                            dialogPassNotMatch();
                        }

                    } catch (Exception e) {
                        ToastUtils.showLongToast(BRMApplication.getInstance(), "上传异常");
                    }
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                // A failed request shows only a toast; the page stays open with the entered
                // values.
                ToastUtils.showLongToast(BRMApplication.getInstance(), "上传失败");
            }
        });
    }

    private void goPolicyPage() {
        BRMWebPage codeWebPage = new BRMWebPage();
        Bundle bundle = new Bundle();
        bundle.putString("url", DefaultUrlProvider.getAgreementUrl());
        bundle.putString("title", "隐私政策");
        codeWebPage.setArguments(bundle);
        // Falls back to this page's own start when it has no parent fragment.
        if (getParentFragment() != null) {
            ((BRMBasePage) getParentFragment()).start(codeWebPage);
        } else {
            start(codeWebPage);
        }
    }
}
