/*
 * Lists the files in the external iscFiles folder that pass the log extension filter, and lets the
 * user delete one after a confirmation dialog or open one in another app with a long press. The
 * folder is read once in initRecyclerView and read again after each delete, so the list does not
 * update on its own when files change elsewhere.
 */
package com.torverel.libes.ui.more.log;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libes.R;
import com.torverel.libes.logs.FileListAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;

/**
 * 日志文件列表
 */
public class LogFileListActivity extends BaseActivity {

    private RecyclerView fileList;
    private FileListAdapter fileAdapter;

    public static void start(Context context) {
        Intent intent = new Intent(context, LogFileListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libes_activity_log_file_list);
        initViews();
        initRecyclerView();
        setListeners();
    }

    private void initViews() {
        fileList = (RecyclerView) findViewById(R.id.rv_file_list);
    }

    private void initRecyclerView() {
        // This is the folder LogDownloadActivity copies finished downloads into.
        File[] files = FileUtils.listExternalFiles("iscFiles");
        fileAdapter = new FileListAdapter(this, FileUtils.filterFilesByExtension(files, "log"));
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        fileList.setLayoutManager(layoutManager);
        DividerItemDecoration dividerAdapter =
                new DividerItemDecoration(getResources().getDrawable(R.drawable.libes_shape_divider_line), true, true);
        fileList.addItemDecoration(dividerAdapter);
        fileList.setAdapter(fileAdapter);
    }

    private void setListeners() {
        fileAdapter.setOnFileClickListener(new FileListAdapter.FileClickListener() {
            @Override
            public void onFileClick(final File file) {

                // Guards against a row with no file behind it; with no file, no dialog is shown.
                if (file == null)
                    return;

                new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                        ResourceStrings.getFormattedById(R.string.I18N_COMMON_FILE_LIST_DIALOG, file.getName()),
                        new PromptDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(boolean isCancel, int which) {
                                // Only the isCancel-true branch deletes the file.
                                if (isCancel) {
                                    try {
                                        // A failed delete is only logged and the list is reloaded
                                        // anyway, so the row stays if the file is still there.
                                        if (!file.delete()) {
                                            BuglyLog.e(tag, "file delete is failed");
                                        }
                                        fileAdapter.setFiles(FileUtils.filterFilesByExtension(
                                                FileUtils.listExternalFiles("iscFiles"), "log"));
                                        fileAdapter.notifyDataSetChanged();
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }).show();
            }
        });

        fileAdapter.setOnFileLongClickListener(new FileListAdapter.FileLongClickListener() {
            @Override
            public void onFileLongClick(File file) {
                Uri uri;
                if (Build.VERSION.SDK_INT < 24) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        uri = Uri.fromFile(file);
                        intent.setDataAndType(uri, "text/*");
                        startActivity(intent);
                    } catch (Exception e) {
                        // When no app can open the file, the toast tells the user which folder it
                        // was saved in.
                        showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) + " /iscFiles/");
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(268435457);
                        // The authority must match a FileProvider declared for the app, or
                        // getUriForFile throws and the catch shows the folder toast.
                        uri = FileProvider.getUriForFile(context, "com.torverel.sunaccess.fileProvider", file);
                        BuglyLog.e(tag, uri.toString());
                        intent.setDataAndType(uri, "text/*");
                        context.startActivity(intent);
                    } catch (Exception e) {
                        showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) + " /iscFiles/");
                    }
                }
            }
        });
    }
}
