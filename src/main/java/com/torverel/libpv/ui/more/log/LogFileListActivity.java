/*
 * Shows the .log files in the external iscFiles folder. A long press deletes a file after a
 * confirmation dialog, and a tap opens it in an external text viewer. setupList must run before
 * setupListeners, because the listeners are attached to the adapter it creates. After a delete the
 * list is rebuilt by listing the folder again.
 */
package com.torverel.libpv.ui.more.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.torverel.libbase.adapter.FileListAdapter;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;

public class LogFileListActivity extends BaseActivity {

    private RecyclerView fileList;
    private FileListAdapter fileAdapter;

    /**
     * Takes a plain Context; LogDownloadActivity calls it after a download run and from its
     * navigation bar.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LogFileListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libpv_activity_log_file_list);

        findViews();
        setupList();
        setupListeners();
    }

    private void findViews() {
        fileList = (RecyclerView) findViewById(R.id.rv_file_list);
    }

    private void setupList() {
        File[] rootFiles = FileUtils.listExternalFiles("iscFiles");
        // Keeps only files with the "log" extension, the same filter the delete path uses when it
        // rebuilds the list.
        File[] files = FileUtils.filterFilesByExtension(rootFiles, "log");
        fileAdapter = new FileListAdapter(this, files, true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        fileList.setLayoutManager(linearLayoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getResources()
                .getDrawable(R.drawable.libpv_shape_divider_line), true, true);
        fileList.addItemDecoration(itemDecoration);
        fileList.setAdapter(fileAdapter);
    }

    private void setupListeners() {
        fileAdapter.setLongClickListener(new FileListAdapter.FileLongClickListener() {
            @Override
            public void onFileLongClick(final File file) {
                // A null file opens no dialog.
                if (file != null) {
                    PromptDialog promptDialog = new PromptDialog(context,
                            ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                            ResourceStrings.getFormattedById(R.string.I18N_COMMON_FILE_LIST_DIALOG, file.getName()),
                            new PromptDialog.OnButtonClickListener() {
                                @Override
                                public void onClick(boolean isPositiveButton, int which) {
                                    if (isPositiveButton) {
                                        // Any exception during the delete or the refresh is
                                        // swallowed, leaving the list as it was.
                                        try {
                                            // A failed delete is only logged; the list is
                                            // refreshed either way, so a file that could not be
                                            // deleted stays visible.
                                            if (!file.delete()) {
                                                BuglyLog.e(tag, "file delete is failed");
                                            }
                                            // The folder is listed again rather than one entry
                                            // being removed, so files added or removed elsewhere
                                            // also show up.
                                            fileAdapter.setFiles(FileUtils.filterFilesByExtension(
                                                    FileUtils.listExternalFiles("iscFiles"), "log"));
                                            fileAdapter.notifyDataSetChanged();
                                        } catch (Exception ignore) {
                                        }
                                    }
                                }
                            });
                    promptDialog.show();
                }
            }

        });
        fileAdapter.setClickListener(new FileListAdapter.FileClickListener() {
            @Override
            public void onFileClick(File file) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "text/*");
                        startActivity(intent);
                    } catch (Exception e) {
                        // Reached when no app handles the intent or another error occurs; the
                        // toast tells the user where the files are saved instead.
                        showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) +
                                " /iscFiles/");
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The authority must match the provider declared for the app.
                        // getUriForFile throws for a file outside that provider's configured
                        // paths, and the catch below handles that.
                        Uri uriForFile = FileProvider.getUriForFile(context,
                                "com.torverel.sunaccess.fileProvider", file);
                        // Logs the generated URI at error level through Bugly.
                        BuglyLog.e(tag, uriForFile.toString());
                        intent.setDataAndType(uriForFile, "text/*");
                        context.startActivity(intent);
                    } catch (Exception e) {
                        showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) +
                                " /iscFiles/");
                    }
                }
            }
        });
    }
}
