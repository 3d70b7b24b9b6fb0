/*
 * Shows a list of developer option groups stored as a JSON array in developer.json under a
 * SunAccess folder, and lets the user add, rename, delete and open them. On create it asks for
 * storage write permission. When permission is granted it first refreshes that file from a bundled
 * raw resource if the app version has changed, then loads the list into the adapter. Each edit
 * changes the shared options list in place, rewrites the whole file through saveOptions and
 * refreshes the adapter. When an activity started from here returns RESULT_OK, the list is read
 * again from the file, so the file is what carries changes between screens.
 */
package com.torverel.sunaccess.ui.more.developer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.common.util.ConfigStore;
import com.torverel.common.util.PermissionHelper;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.more.developer.OptionAdapter;
import com.torverel.sunaccess.util.FileUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.bean.SelectOption;
import com.torverel.sunaccess.bean.developer.Option;
import com.torverel.sunaccess.widget.EditOptionDialog;
import com.torverel.sunaccess.widget.OptionSelectDialog;
import com.torverel.sunaccess.widget.PromptDialog;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class DeveloperOptionActivity extends BaseActivity implements View.OnClickListener {

    private TextView titleView;

    private ImageView backButton;
    private TextView addButton;
    private RecyclerView optionList;

    private OptionAdapter adapter;
    /**
     * The one list the adapter shows, the dialogs edit by position and item clicks pass on.
     * Loading replaces it with a new object, so adapter.setData must follow each reassignment or
     * the adapter keeps showing the old list.
     */
    private ArrayList<Option> options = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_option);

        initViews();
        setupViews();
        bindListeners();

        // The granted path must copy before it loads, so the first load reads the freshly copied
        // file. On denial the add button is hidden and the list stays empty, because nothing is
        // loaded.
        PermissionHelper.request(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {

                copyDeveloperFile();

                addButton.setVisibility(View.VISIBLE);

                options = loadOptions();
                adapter.setData(options);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                addButton.setVisibility(View.GONE);
            }
        });
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        addButton = (TextView) findViewById(R.id.tv_option);
        optionList = (RecyclerView) findViewById(R.id.rv_options);
    }

    private void setupViews() {
        addButton.setText(R.string.I18N_COMMON_ADD);

        titleView.setText(R.string.I18N_COMMON_DEVELOPER_OPTIONS);

        adapter = new OptionAdapter(context);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        optionList.setLayoutManager(manager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_divider_line), true, true);
        optionList.addItemDecoration(itemDecoration);
        optionList.setAdapter(adapter);
    }

    private void bindListeners() {
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        adapter.setOnItemClickListener(new OptionAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Passes the whole list along with the tapped index, not just the tapped option.
                OptionItemActivity.start(DeveloperOptionActivity.this, options, position);
            }
        });

        adapter.setOnItemLongClickListener(new OptionAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(final int position) {
                showItemMenu(position);
            }
        });
    }

    /**
     * Builds a two-entry menu. The callback treats index 0 as modify and any other index as
     * delete, so the entry order here decides which action runs.
     */
    private void showItemMenu(final int position) {
        ArrayList<SelectOption> optionList = new ArrayList<>();
        SelectOption selectOption = new SelectOption();
        selectOption.setName(getString(R.string.I18N_COMMON_MODIFY));
        optionList.add(selectOption);

        SelectOption selectOption2 = new SelectOption();
        selectOption2.setName(getString(R.string.delete_desc));
        optionList.add(selectOption2);

        OptionSelectDialog optionSelectDialog = new OptionSelectDialog(context, getString(R.string.title_prompt_desc), optionList, new OptionSelectDialog.OnItemClickListener() {
            @Override
            public void onClick(int index) {
                if (index == 0) {
                    editOption(position);
                } else {
                    deleteOption(position);
                }
            }
        });
        optionSelectDialog.show();
    }

    private void editOption(final int position) {
        // Prefills the dialog with the current title. The option is renamed and saved only when
        // the dialog is confirmed; cancelling leaves both the list and the file untouched.
        EditOptionDialog dialog = new EditOptionDialog(context, getString(R.string.I18N_COMMON_MODIFY), options.get(position).getTitle(), new EditOptionDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean confirm, String text) {
                if (confirm) {
                    options.get(position).setTitle(text);
                    saveOptions(DeveloperOptionActivity.this, options);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    private void deleteOption(final int position) {
        PromptDialog promptDialog = new PromptDialog(context, getString(R.string.title_prompt_desc), getString(R.string.I18N_COMMON_DELETE_GROUP), new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean confirm, int groupId) {
                if (confirm) {
                    options.remove(position);
                    // saveOptions writes nothing for an empty list. Without this explicit empty
                    // array, deleting the last option would leave the old file in place and the
                    // option would reappear on the next load.
                    if (options.isEmpty()) {
                        FileUtils.write("[]".getBytes(StandardCharsets.UTF_8), "SunAccess", "developer.json");
                    }
                    saveOptions(DeveloperOptionActivity.this, options);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        promptDialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            finish();
        } else if (v.getId() == addButton.getId()) {
            EditOptionDialog dialog = new EditOptionDialog(context, getString(R.string.I18N_COMMON_ADD), "", new EditOptionDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean confirm, String text) {
                    if (confirm) {
                        Option option = new Option();
                        option.setTitle(text);
                        options.add(option);
                        adapter.notifyDataSetChanged();
                        saveOptions(DeveloperOptionActivity.this, options);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Serialises the whole list with Gson and overwrites developer.json, so the file always
     * mirrors the list passed in. A null or empty list writes nothing. If permission is denied the
     * save is dropped silently.
     */
    public static void saveOptions(BaseActivity baseActivity, final List<Option> options) {
        PermissionHelper.request(baseActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                if (options != null && options.size() > 0) {
                    Gson gson = new Gson();
                    String jsonStr = gson.toJson(options);
                    FileUtils.write(jsonStr.getBytes(StandardCharsets.UTF_8), "SunAccess", "developer.json");
                }
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {

            }
        });
    }

    /**
     * Returns an empty list when the file cannot be read. Otherwise the text is passed through
     * FileUtils.transform before parsing. If the JSON is malformed, an empty list is returned and
     * a long toast is shown, while the file is left as it is.
     */
    private ArrayList<Option> loadOptions() {
        ArrayList<Option> list = new ArrayList<>();
        byte[] allBytes = FileUtils.read("SunAccess", "developer.json");
        if (allBytes != null) {
            String jsonStr = new String(allBytes, StandardCharsets.UTF_8);
            jsonStr = FileUtils.transform(jsonStr);
            Gson gson = new Gson();

            try {
                list = gson.fromJson(jsonStr, new TypeToken<List<Option>>() {
                }.getType());
            } catch (JsonSyntaxException e) {
                list = new ArrayList<>();

                showLongToast(R.string.I18N_COMMON_ACTIVITY_DEVELOPER_OPTION);
            }
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request code counts here; a RESULT_OK result simply reloads from the file, which
        // picks up changes that the other screen saved.
        if (resultCode == RESULT_OK) {
            BuglyLog.e(tag, "onActivityResult");
            options = loadOptions();
            adapter.setData(options);
            adapter.notifyDataSetChanged();
        }
    }

    // Copies the bundled developer option file to external storage once per app version.
    private void copyDeveloperFile() {
        // When external storage is not mounted, nothing is copied and the stored version is not
        // touched.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Stays 0 if the package lookup fails, and is then compared and stored like a real
            // version code.
            int versionCode = 0;
            try {
                versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
            }

            ConfigStore configStore = ConfigStore.getInstance(this);
            // With nothing stored, the default of -1 differs from any version code of 0 or more,
            // so the first run always copies.
            int version = configStore.getInt("developer_option_version", -1);
            if (versionCode != version) {
                try {
                    File path = new File(Environment.getExternalStorageDirectory(), "SunAccess");
                    File file = new File(path, "developer.json");
                    if (!path.exists()) {
                        path.mkdir();
                    }
                    // The existing file is deleted, including any options the user added or
                    // edited, so an app version change replaces user data with the bundled
                    // defaults.
                    if (file.exists()) {
                        file.delete();
                    }
                    BuglyLog.e(tag, "复制文件");
                    InputStream is = this.getResources().openRawResource(R.raw.developer);
                    try {
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            // Copies in 1024-byte chunks until read reports no more bytes.
                            while ((length = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, length);
                            }
                        } finally {
                            fos.close();
                        }
                    } finally {
                        is.close();
                    }
                    // The version is recorded only after the copy succeeds. An IOException leaves
                    // the old value stored, so the next launch tries the copy again.
                    configStore.putInt("developer_option_version", versionCode);
                } catch (IOException e) {

                }
            }
        }
    }

}
