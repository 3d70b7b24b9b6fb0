/*
 * Customizes the in-app upgrade dialog shown by the Bugly Beta SDK and provides the helpers that
 * format its size and date fields. applyBetaConfig writes static Beta settings and installs an
 * anonymous lifecycle listener. The SDK then drives the dialog through that listener. In onCreate,
 * initViews looks up the views and stores them in the listener's fields. In onResume,
 * bindUpgradeInfo fills those same fields with version, size, date and release-note text, so
 * initViews must have run before any onResume. formatFileSize and formatPublishDate are static and
 * have no state, so bindUpgradeInfo can call them directly.
 */
package com.torverel.libbase.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;
import com.tencent.bugly.beta.ui.UILifecycleListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义升级
 */

public class CustomUpdateUtil {
    /**
     * Sets static fields on Beta only, so the settings take effect wherever the SDK reads them
     * afterwards; the delay and period values are passed through unchanged.
     */
    public static void applyBetaConfig() {
        Beta.initDelay = 2000;
        Beta.upgradeCheckPeriod = 5000;
        Beta.autoCheckUpgrade = true;
        Beta.upgradeDialogLayoutId = R.layout.libblebase_upgrade_dialog;
        // The SDK calls these callbacks with the dialog's inflated view; the fields below keep
        // references across callbacks, so every method that touches a view depends on onCreate
        // having populated them first.
        Beta.upgradeDialogLifecycleListener = new UILifecycleListener<UpgradeInfo> () {
            // Captured from the callback context so the button handlers can close the hosting
            // screen after starting or cancelling the download.
            Activity activity;
            private ImageView bannerView;
            private TextView updateTimeView;
            private TextView currentVersionView;
            private TextView newVersionView;
            private TextView packageSizeView;
            private TextView updateInfoView;
            private TextView updateNowButton;
            private TextView updateLaterButton;
            @Override
            public void onCreate(Context context, View view, UpgradeInfo upgradeInfo) {
                initViews(context, view, upgradeInfo);
            }
            @Override
            public void onStart(Context context, View view, UpgradeInfo upgradeInfo) {
                handleStart(context, view, upgradeInfo);
            }
            @Override
            public void onResume(Context context, View view, UpgradeInfo upgradeInfo) {
                // Runs on every resume, so the download status and button labels are re-read each
                // time the dialog comes back to the foreground.
                bindUpgradeInfo(context, view, upgradeInfo);
            }
            @Override
            public void onPause(Context context, View view, UpgradeInfo upgradeInfo) {
                handlePause(context, view, upgradeInfo);
            }
            @Override
            public void onStop(Context context, View view, UpgradeInfo upgradeInfo) {
                handleStop(context, view, upgradeInfo);
            }
            @Override
            public void onDestroy(Context context, View view, UpgradeInfo upgradeInfo) {
                handleDestroy(context, view, upgradeInfo);
            }

            /**
             * 绑定布局 获取控件
             */
            public void initViews(final Context context, View view, UpgradeInfo upgradeInfo) {
                // The context must be an Activity, otherwise this cast throws ClassCastException
                // before any view is bound.
                activity = (Activity) context;

                bannerView = view.findViewById(R.id.iv_banner);
                packageSizeView = view.findViewById(R.id.tv_package_size);
                updateTimeView = view.findViewById(R.id.tv_update_time);
                currentVersionView = view.findViewById(R.id.tv_current_version);
                newVersionView = view.findViewById(R.id.tv_new_version);
                updateInfoView  = view.findViewById(R.id.tv_update_info);
                updateLaterButton = view.findViewById(R.id.btn_update_later);
                updateNowButton = view.findViewById(R.id.btn_update_now);

                // A null or empty image URL skips loading, leaving whatever the layout defines for
                // the banner.
                if (!TextUtils.isEmpty(upgradeInfo.imageUrl)) {
                    Glide.with(context).load(upgradeInfo.imageUrl).into(bannerView);
                }
                // Gives the release-notes area a transparent fill with a 1-pixel gray outline.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.TRANSPARENT);
                drawable.setStroke(1, Color.GRAY);
                updateInfoView.setBackgroundDrawable(drawable);

                updateNowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The download is requested before finish, so closing the screen does not
                        // prevent it from being started.
                        Beta.startDownload();
                        activity.finish();
                    }
                });
                updateLaterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Beta.cancelDownload();
                        activity.finish();
                    }
                });
            }

            /**
             * 绑定更新信息
             */
            public void bindUpgradeInfo(Context context, View view, UpgradeInfo upgradeInfo) {

                String curentVersionName = "";
                try {
                    // On any lookup failure the current version stays an empty string instead of
                    // aborting the binding.
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    curentVersionName = packageInfo.versionName;
                } catch (Exception e) {
                    // do nothing
                }

                currentVersionView.setText(curentVersionName);
                newVersionView.setText(upgradeInfo.versionName);
                packageSizeView.setText(formatFileSize(upgradeInfo.fileSize));
                updateTimeView.setText(formatPublishDate(context, upgradeInfo.publishTime));
                try {
                    // Release notes may be JSON keyed by a localized string; if that key exists
                    // its value is shown, and if the key is absent or the text is not valid JSON,
                    // the raw text is shown unchanged.
                    JSONObject jsonObject = new JSONObject(upgradeInfo.newFeature);
                    String values = ResourceStrings.getStringById(R.string.I18N_COMMON_ZH);
                    if (jsonObject.has(values)) {
                        updateInfoView.setText(jsonObject.getString(values));
                    } else {
                        updateInfoView.setText(upgradeInfo.newFeature);
                    }
                } catch (JSONException e) {
                    updateInfoView.setText(upgradeInfo.newFeature);
                }

                // Status 3 shows the continue-downloading label, and status 1 shows the install
                // label and hides the later button; every other value, listed or not, shows the
                // update-now label.
                switch (Beta.getStrategyTask().getStatus()) {
                    case 3:
                        updateNowButton.setText(R.string.I18N_COMMON_CONTINUE_DOWNLOADING);
                        break;
                    case 1:
                        updateNowButton.setText(R.string.I18N_COMMON_INSTALL);
                        updateLaterButton.setVisibility(View.GONE);
                        break;
                    case 0:
                    case 2:
                    case 4:
                    case 5:
                    default:
                        updateNowButton.setText(R.string.I18N_COMMON_IMMEDIATELY_UPDATE);
                        break;
                }

                // This runs after the status switch, so upgrade type 2 hides the later button
                // regardless of which label the status chose.
                if (upgradeInfo.upgradeType == 2) {
                    updateLaterButton.setVisibility(View.GONE);
                }
            }


            // Intentionally empty hooks; the corresponding lifecycle stages need no extra work.
            public void handleStart(Context context, View view, UpgradeInfo upgradeInfo) { }
            public void handlePause(Context context, View view, UpgradeInfo upgradeInfo) { }
            public void handleStop(Context context, View view, UpgradeInfo upgradeInfo) { }
            public void handleDestroy(Context context, View view, UpgradeInfo upgradeInfo) { }
        };
    }
    /**
     *  格式化文件大小，动态切换单位
     *  @param bytes 文件大小（字节）
     *  @return 格式化后的字符串（带单位）
     */
    @SuppressLint("DefaultLocale")
    public static String formatFileSize(long bytes) {
        double size;
        // Units step at 1024 and values above 100 drop the decimal: 1536 gives "1.5 KB", 153600
        // gives "150 KB", 102400 gives "100.0 KB" because 100 is not above 100, and 1073741824
        // gives "1.0 GB"; the decimal separator follows the default locale.
        if (bytes >= 1024 * 1024 * 1024) {
            size = (double) bytes / (1024 * 1024 * 1024);
            return String.format("%.1f GB", size);
        } else if (bytes >= 1024 * 1024) {
            size = (double) bytes / (1024 * 1024);
            // 如果大于100MB，保留整数
            if (size > 100) {
                return String.format("%.0f MB", size);
            } else {
                return String.format("%.1f MB", size);
            }
        } else if (bytes >= 1024) {
            size = (double) bytes / 1024;
            // 如果大于100KB，保留整数
            if (size > 100) {
                return String.format("%.0f KB", size);
            } else {
                return String.format("%.1f KB", size);
            }
        } else {
            // Everything below 1024 falls through here, including zero and negative sizes, e.g. 0
            // gives "0 B".
            return String.format("%d B", bytes);
        }
    }

    public static CharSequence formatPublishDate(Context context, long publishTime) {
        // The context is not used; publishTime is taken as epoch milliseconds and rendered in the
        // device's default time zone.
        return DateFormat.format("yyyy-MM-dd", publishTime);
    }
}
