package com.baidu.map.busrichman.framework.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.lling.photopicker.PhotoPickerActivity;

import java.io.File;

/**
 * Starts the photo picker or the system camera for a page; the result comes back to the page's
 * onActivityResult (picked paths under "picker_result").
 */
public class CameraUtil<T extends Fragment> {

    private static final String FILE_PROVIDER_AUTHORITY = "com.baidu.collector.fileProvider";

    /**
     * showCamera is not passed on: the picker has no camera cell (every caller passes false).
     */
    public void pickPhotoIntent(Activity activity, T fragment, int requestCode, boolean showCamera, int maxCount, int selectMode) {
        // showCamera is not passed on here.
        Intent intent = new Intent(activity, PhotoPickerActivity.class);
        intent.putExtra(PhotoPickerActivity.EXTRA_MAX_NUM, maxCount);
        intent.putExtra(PhotoPickerActivity.EXTRA_SELECT_MODE, selectMode);
        // Started from the fragment, so the result goes to the fragment's onActivityResult, not
        // the activity's.
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * The system camera writes the photo into output.
     */
    public void gotoCameraIntent(Activity activity, T fragment, File output, int requestCode) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // This authority must match the FileProvider declared in the app manifest, or
            // getUriForFile throws.
            uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, output);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(output);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        fragment.startActivityForResult(intent, requestCode);
    }
}
