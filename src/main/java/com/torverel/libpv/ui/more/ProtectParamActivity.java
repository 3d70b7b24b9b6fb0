/*
 * Shows one category's parameters through the embedded ParamListFragment and can export the
 * visible values to a text file. The category comes from the INTENT_NAME extra; if the name is
 * empty or unknown, the title, export button and fragment category are left unset. Reading starts
 * in onPostCreate and again on pull-to-refresh, and the swipe container's tag serves as a busy
 * flag that the fragment's read-finish listener clears. The right navigation button asks for
 * storage permission and then writes the report; it is shown only if Bluetooth is connected when
 * the title is built.
 */
package com.torverel.libpv.ui.more;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.ui.config.ParamListFragment;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libpv.R;
import com.elmelin.widget.NavigationBar;

import java.io.File;
import java.util.List;

public class ProtectParamActivity extends BaseActivity {

    private NavigationBar navigationBar;
    private VerticalSwipeRefreshLayout swipeContainer;

    private ParamListFragment paramListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libblebase_activity_param_list);
        initViews();
        initTitle();
        setListeners();
    }

    /**
     * Runs after onCreate, so the fragment already has its category from initTitle when
     * startReading is called. The busy tag is set first so a swipe during this read is ignored.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        swipeContainer.setRefreshing(true);
        swipeContainer.setTag(true);
        paramListFragment.startReading();
    }

    private void initViews() {
        navigationBar = (NavigationBar) findViewById(R.id.navigation_title);
        swipeContainer = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);

        paramListFragment = (ParamListFragment) getSupportFragmentManager().findFragmentById(R.id
                .param_list);
    }

    private void initTitle() {
        swipeContainer.setColorSchemeResources(R.color.swipe_color);
        String name = getIntent().getStringExtra("INTENT_NAME");
        if (TextUtils.isEmpty(name)) {
            return;
        }
        MenuCategory category = MenuCategory.getMenuCategoryByName(name);
        if (category == null) {
            return;
        }
        navigationBar.setText(NavigationBar.Position.CENTER, category.getDescription());

        // The Bluetooth object is null-checked before isConnected. Connection is checked only
        // here, so the export button is not updated if the link changes later.
        if (BaseApp.getInstance().getBluetooth() != null && BaseApp
                .getInstance().getBluetooth().isConnected()) {
            navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.TEXT);
            navigationBar.setText(NavigationBar.Position.RIGHT, getString(R.string.I18N_COMMON_EXPORT));
            navigationBar.setTextColor(NavigationBar.Position.RIGHT, getResources()
                    .getColor(R.color.brand_color));
        } else {
            navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.HIDE);
        }
        paramListFragment.setCategory(category);
    }

    private void setListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View v, NavigationBar.Position position) {
                if (position == NavigationBar.Position.RIGHT) {
                    ContextHolder.requestPermission(ProtectParamActivity.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder
                                    .PermissionCallback() {

                                @Override
                                public void onPermissionGranted(PermissionGrantedResponse granted) {
                                    // Exports the items as the fragment holds them at the moment
                                    // permission is granted. If permission is denied, nothing
                                    // happens.
                                    exportReport(paramListFragment.getMenuItems());
                                }

                                @Override
                                public void onPermissionDenied(PermissionDeniedResponse denied) {

                                }
                            });

                } else if (position == NavigationBar.Position.LEFT) {
                    // The left button closes the screen with RESULT_OK.
                    setResult(RESULT_OK);
                    ProtectParamActivity.this.finish();
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.LEFT, NavigationBar.Position.RIGHT});
        paramListFragment.setReadFinishListener(new ParamListFragment.OnReadFinishListener() {
            @Override
            public void onReadFinish() {
                // The fragment's read-finish callback is the only place in this class that clears
                // the busy flag set by onPostCreate and onRefresh.
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
            }
        });
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if ((boolean) swipeContainer.getTag()) {
                    return;
                }
                swipeContainer.setTag(true);
                paramListFragment.startReading();
            }
        });
    }

    /**
     * Builds one "description:value" line per item that has a register and is visible.
     * Unconfigured registers show the uninitialized label, NUMBER values are formatted with the
     * base value, accuracy and suffix, and LIST values are mapped to their list name. Other
     * control types end up as a bare "description:" line.
     */
    private void exportReport(List<MenuItem> items) {
        StringBuilder report = new StringBuilder("");
        for (MenuItem item : items) {
            if (item.getRegister() == null || !MenuItem.getVisiable(item)) {
                continue;
            }
            report.append(item.getDescription() + ":");
            if (item.getRegister().isUnConfigure()) {
                report.append(getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
            } else {
                if (item.getControlType() == ControlType.NUMBER) {
                    // A register value that cannot be parsed as a long, for example "abc", throws
                    // here, and the line is written as just "Description:" followed by a newline.
                    try {
                        report.append(NumberConverter.formatValue(Long.parseLong(item.getRegister
                                ().getValue()), item.getNumberAttri().getBaseValue(), item
                                .getNumberAttri().getAccuracy()) + item.getNumberAttri().getSuffix());
                    } catch (NumberFormatException e) {
                        // unparsable value: the line keeps only its description
                    }
                } else if (item.getControlType() == ControlType.LIST) {
                    try {
                        report.append(item.getListNameByValue(Long.parseLong(item.getRegister
                                ().getValue())));
                    } catch (NumberFormatException e) {
                        // unparsable value: the line keeps only its description
                    }
                }
            }
            report.append("\n");
        }
        // The file name is the pending device address plus "-report.txt", saved in the iscFiles
        // folder of external storage.
        String filename = BaseApp.getInstance().getPendingAddress() + "-report.txt";
        FileUtils.saveBytesToExternal(report.toString().getBytes(), "iscFiles", filename);
        // The media scanner broadcast makes the new file visible to other apps without a rescan.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/iscFiles",
                filename));
        intent.setData(uri);
        sendBroadcast(intent);
        showLongToast(getString(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) + "/iscFiles/" +
                filename);
    }
}
