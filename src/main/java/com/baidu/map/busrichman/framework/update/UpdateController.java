/*
 * Runs the update flow once a check succeeds. showUpdate shows a dialog with the release notes.
 * The update button calls downloadApk, which replaces that dialog with a progress dialog and
 * fetches the whole APK into memory. It then writes the APK to a new file and hands it to the
 * system installer. showUpdate must come first, because it sets updateModel and tipDialog, which
 * the later steps use. The install and settings steps cast context to SupportActivity, so context
 * must be one.
 */
package com.baidu.map.busrichman.framework.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.core.content.FileProvider;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.yokeyword.fragmentation.SupportActivity;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 描述：弹出对话框-----下载安装包-----安装
 */
public class UpdateController extends UpdateBase implements View.OnClickListener {
    private static final String TAG = "UpdateController";

    /**
     * Set by showUpdate and read by downloadApk for the size and URL.
     */
    private UpdateModel updateModel = null;
    private static final String intentType = "application/vnd.android.package-archive";

    @Override
    public void onSuccess(UpdateModel model) {
        showUpdate(model);
    }

    @Override
    public void showUpdate(UpdateModel updateModel) {
        this.updateModel = updateModel;
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null);
        TextView content = (TextView) view.findViewById(R.id.content);
        Button updateButton = (Button) view.findViewById(R.id.btn_update);
        Button exitButton = (Button) view.findViewById(R.id.btn_exit);
        updateButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
        // fromHtml then toString keeps only the text, dropping any markup in the description.
        content.setText(Html.fromHtml(updateModel.getContent()).toString());
        updateButton.setText("立即更新(" + updateModel.getSize() + "MB)");

        // For a forced update the exit button is disabled, and below the dialog is made
        // non-cancelable, so the user cannot dismiss it without updating.
        exitButton.setEnabled(!updateModel.isForceUpdate());
        if (updateModel.isForceUpdate()) {
            exitButton.setTextColor(Color.GRAY);
        }

        // Kept in a field so downloadApk can close it and a failed download can show it again.
        tipDialog = new AlertDialog.Builder(context).setView(view).setCancelable(!updateModel.isForceUpdate()).create();
        tipDialog.show();
    }


    private static final int REQ_CODE_INSTALL_PERMISSION = 101;
    AlertDialog tipDialog = null;
    private ProgressDialog updateDialog = null;

    @Override
    public UpdateModel parse(JSONObject jsonObject) {
        UpdateModel updateModel = null;
        try {
            JSONObject contentJson = jsonObject.getJSONObject("content");
            // With no download_url the result stays null, which the base class reports as no
            // update.
            if (contentJson.has("download_url")) {
                String url = contentJson.getString("download_url");
                String apk_size = contentJson.getString("size");
                String content = contentJson.getString("description");
                String versions = contentJson.getString("version");
                // Only an explicit 1 forces the update; a missing key defaults to 0, meaning not
                // forced.
                boolean force_update = contentJson.optInt("force_update", 0) == 1;
                updateModel = new UpdateModel(content, url, force_update, apk_size, versions);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //返回封装得UpdateModel
        return updateModel;
    }

    public void downloadApk() {
        tipDialog.cancel();//关闭更新提示对话框
        // The size string is in MB and is truncated, so "12.7" gives 12 and a progress maximum of
        // 12 × 1024 × 1024 = 12582912 bytes.
        int apksize = (int) Double.parseDouble(updateModel.size);

        //构造更新下载的对话框
        updateDialog = new ProgressDialog(context);
        updateDialog.setTitle("下载中");
        updateDialog.setCancelable(false);
        updateDialog.setIndeterminate(false);
        updateDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        updateDialog.setMax(apksize * 1024 * 1024);
        updateDialog.setProgress(0);
        updateDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        client.get(updateModel.getUrl(), new AsyncHttpResponseHandler() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                // Bytes received so far are shown directly, matching the byte-based maximum set
                // above.
                updateDialog.setProgress((int) bytesWritten);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                updateDialog.cancel();
                // Any other success status closes the progress dialog and stops with no file and
                // no message.
                if (statusCode == 200) {
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;

                    File file = null;
                    try {
                        // A timestamp name gives each download its own file under the app's root
                        // path.
                        file = new File(BRMSDCardUtils.APP_SD_ROOT_PATH + System.currentTimeMillis() + ".apk");
                        // Creates any missing folders on the path before the stream is opened.
                        file.getParentFile().mkdirs();
                        fos = new FileOutputStream(file);
                        bos = new BufferedOutputStream(fos);
                        bos.write(binaryData);

                        installApk(file);

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (bos != null) {
                            try {
                                bos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                updateDialog.cancel();
                Toast.makeText(context, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                // Shows the update prompt again so the user can retry.
                tipDialog.show();
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onStart() {
            }
        });

        //如果是android8.0需要特殊处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This check runs right after the download starts, so the settings screen can open
            // while the APK is still downloading.
            boolean b = context.getPackageManager().canRequestPackageInstalls();
            if (!b) {
                startInstallPermissionSettingActivity();
            }
        }
    }

    private void installApk(File file) {
        // Nothing to install if the write did not produce a file.
        if (!file.exists()) return;

        Intent install = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //android 7.0适配
            Uri apkUri = FileProvider.getUriForFile(context, "com.baidu.collector.fileProvider", file);
            install.setDataAndType(apkUri, intentType);
            // Lets the installer read the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            install.setDataAndType(Uri.parse("file://" + file.toString()), intentType);
        }
        install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((SupportActivity) context).finish();
        ((SupportActivity) context).startActivity(install);
    }


    /**
     * android 8.0需要
     */
    private void startInstallPermissionSettingActivity() {
        // The package URI opens this app's own page in the "install unknown apps" settings.
        Uri packageURI = Uri.parse("package:" + context.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ((SupportActivity) context).startActivityForResult(intent, REQ_CODE_INSTALL_PERMISSION);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The update button starts the download and install; the exit button only closes the
        // prompt.
        if (id == R.id.btn_update) {//下载安装包并安装
            downloadApk();
        } else if (id == R.id.btn_exit) { //关闭更新对话框
            tipDialog.cancel();
        }
    }

    /**
     * No UI when there is nothing new.
     */
    @Override
    public void notUpdate() {

    }

    /**
     * A failed check is silent to the user; the base class has already logged it.
     */
    @Override
    public void onFailure() {

    }
}
