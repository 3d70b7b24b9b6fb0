/*
 * Adapts Dexter's single-permission listener to ContextHolder's callback.
 * ContextHolder.requestPermission combines it with a snackbar shown on denial. Grant and denial
 * pass straight through, and a rationale request opens a dialog whose two buttons resolve the
 * pending token.
 */
package com.torverel.libbase.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.torverel.resourcelib.R;

final class SinglePermissionListener implements PermissionListener {

    final ContextHolder.PermissionCallback callback;
    final Activity activity;

    SinglePermissionListener(ContextHolder.PermissionCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        callback.onPermissionGranted(response);
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
        callback.onPermissionDenied(response);
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
        // Back press and outside touch cannot close the dialog, so the request stays pending until
        // cancel or OK uses the token. Meanwhile ContextHolder returns early from new requests
        // while Dexter reports one as ongoing.
        new AlertDialog.Builder(activity).setTitle(R.string.I18N_COMMON_PERMISSION_RATIONALE_TITLE)
                .setMessage(R.string.I18N_COMMON_PERMISSION_RATIONALE_MESSAGE)
                .setNegativeButton(android.R.string.cancel, new SinglePermissionCancelListener(this, token))
                .setPositiveButton(android.R.string.ok, new SinglePermissionOkListener(this, token))
                .setCancelable(false).show();
    }
}
