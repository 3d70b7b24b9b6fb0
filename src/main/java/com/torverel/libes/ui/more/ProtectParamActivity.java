/*
 * Shows the parameters of the menu category named by the "INTENT_NAME" extra, read through a
 * ParamListFragment, and can export the visible ones to a text file. Reading starts in
 * onPostCreate and again on each accepted swipe. The swipe container's boolean tag marks a read in
 * progress, and the fragment's read-finish listener clears it. The back and export buttons use
 * their own listener classes; export asks for storage permission and then calls exportMenuItems,
 * which hands the fragment's items to exportReport.
 */
package com.torverel.libes.ui.more;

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

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.ui.config.ParamListFragment;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.NumberConverter;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.libes.R;

import java.io.File;
import java.util.List;

public class ProtectParamActivity extends BaseActivity {

    ParamListFragment paramListFragment;
    private ImageView backButton;
    private TextView titleView;
    private TextView exportView;
    private VerticalSwipeRefreshLayout swipeContainer;

    /**
     * Static package-level entry point that lets ProtectParamExportClickListener reach the private
     * exportReport.
     */
    static void exportMenuItems(ProtectParamActivity activity, List list) {
        activity.exportReport(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libblebase_activity_param_list);
        initViews();
        initData();
        setListeners();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The tag is set before the first read so the swipe listener's unboxing finds a value and
        // ignores swipes until onReadFinish clears it.
        swipeContainer.setRefreshing(true);
        swipeContainer.setTag(true);
        paramListFragment.startReading();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        exportView = (TextView) findViewById(R.id.tv_option);
        backButton = (ImageView) findViewById(R.id.iv_back);
        swipeContainer = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
        paramListFragment = (ParamListFragment) getSupportFragmentManager().findFragmentById(R.id.param_list);
    }

    private void initData() {
        swipeContainer.setColorSchemeResources(R.color.swipe_color);
        String name = getIntent().getStringExtra("INTENT_NAME");
        // With a missing name or an unknown category the title stays unset, export is not made
        // visible and the fragment gets no category.
        if (TextUtils.isEmpty(name))
            return;
        MenuCategory category = MenuCategory.getMenuCategoryByName(name);
        if (category == null)
            return;
        titleView.setText(category.getDescription());
        exportView.setVisibility(View.VISIBLE);
        exportView.setText(R.string.I18N_COMMON_EXPORT);
        exportView.setTextColor(getResources().getColor(R.color.brand_color));
        paramListFragment.setCategory(category);
    }

    private void setListeners() {
        backButton.setOnClickListener(new ProtectParamBackClickListener(this));
        exportView.setOnClickListener(new ProtectParamExportClickListener(this));
        paramListFragment.setReadFinishListener(new ParamListFragment.OnReadFinishListener() {
            @Override
            public void onReadFinish() {
                swipeContainer.setRefreshing(false);
                swipeContainer.setTag(false);
            }
        });
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores a swipe while a read is running, so reads never overlap.
                if ((boolean) swipeContainer.getTag())
                    return;
                swipeContainer.setTag(true);
                paramListFragment.startReading();
            }
        });
    }

    /**
     * Writes one "description:value" line per item, skipping items without a register or not
     * visible. A NUMBER value is scaled with its base value and accuracy and then given its
     * suffix. A value that fails Long.parseLong, or any control type other than NUMBER or LIST,
     * leaves just "description:" on that line.
     */
    private void exportReport(List<MenuItem> dataList) {
        StringBuilder stringBuffer = new StringBuilder("");
        for (MenuItem item : dataList) {
            if (item.getRegister() == null)
                continue;
            if (!MenuItem.getVisiable(item)) {
                continue;
            }
            stringBuffer.append(item.getDescription() + ":");
            if (item.getRegister().isUnConfigure()) {
                stringBuffer.append(getString(R.string.I18N_COMMON_PARAM_UNINITIALIZED));
            } else if (item.getControlType() == ControlType.NUMBER) {
                try {
                    long value = Long.parseLong(item.getRegister().getValue());
                    stringBuffer.append(NumberConverter.formatValue(value, item.getNumberAttri().getBaseValue(), item.getNumberAttri().getAccuracy())
                            + item.getNumberAttri().getSuffix());
                } catch (NumberFormatException e) {
                }
            } else if (item.getControlType() == ControlType.LIST) {
                try {
                    long value = Long.parseLong(item.getRegister().getValue());
                    stringBuffer.append(item.getListNameByValue(value));
                } catch (NumberFormatException e) {
                }
            }
            stringBuffer.append("\n");
        }

        // The file name comes from the pending address; for example, "AB12" gives
        // "AB12-report.txt". A null address gives "null-report.txt" through string concatenation.
        String deviceSnAddress = BaseApp.getInstance().getPendingAddress();
        String fileName = deviceSnAddress + "-report.txt";
        FileUtils.saveBytesToExternal(stringBuffer.toString().getBytes(), "iscFiles", fileName);

        // Asks the media scanner to index the new file so that other apps can find it. The Uri
        // joins iscFiles under the external storage root with the same file name as the save call.
        Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri fileContentUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/iscFiles", fileName));
        scannerIntent.setData(fileContentUri);
        sendBroadcast(scannerIntent);
        showLongToast(getString(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) + "/iscFiles/" + fileName);
    }
}
