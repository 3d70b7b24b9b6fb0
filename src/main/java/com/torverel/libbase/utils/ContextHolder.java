package com.torverel.libbase.utils;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;
import com.karumi.dexter.listener.single.CompositePermissionListener;
import com.karumi.dexter.listener.single.SnackbarOnDeniedPermissionListener;
import com.torverel.resourcelib.R;

public class ContextHolder {

    public interface PermissionCallback {
        void onPermissionDenied(PermissionDeniedResponse response);

        void onPermissionGranted(PermissionGrantedResponse response);
    }

    public interface MultiplePermissionsCallback {
        void onPermissionsChecked(MultiplePermissionsReport report);
    }

    /**
     * Initializes the permission library
     */
    public static void initialize(Context context) {
        Dexter.initialize(context);
    }


    /**
     * Request a particular permission
     *
     * @param activity   An activity instance (needed to display the permissions
     *                   rationale dialogs)
     * @param permission The permission to be requested
     * @param callback   The callback to be executed when the permission is
     *                   requested
     */
    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        if (Dexter.isRequestOngoing()) {
            return;
        }

        Dexter.checkPermission(new CompositePermissionListener(new SinglePermissionListener(callback, activity),
                SnackbarOnDeniedPermissionListener.Builder.with((ViewGroup) activity.findViewById(android.R.id.content),
                        R.string.I18N_COMMON_SET_PERMISSION_DENIED)
                        .withOpenSettingsButton(R.string.I18N_COMMON_SET)
                        .build()), permission);
    }


    /**
     * Request a list of permissions
     *
     * @param activity    An activity instance (needed to display the permissions
     *                    rationale dialogs)
     * @param permissions The list of permissions to be requested
     * @param callback    The callback to be executed when the permissions are
     *                    requested
     */
    public static void requestPermissions(Activity activity, String[] permissions,
                                          MultiplePermissionsCallback callback) {
        if (Dexter.isRequestOngoing()) {
            return;
        }

        Dexter.checkPermissions(new CompositeMultiplePermissionsListener(new MultiplePermissionListener(callback, activity),
                SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with((ViewGroup) activity.findViewById(android.R.id.content),
                        R.string.I18N_COMMON_SET_PERMISSION_DENIED)
                        .withOpenSettingsButton(R.string.I18N_COMMON_SET)
                        .build()), permissions);
    }

}
