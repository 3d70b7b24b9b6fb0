/*
 * Shows a list of developer options kept in an AES-encrypted JSON file on external storage, and
 * lets the user add, rename, delete or open entries. Once the write-storage permission is granted,
 * ensureDefaultFile copies a default file from the app's assets if none exists yet. loadOptions
 * then decrypts and parses that file into the options list, which the adapter displays. Each edit
 * changes that list in place, refreshes the adapter and calls saveOptions, which rewrites the
 * whole file. Tapping an entry opens OptionItemActivity, and a RESULT_OK return reloads the list
 * from the file rather than from the returned intent.
 */
package com.torverel.libbase.ui.developer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.adapter.developer.OptionListAdapter;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.bean.developer.Option;
import com.torverel.libbase.utils.AESUtils;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.widget.EditOptionDialog;
import com.torverel.libbase.widget.OptionSelectDialog;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 蓝牙调试
 * </p>
 **/
public class DeveloperOptionActivity extends BaseActivity {

    private NavigationBar navigationBar;
    private RecyclerView recyclerView;
    private OptionListAdapter adapter;
    /**
     * The one list that the adapter, the dialogs and saveOptions all work on. Add, edit and delete
     * use adapter positions as indexes into it, so its order must match what is on screen.
     */
    private ArrayList<Option> options = new ArrayList<Option>();

    /**
     * The calls run in a fixed order: initViews finds the views that setupList configures, and
     * setupList creates the adapter that setListeners attaches to. The permission callback uses
     * both navigationBar and adapter, so it has to come last.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libblebase_activity_developer_option);

        //初始化控件
        initViews();
        setupList();
        setListeners();

        // The file is read only after permission is granted. On denial the right-hand "add" button
        // is hidden, so no entry can be created that could not then be saved.
        ContextHolder.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse permission) {
                ensureDefaultFile();
                options = loadOptions();
                // An unreadable file (failed decryption or parsing) loads as an empty list, and
                // Gson can return null for empty input. Either case triggers one
                // delete-and-regenerate attempt; a saved empty list stays empty.
                if (options == null || (options.isEmpty() && loadFailed)) {
                    // 读取不到选项时删除外部文件后重新生成
                    File storagePath = new File(Environment.getExternalStorageDirectory(), "SunAccess");
                    File file = new File(storagePath, "ble_developer.json");
                    // If the unreadable file cannot be deleted, a toast is shown and the method
                    // returns before the adapter receives the loaded list.
                    if (!file.delete()) {
                        showCenterToast(R.string.I18N_COMMON_ACTIVITY_DEVELOPER_OPTION);
                        return;
                    } else {
                        BuglyLog.e(tag, "file delete is success");
                        //删除文件后重新创建操作
                        ensureDefaultFile();
                        options = loadOptions();
                    }
                }
                // Sets the right-hand button back to its text form, since the denial path may have
                // hidden it.
                navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.TEXT);
                adapter.setOptions(options);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.HIDE);
            }
        });
    }

    private void initViews() {
        //初始化控件
        navigationBar = findViewById(R.id.navigation_title);
        recyclerView = findViewById(R.id.rv_options);
    }

    /**
     * Gives the right navigation slot the "add" label and the centre slot the screen title. It
     * then wires a vertical LinearLayoutManager, a divider decoration and the adapter into the
     * RecyclerView. The adapter gets its options later, through setOptions in the permission
     * callback.
     */
    private void setupList() {
        navigationBar.setText(NavigationBar.Position.RIGHT, getString(R.string.I18N_COMMON_ADD));
        navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.TEXT);
        navigationBar.setText(NavigationBar.Position.CENTER, getString(R.string.I18N_COMMON_DEVELOPER_OPTIONS));
        adapter = new OptionListAdapter(context);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.libblebase_shape_divider_line), true, true);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setAdapter(adapter);
    }

    private void setListeners() {
        // The listener is registered for the RIGHT position only. Tapping it opens an empty edit
        // dialog, and confirming appends a new Option that has only its title set.
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                if (position == NavigationBar.Position.RIGHT) {
                    new EditOptionDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_ADD), "", new EditOptionDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean confirm, String content) {
                            if (confirm) {
                                Option option = new Option();
                                option.setTitle(content);
                                // The new option goes to the end of the list, so it appears last,
                                // and the whole list is then saved.
                                options.add(option);
                                adapter.notifyDataSetChanged();
                                saveOptions(DeveloperOptionActivity.this, options);
                            }
                        }
                    }).show();
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.RIGHT});

        adapter.setClickListener(new OptionListAdapter.OnOptionClickListener() {
            @Override
            public void onOptionClick(int position) {
                // Passes the whole list and the tapped index. Changes made there come back through
                // onActivityResult, which re-reads the file.
                OptionItemActivity.start(DeveloperOptionActivity.this, options, position);
            }
        });

        adapter.setLongClickListener(new OptionListAdapter.OnOptionLongClickListener() {
            @Override
            public void onOptionLongClick(int position) {
                showItemMenu(position);
            }
        });
    }

    /**
     * The menu order matters. Index 0 is "modify" and any other index is "delete", which is how
     * selectPos is tested in the callback below.
     */
    private void showItemMenu(final int position) {
        ArrayList<SelectOption> selectOptions = new ArrayList<>();
        SelectOption option1 = new SelectOption();
        option1.setName(ResourceStrings.getStringById(R.string.I18N_COMMON_MODIFY));
        selectOptions.add(option1);
        SelectOption option2 = new SelectOption();
        option2.setName(ResourceStrings.getStringById(R.string.I18N_COMMON_DELETE));
        selectOptions.add(option2);

        new OptionSelectDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT), selectOptions, new OptionSelectDialog.OnItemClickListener() {
            @Override
            public void onClick(int selectPos) {
                if (selectPos == 0) {
                    //修改分组
                    editOption(position);
                } else {
                    //删除分组
                    deleteOption(position);
                }
            }
        }).show();
    }

    private void editOption(final int position) {
        // The position is the one captured when the menu opened, and the dialog starts with that
        // option's current title.
        new EditOptionDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_MODIFY), options.get(position).getTitle(), new EditOptionDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean confirm, String content) {
                //编辑回调，修改分组名 可以和新建共用一个布局
                if (confirm) {
                    options.get(position).setTitle(content);
                    saveOptions(DeveloperOptionActivity.this, options);
                    adapter.notifyDataSetChanged();
                }
            }
        }).show();
    }

    private void deleteOption(final int position) {
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT), ResourceStrings.getStringById(R.string.I18N_COMMON_DELETE_GROUP), new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean confirm, int selectPos) {
                if (confirm) {
                    // remove(int) removes by index, so every later entry shifts down one position
                    // before the list is saved.
                    options.remove(position);
                    saveOptions(DeveloperOptionActivity.this, options);
                    adapter.notifyDataSetChanged();
                }
            }
        }).show();
    }

    /**
     * This writes the whole list, replacing the file. It writes nothing if the permission is
     * denied or the list is null.
     */
    public static void saveOptions(final BaseActivity activity, final List<Option> options) {
        // Static and given the activity, so other screens can save the same list through it. The
        // permission is requested again on every save, and the file is written only from the
        // granted callback.
        ContextHolder.requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new ContextHolder.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse permission) {
                if (options == null) return;
                // The list is serialized to JSON and encrypted as UTF-8 bytes. It is written to
                // SunAccess/ble_developer.json, the same path that loadOptions and
                // ensureDefaultFile use.
                String json = new Gson().toJson(options);
                byte[] encryptedBytes = AESUtils.encrypt(json.getBytes(StandardCharsets.UTF_8));
                FileUtils.saveBytesToExternal(encryptedBytes, "SunAccess", "ble_developer.json");
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
            }
        });
    }

    /** Set while the last load could not read, decrypt or parse the file. */
    private boolean loadFailed;

    /**
     * Reads the file bytes, decrypts them, trims the text and parses it as a list of Option
     * through a TypeToken. A missing file (null bytes) or any exception returns an empty list with
     * loadFailed still true. loadFailed is cleared only after fromJson returns without throwing,
     * and that result may be null for empty text.
     */
    private ArrayList<Option> loadOptions() {
        ArrayList<Option> options = new ArrayList<>();
        loadFailed = true;
        try {
            byte[] encryptedBytes = FileUtils.readBytesFromExternal("SunAccess", "ble_developer.json");
            BuglyLog.e(tag, "读取加密的Json文件：" + ByteUtils.bytesToHexString(encryptedBytes));
            if (encryptedBytes != null) {
                byte[] decryptedBytes = AESUtils.decrypt(encryptedBytes);
                String realJson = new String(decryptedBytes);
                BuglyLog.e(tag, "解密Json文件：" + realJson);
                // Leading and trailing whitespace is trimmed from the decrypted text before it is passed to Gson.
                realJson = realJson.trim();
                Gson gson = new Gson();
                options = gson.fromJson(realJson, new TypeToken<List<Option>>() {
                }.getType());
                loadFailed = false;
            }
        } catch (Exception ignored) {
            options = new ArrayList<>();
        }

        return options;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            BuglyLog.e(tag, "onActivityResult");
            options = loadOptions();
            adapter.setOptions(options);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only creates the file when it is absent; an existing file is never overwritten here. If
     * external storage is not mounted it returns at once, and the following load then finds no
     * bytes.
     */
    private void ensureDefaultFile() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return;
        }

        // Stays 0 if the package lookup fails.
        int currentVersionCode = 0;
        try {
            currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        AppPreferences prefs = AppPreferences.getInstance(this);
        prefs.getInt("developer_option_version", -1);
        File storagePath = new File(Environment.getExternalStorageDirectory(), "SunAccess");
        File option = new File(storagePath, "ble_developer.json");
        // 外部文件不存在时从assets复制默认配置
        if (!option.exists()) {
            BuglyLog.e(tag, "file exist is not");
            try {
                // mkdir creates just the final SunAccess directory under the external storage
                // root.
                if (!storagePath.exists()) {
                    storagePath.mkdir();
                }
                if (option.exists() && !option.delete()) {
                    BuglyLog.e(tag, "file delete is failed");
                    return;
                }
                if (!option.createNewFile()) {
                    BuglyLog.e(tag, "file create is failed");
                    return;
                }
                BuglyLog.e(tag, "复制文件");
                String assetPath = "data/ble_developer.json";
                InputStream assetsInputStrem = this.getAssets().open(assetPath);
                FileOutputStream fos = new FileOutputStream(option);
                // Copies the asset in 1024-byte chunks until read returns 0 or -1.
                byte[] buffer = new byte[1024];
                int byteCount;
                while ((byteCount = assetsInputStrem.read(buffer)) > 0) {
                    fos.write(buffer, 0, byteCount);
                }
                fos.close();
                assetsInputStrem.close();
            } catch (IOException e) {
            }
            // Reached only when the file was missing on entry. The empty IOException catch falls
            // through to here, so the version code is stored after the copy attempt either way.
            prefs.putInt("developer_option_version", currentVersionCode);
        }
    }
}
