/*
 * Shows the parameters of one menu category in a ParamListFragment and exports their visible
 * values to a text report. The category name comes from the "INTENT_NAME" extra. Only a name that
 * resolves to a MenuCategory sets the title, shows the export button and gives the fragment its
 * category. Reading starts in onPostCreate with the refresh spinner on, and a pull to refresh
 * reads again. The fragment's RefreshCallback turns the spinner off. Export first asks for storage
 * write permission, then writes one "description:value" line per item to a file in "SunAccess" and
 * asks the media scanner to index it.
 */
package com.torverel.sunaccess.ui.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.common.util.NumberFormatter;
import com.torverel.common.util.PermissionHelper;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.FileUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.config.ControlType;
import com.torverel.sunaccess.bean.config.MenuCategory;
import com.torverel.sunaccess.bean.config.MenuItem;
import com.torverel.sunaccess.ui.more.config.ParamListFragment;
import com.torverel.sunaccess.widget.VerticalSwipeRefreshLayout;

import java.io.File;
import java.util.List;

public class ProtectParamActivity extends BaseActivity {

    private TextView titleView, exportButton;
    private ImageView backButton;
    private VerticalSwipeRefreshLayout swipeRefresh;
    private ParamListFragment paramFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_list);
        initViews();
        initData();
        setListeners();
    }

    /**
     * onPostCreate runs after onCreate, so the category and the refresh callback are already set
     * before the first read. The spinner stays on until onRefreshDone.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeRefresh.setRefreshing(true);
        paramFragment.startReading();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        exportButton = (TextView) findViewById(R.id.tv_option);
        backButton = (ImageView) findViewById(R.id.iv_back);
        swipeRefresh = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
        // The fragment is declared in the layout, so it can only be found after setContentView has
        // run.
        paramFragment = (ParamListFragment) getSupportFragmentManager().findFragmentById(R.id.param_list);
    }

    private void initData() {
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        String category = getIntent().getStringExtra("INTENT_NAME");
        // With a missing or unknown name, the export button is never made visible here, and the
        // fragment reads with no category set.
        if (!TextUtils.isEmpty(category)) {
            MenuCategory menuCategory = MenuCategory.getMenuCategoryByName(category);
            if (menuCategory != null) {
                titleView.setText(menuCategory.getDescription());
                exportButton.setVisibility(View.VISIBLE);
                exportButton.setText(R.string.I18N_COMMON_EXPORT);
                exportButton.setTextColor(getResources().getColor(R.color.torverel_orange));
                paramFragment.setCategory(menuCategory);
            }
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If permission is denied, the callback does nothing and no report is written.
                PermissionHelper.requestPermission(ProtectParamActivity.this,
                        "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionHelper.PermissionCallback() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                exportReport(paramFragment.getMenuItems());
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                            }
                        });
            }
        });

        // This callback stops the spinner both for the first read and for every swipe refresh.
        paramFragment.setListener(new ParamListFragment.RefreshCallback() {
            @Override
            public void onRefreshDone() {
                swipeRefresh.setRefreshing(false);
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                paramFragment.startReading();
            }
        });
    }

    /**
     * Only items that have a register and pass MenuItem.getVisiable are written. A register that
     * is not configured writes the uninitialized text. NUMBER parses the raw register value as a
     * long, formats it with the item's base value and accuracy, and adds the suffix. LIST writes
     * the option name for that value. Other control types write just "description:".
     */
    private void exportReport(List<MenuItem> items) {
        StringBuilder builder = new StringBuilder("");
        for (MenuItem menuItem : items) {
            if (menuItem.getRegister() != null && MenuItem.getVisiable(menuItem)) {
                builder.append(menuItem.getDescription() + ":");
                if (menuItem.getRegister().isUnConfigure()) {
                    builder.append(getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
                } else if (menuItem.getControlType() == ControlType.NUMBER) {
                    try {
                        builder.append(NumberFormatter.format(Long.parseLong(menuItem.getRegister().getValue()), menuItem.getNumberAttri().getBaseValue(),
                                menuItem.getNumberAttri().getAccuracy()) + menuItem.getNumberAttri().getSuffix());
                    } catch (NumberFormatException e) {
                    }
                } else if (menuItem.getControlType() == ControlType.LIST) {
                    try {
                        builder.append(menuItem.getListNameByValue(Long.parseLong(menuItem.getRegister().getValue())));
                    } catch (NumberFormatException e) {
                    }
                }
                builder.append("\n");
            }
        }
        // The name is the application's prefix plus "-report.txt", for example
        // "<prefix>-report.txt".
        String fileName = MainApplication.getInstance().getFileNamePrefix() + "-report.txt";
        FileUtils.saveBytes(builder.toString().getBytes(), "SunAccess", fileName);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The path is rebuilt from the external storage root plus "SunAccess", the same folder
        // name given to saveBytes, so the scan broadcast points at the exported file.
        File file = new File(Environment.getExternalStorageDirectory()
                + "/" + "SunAccess", fileName);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
        showToast(getString(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) + "/SunAccess/" + fileName);
    }

}
