/*
 * Copies localized texts from ResourceStrings into Beta's static upgrade-UI string fields. These
 * cover the check-result toasts, the download notifications, the network tips dialog, and the
 * upgrade dialog's labels and buttons. Each value is looked up once per call, so the fields show
 * the language current at the time of the call and change only when this runs again.
 */
package com.torverel.sunaccess.util;

import android.content.Context;

import com.torverel.sunaccess.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.beta.Beta;

/**
 * Beta工具类本地化配置
 *
 */
public class BetaStringConfig {

    /**
     * 配置本地化字符串
     */
    public static void configureUpgradeStrings(Context app) {
        //检查版本提示内容的设置
        Beta.strToastYourAreTheLatestVersion = ResourceStrings.getStringById(R.string.I18N_COMMON_THE_LATEST_VERSION);
        // Toasts shown when a manual upgrade check fails or is in progress.
        Beta.strToastCheckUpgradeError = ResourceStrings.getStringById(R.string.I18N_COMMON_CHECK_UPGRADE_ERROR);
        Beta.strToastCheckingUpgrade = ResourceStrings.getStringById(R.string.I18N_COMMON_CHECKING_UPGRADE);

        //提示版本相关提示的设置
        Beta.strNotificationDownloading = ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOADING);
        // Notification texts for each download state: click to view, install, continue, retry,
        // success and error.
        Beta.strNotificationClickToView = ResourceStrings.getStringById(R.string.I18N_COMMON_NOTIFICATION_CLICK_TO_VIEW);
        Beta.strNotificationClickToInstall = ResourceStrings.getStringById(R.string.I18N_COMMON_NOTIFICATION_CLICK_TO_INSTALL);
        // Shares I18N_COMMON_CONTINUE_DOWNLOADING with the network dialog's confirm button, so
        // editing that one string changes both places.
        Beta.strNotificationClickToContinue = ResourceStrings.getStringById(R.string.I18N_COMMON_CONTINUE_DOWNLOADING);
        Beta.strNotificationClickToRetry = ResourceStrings.getStringById(R.string.I18N_COMMON_NOTIFICATION_CLICK_TO_RETRY);
        Beta.strNotificationDownloadSucc = ResourceStrings.getStringById(R.string.I18N_COMMON_NOTIFICATION_DOWNLOAD_SUCCESS);
        Beta.strNotificationDownloadError = ResourceStrings.getStringById(R.string.I18N_COMMON_NOTIFICATION_DOWNLOAD_ERROR);
        Beta.strNotificationHaveNewVersion = ResourceStrings.getStringById(R.string.I18N_COMMON_HAVE_NEW_VERSION);

        // Texts for the dialog shown before downloading over the current network.
        Beta.strNetworkTipsMessage = ResourceStrings.getStringById(R.string.I18N_COMMON_NETWORK_TIPS_MESSAGE);
        Beta.strNetworkTipsTitle = ResourceStrings.getStringById(R.string.I18N_COMMON_NETWORK_TIPS_TITLE);
        Beta.strNetworkTipsConfirmBtn = ResourceStrings.getStringById(R.string.I18N_COMMON_CONTINUE_DOWNLOADING);
        Beta.strNetworkTipsCancelBtn = ResourceStrings.getStringById(R.string.I18N_COMMON_CANCLE);

        // Field labels for the version, package size, update time and description in the upgrade
        // dialog.
        Beta.strUpgradeDialogVersionLabel = ResourceStrings.getStringById(R.string.I18N_COMMON_VERSION);
        Beta.strUpgradeDialogFileSizeLabel = ResourceStrings.getStringById(R.string.I18N_COMMON_PACKAGE_SIZE);
        Beta.strUpgradeDialogUpdateTimeLabel = ResourceStrings.getStringById(R.string.I18N_COMMON_UPDATE_TIME);
        Beta.strUpgradeDialogFeatureLabel = ResourceStrings.getStringById(R.string.I18N_COMMON_UPDATE_DESC);

        // Button texts for each upgrade dialog state, with I18N_COMMON_NEXT_TIME used as the
        // cancel text.
        Beta.strUpgradeDialogUpgradeBtn = ResourceStrings.getStringById(R.string.I18N_COMMON_IMMEDIATELY_UPDATE);
        Beta.strUpgradeDialogInstallBtn = ResourceStrings.getStringById(R.string.I18N_COMMON_INSTALL);
        Beta.strUpgradeDialogRetryBtn = ResourceStrings.getStringById(R.string.I18N_COMMON_RE_TRY);
        Beta.strUpgradeDialogContinueBtn = ResourceStrings.getStringById(R.string.I18N_COMMON_TILL_SEARCHING);
        Beta.strUpgradeDialogCancelBtn = ResourceStrings.getStringById(R.string.I18N_COMMON_NEXT_TIME);
    }
}
