package com.torverel.sunaccess.ui.more;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.file.FileListAdapter;
import com.torverel.sunaccess.util.FileUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.widget.PromptDialog;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;

public class LogFileListActivity extends BaseActivity {

    private TextView titleView;
    private ImageView backButton;
    private ImageView optionButton;
    private RecyclerView fileListView;
    private FileListAdapter fileAdapter;

    /**
     * No extras are passed, because the list is always read from the folder in initList.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LogFileListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_file_list);
        // The order matters: initList uses the views found by initViews, and setListeners uses
        // fileAdapter, which initList creates, so swapping them would throw a
        // NullPointerException.
        initViews();
        initList();
        setListeners();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        optionButton = (ImageView) findViewById(R.id.iv_option);
        fileListView = (RecyclerView) findViewById(R.id.rv_file_list);
    }

    private void initList() {
        titleView.setText(R.string.I18N_COMMON_FILE_LIST_TITLE);
        // Reads every file in "SunAccess", then keeps only those that FileUtils.filterFiles
        // matches against "log".
        File[] files = FileUtils.listFiles("SunAccess");
        fileAdapter = new FileListAdapter(this, FileUtils.filterFiles(files, "log"));
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        fileListView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getResources().getDrawable(
                R.drawable.shape_divider_line), true, true);
        fileListView.addItemDecoration(itemDecoration);
        fileListView.setAdapter(fileAdapter);
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The delete flow: a null file is ignored, and otherwise nothing is removed until the user
        // confirms in the dialog.
        fileAdapter.setOnFileClickListener(new FileListAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(final File file) {
                if (file != null) {
                    new PromptDialog(context, context.getString(R.string.title_prompt_desc),
                            context.getString(R.string.I18N_COMMON_FILE_LIST_DIALOG, file.getName()), new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isConfirm, int state) {
                            if (isConfirm) {
                                try {
                                    // The result of delete is not checked. Instead the folder is
                                    // listed again and handed to the adapter, so the list always
                                    // shows what is really on storage.
                                    file.delete();
                                    fileAdapter.setFiles(FileUtils.filterFiles(FileUtils.listFiles("SunAccess"), "log"));
                                    fileAdapter.notifyDataSetChanged();
                                } catch (Exception e) {
                                }
                            }
                        }
                    }).show();
                }
            }
        });

        fileAdapter.setFileSelectListener(new FileListAdapter.FileSelectListener() {
            @Override
            public void onFileSelect(File file) {
                if (Build.VERSION.SDK_INT < 24) {
                    try {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file), "text/*");
                        startActivity(intent);
                    } catch (Exception e) {
                        showLongToast(context.getString(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) + " /SunAccess/");
                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the content
                        // Uri. The authority passed to getUriForFile must match the FileProvider
                        // declared for the app, or getUriForFile throws and the toast is shown.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri imageUri = FileProvider.getUriForFile(context, "com.torverel.sunaccess.fileProvider", file);
                        BuglyLog.e(tag, imageUri.toString());
                        intent.setDataAndType(imageUri, "text/*");
                        context.startActivity(intent);
                    } catch (Exception e) {
                        showLongToast(context.getString(R.string.I18N_COMMON_DOWNLOAD_FILE_SAVE) + " /SunAccess/");
                    }
                }
            }
        });
    }
}
