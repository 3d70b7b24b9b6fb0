/*
 * Bridges Dexter's multi-permission listener to ContextHolder's callback.
 * ContextHolder.requestPermissions builds it alongside a snackbar listener. Reports pass straight
 * through, and a rationale request opens a dialog whose buttons resolve the pending token.
 */
package com.torverel.libbase.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.torverel.resourcelib.R;

import java.util.List;

final class MultiplePermissionListener implements MultiplePermissionsListener {
    final ContextHolder.MultiplePermissionsCallback callback;
    final Activity activity;

    MultiplePermissionListener(ContextHolder.MultiplePermissionsCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        callback.onPermissionsChecked(report);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> requests, PermissionToken token) {
        // The dialog cannot be closed by back press or outside touch, so only its buttons end the
        // pending request. Until one of them uses the token, the request stays ongoing and
        // ContextHolder ignores new requests.
        new AlertDialog.Builder(activity).setTitle(R.string.I18N_COMMON_PERMISSION_RATIONALE_TITLE)
                .setMessage(R.string.I18N_COMMON_PERMISSION_RATIONALE_MESSAGE)
                .setNegativeButton(android.R.string.cancel, new MultiplePermissionCancelListener(this, token))
                .setPositiveButton(android.R.string.ok, new MultiplePermissionOkListener(this, token))
                .setCancelable(false).show();
    }
}
