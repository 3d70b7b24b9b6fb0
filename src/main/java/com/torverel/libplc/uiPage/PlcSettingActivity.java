/*
 * Edits the configuration of the connected device's strings of optimizers and pushes it to the
 * device over Bluetooth. onCreate builds the list screen, then loadLocalConfig either restores an
 * unfinished edit from a cache file or deep-clones the shared SettingModel; either way bindData,
 * tryConnect and updateButtonStates then fill the header, adapter and buttons. Each edit mutates
 * settingModel and usually writes it back with saveToCache. upload starts a chain of callbacks:
 * upload command, YModem transfer, result check, communication check, progress polling,
 * error-position reads, then optimizer boot and the same polling again. These callbacks share
 * modbusClient, retryCount, processStage and errorPositions, so only one chain should run at a
 * time.
 */
package com.torverel.libplc.uiPage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.YModem.MyYModemSenderListener;
import com.torverel.libbase.bean.YModem.YModemSender;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.PatternLoginFilter;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.ScreenUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libplc.R;
import com.torverel.libplc.adapter.EditSeriesAdapter;
import com.torverel.libplc.model.OptimizerBean;
import com.torverel.libplc.model.SeriesBean;
import com.torverel.libplc.model.SettingModel;
import com.torverel.libplc.util.PlcCommands;
import com.torverel.libplc.util.PlcUtils;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.yanzhenjie.recyclerview.swipe.touch.OnItemMoveListener;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlcSettingActivity extends BaseDragActivity implements View.OnClickListener {

    private NavigationBar navigationBar;
    private TextView snView;
    private EditText cbNameEdit;
    private TextView modbusAddressView;
    private TextView voltageView;
    private TextView optimizerTypeView;
    private TextView addItemView;
    private RelativeLayout addSnLayout;
    private TextView addSnView;
    private TextView uploadView;

    private SettingModel settingModel;
    /**
     * Outputs per optimizer: 1 for single output, 2 for dual. It divides the 40-slot limit, giving
     * 40 optimizers per series for single output and 20 for dual.
     */
    private int outputCount = 1;
    /**
     * Text of settingModel as bytes, captured in upload. It is sent by YModem and, after a
     * successful check, also saved as a .csv copy.
     */
    private byte[] fileBytes;
    /**
     * Formatted model taken in tryConnect. onBackPressed compares it with the current text to
     * decide whether to ask before leaving.
     */
    private String savedSnapshot;
    private String selectedVoltage;
    /**
     * Set before opening SnInputListActivity so that onResume knows to reset the state flags,
     * refresh the list and re-cache.
     */
    private boolean returningFromSnInput = false;
    /**
     * Pairs read from the device after a pass completes. Index 0 is the 1-based series and index 1
     * the 1-based optimizer. The list is rebuilt before each read loop.
     */
    private List<int[]> errorPositions;

    // Stage 0: communication check, stage 1: optimizer boot
    private final int stageZero = 0;
    private final int stageOne = 1;
    /**
     * Selects the stage-specific progress text, what happens after an error-free pass, and the
     * error dialog text. It is set to zero by upload and sendConnectionCheck, and to one by
     * startOptimizerBoot.
     */
    private int processStage = stageZero;

    /**
     * A new client is created for every command, and each command's callback then starts the next
     * step.
     */
    private AES128ModbusClient modbusClient;
    /**
     * Shared by every command in the upload chain. Each failure retries while the count is below
     * 2, so a command is tried at most three times. The count goes back to zero on success or
     * after giving up.
     */
    private int retryCount;

    /**
     * Static join-point descriptor for onClick, built once when the class loads and reused on
     * every click.
     */
    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        Factory factory = new Factory("PlcSettingActivity.java", PlcSettingActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.PlcSettingActivity", "android.view.View", "v", "", "void"), 423);
    }

    /**
     * Bound to the main looper so the delayed steps of the upload chain run on the UI thread.
     * Message 0 starts the file transfer; message 1 re-sends the upload command after a failure.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    sendFirmwareFile();
                    break;
                case 1:
                    sendUploadCommand();
                    break;
            }
        }
    };

    public static void launch(Context context) {
        context.startActivity(new Intent(context, PlcSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before loadLocalConfig, because the config callbacks write into the
        // header views and the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libplc_plc_set_activity);
        initViews();
        loadLocalConfig();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Upload stays enabled only while isSeriesFull holds. This covers changes made in
        // SnInputListActivity.
        if (settingModel != null && settingModel.isSeriesFull()) {
            uploadView.setEnabled(true);
        } else {
            uploadView.setEnabled(false);
        }
        if (returningFromSnInput) {
            returningFromSnInput = false;
            settingModel.resetStateOk();
            recyclerView.getAdapter().notifyDataSetChanged();
            settingModel.saveToCache(this);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when nothing changed since the snapshot taken in tryConnect. Otherwise it
        // asks whether to give up the edit and finishes only on the positive button.
        String savedData = PlcUtils.formatSettingModel(settingModel);
        if (savedSnapshot.equals(savedData)) {
            super.onBackPressed();
            return;
        }
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_GIVE_UP_CURRENT_SETTING),
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositive, int id) {
                        if (isPositive) {
                            finish();
                        }
                    }
                }).show();
    }

    @Override
    public void finish() {
        // Closes any progress dialog still showing from the upload chain before the activity goes
        // away.
        dismissProgressDialog();
        super.finish();
    }

    public void loadLocalConfig() {
        // With storage permission, looks in the cache directory for a file named
        // deviceName_sequence.txt. If it exists and reads as non-null bytes, the user is offered a
        // restore. Every other outcome, including a null directory, goes through
        // onPermissionDenied, which serves as the start-fresh path.
        ContextHolder.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE",
                new ContextHolder.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        File dir = PlcUtils.getCacheDir();
                        if (dir == null) {
                            onPermissionDenied(null);
                            return;
                        }
                        String fileName = BaseApp.getInstance().getDeviceName() + "_" + PlcCommands.getSequence() + ".txt";
                        for (File file : dir.listFiles()) {
                            if (fileName.equals(file.getName())) {
                                byte[] bytes = FileUtils.readFileBytes(file);
                                if (bytes != null) {
                                    showRestoreDialog(bytes);
                                    // The cache file is deleted and the media rescanned as soon as
                                    // the dialog is shown, before the user answers, so the restore
                                    // is offered only once.
                                    PlcUtils.deleteCacheFile(fileName);
                                    FileUtils.scanMediaFile(getApplication(), file);
                                    return;
                                }
                            }
                        }
                        onPermissionDenied(null);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                        // Deep-clones the shared model so edits happen on a copy. bindData later
                        // installs the copy as the shared instance.
                        com.rits.cloning.Cloner cloner = new com.rits.cloning.Cloner();
                        settingModel = cloner.deepClone(SettingModel.getInstance());
                        settingModel.setConfluenceBoxSn(BaseApp.getInstance().getDeviceName());
                        bindData();
                        tryConnect();
                        updateButtonStates();
                    }
                });
    }

    private void showRestoreDialog(byte[] bytes) {
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_UNFINSH_EDITING_RESTORE),
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositive, int id) {
                        if (isPositive) {
                            // On yes, the model is rebuilt from the cached text. On no, it starts
                            // from a clone, as in the start-fresh path.
                            settingModel = PlcUtils.parseSettingModel(new String(bytes));
                        } else {
                            com.rits.cloning.Cloner cloner = new com.rits.cloning.Cloner();
                            settingModel = cloner.deepClone(SettingModel.getInstance());
                            settingModel.setConfluenceBoxSn(BaseApp.getInstance().getDeviceName());
                        }
                        bindData();
                        tryConnect();
                        updateButtonStates();
                    }
                }).show();
    }

    private void initViews() {
        navigationBar = (NavigationBar) findViewById(R.id.navigation_title);
        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Inflated with the list as parent but not attached, then added as header and footer. With
        // one header, list index i sits at adapter position i + 1.
        View headerView = getLayoutInflater().inflate(R.layout.libplc_plc_set_header, recyclerView, false);
        View footerView = getLayoutInflater().inflate(R.layout.libplc_plc_set_footer, recyclerView, false);
        recyclerView.addHeaderView(headerView);
        recyclerView.addFooterView(footerView);

        snView = (TextView) headerView.findViewById(R.id.tv_sn);
        cbNameEdit = (EditText) headerView.findViewById(R.id.et_cb_name);
        modbusAddressView = (TextView) headerView.findViewById(R.id.tv_modbus_address);
        voltageView = (TextView) headerView.findViewById(R.id.tv_edit_voltage);
        optimizerTypeView = (TextView) headerView.findViewById(R.id.tv_optimizer_type);

        addItemView = (TextView) footerView.findViewById(R.id.tv_add_list_item);
        addSnLayout = (RelativeLayout) footerView.findViewById(R.id.rl_add_sn);
        addSnView = (TextView) footerView.findViewById(R.id.tv_add_sn);
        uploadView = (TextView) footerView.findViewById(R.id.tv_upload);

        // The name accepts only ASCII letters and digits and at most 10 characters.
        cbNameEdit.setFilters(new InputFilter[]{new PatternLoginFilter("[0-9a-zA-Z]"), new InputFilter.LengthFilter(10)});

        snView.setOnClickListener(this);
        voltageView.setOnClickListener(this);
        optimizerTypeView.setOnClickListener(this);
        addItemView.setOnClickListener(this);
        addSnLayout.setOnClickListener(this);
        uploadView.setOnClickListener(this);

        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View v, NavigationBar.Position position) {
                if (position == NavigationBar.Position.LEFT) {
                    onBackPressed();
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.LEFT});
    }

    private void bindData() {
        // Makes this copy the shared SettingModel instance, so other screens, such as
        // SnInputListActivity, see the same object.
        SettingModel.setInstance(settingModel);
        snView.setText(BaseApp.getInstance().getDeviceName());
        modbusAddressView.setText(String.valueOf(PlcCommands.getSequence()));
        outputCount = settingModel.getOptimizerType();
        // An empty model gets the defaults 1000V and single output. Otherwise name, voltage and
        // type come from the model, and any type above 1 is shown as dual output.
        if (!settingModel.isEmpty()) {
            cbNameEdit.setText(settingModel.getConfluenceBoxName());
            cbNameEdit.setSelection(settingModel.getConfluenceBoxName().length());
            voltageView.setText(settingModel.getVoltage());
            if (settingModel.getOptimizerType() > 1) {
                optimizerTypeView.setText(getString(R.string.I18N_COMMON_DAUL_OUTPUT));
            } else {
                optimizerTypeView.setText(getString(R.string.I18N_COMMON_SINGLE_OUTPUT));
            }
        } else {
            voltageView.setText("1000V");
            optimizerTypeView.setText(getString(R.string.I18N_COMMON_SINGLE_OUTPUT));
        }

        cbNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Compares trimmed text, so adding or removing surrounding spaces neither counts
                // as an edit nor writes the cache.
                if (settingModel.getConfluenceBoxName().trim().equals(s.toString().trim())) {
                    return;
                }
                settingModel.setConfluenceBoxName(s.toString().trim());
                updateButtonStates();
                settingModel.saveToCache(PlcSettingActivity.this);
            }
        });
    }

    @Override
    protected void tryConnect() {
        super.tryConnect();
        // A new configuration starts with two blank series.
        if (settingModel.isEmpty()) {
            for (int i = 0; i < 2; i++) {
                settingModel.getSeriesBeanList().add(new SeriesBean());
            }
        }
        EditSeriesAdapter adapter = new EditSeriesAdapter(getApplication(), settingModel);
        adapter.setOffset(1);
        recyclerView.setAdapter(adapter);
        adapter.setOnSeriesActionListener(new EditSeriesAdapter.OnSeriesActionListener() {
            @Override
            public void onDeleteClick(int position) {
                recyclerView.smoothOpenRightMenu(position);
            }

            @Override
            public void onCountClick(int position) {
                pickAmount(position);
            }

            @Override
            public void onFailClick(int position) {
                openSnInputForSeries(position);
            }
        });
        // Taken after the blank series are added, so an untouched new configuration does not
        // trigger the give-up prompt.
        savedSnapshot = PlcUtils.formatSettingModel(settingModel);
    }

    @Override
    protected OnItemMoveListener createItemMoveListener() {
        return new OnItemMoveListener() {
            @Override
            public boolean onItemMove(RecyclerView.ViewHolder srcHolder, RecyclerView.ViewHolder targetHolder) {
                // Rejects drags between different view types, which keeps header and footer rows
                // in place.
                if (srcHolder.getItemViewType() != targetHolder.getItemViewType()) {
                    return false;
                }
                // Turns adapter positions into list indices. With one header, adapter positions 1
                // and 3 swap list entries 0 and 2.
                int from = srcHolder.getAdapterPosition() - recyclerView.getHeaderItemCount();
                int to = targetHolder.getAdapterPosition() - recyclerView.getHeaderItemCount();
                Collections.swap(settingModel.getSeriesBeanList(), from, to);
                recyclerView.getAdapter().notifyItemMoved(srcHolder.getAdapterPosition(), targetHolder.getAdapterPosition());
                return true;
            }

            @Override
            public void onItemDismiss(RecyclerView.ViewHolder srcHolder) {
            }
        };
    }

    private void changeSeriesAmount(int index, int newAmount) {
        // Growing a series applies at once. Shrinking, or an equal value, goes through a
        // confirmation first, since reduceSize drops optimizer entries.
        if (newAmount > settingModel.getSeriesBeanList().get(index).getAmount()) {
            settingModel.increaseSize(index, newAmount);
            recyclerView.getAdapter().notifyItemChanged(index + recyclerView.getHeaderItemCount());
            updateButtonStates();
            settingModel.saveToCache(this);
        } else {
            confirmReduceSize(index, newAmount);
        }
    }

    private void confirmReduceSize(final int index, final int newAmount) {
        // The message shows the 1-based series number and the target amount.
        String msg = ResourceStrings.getFormattedById(R.string.I18N_COMMON_REMOVE_ALL_DEVICE_INFOR, index + 1, newAmount);
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT), msg,
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositive, int id) {
                        if (isPositive) {
                            settingModel.reduceSize(index, newAmount);
                            recyclerView.getAdapter().notifyItemChanged(index + recyclerView.getHeaderItemCount());
                            updateButtonStates();
                            settingModel.saveToCache(PlcSettingActivity.this);
                        }
                    }
                }).show();
    }

    @Override
    protected void onDeleteItem(final int index) {
        boolean hasSn = false;
        // Checks whether any optimizer in the series already has an SN, so the prompt can warn
        // that a filled series is being removed.
        for (OptimizerBean optimizerBean : settingModel.getSeriesBeanList().get(index).getOptimizerBeans()) {
            if (hasSn || !TextUtils.isEmpty(optimizerBean.getSn())) {
                hasSn = true;
                break;
            }
        }
        String s1 = ResourceStrings.getFormattedById(R.string.I18N_COMMON_DELETE_LAST_STRING_PROMPT, index + 1);
        String msg;
        if (hasSn) {
            msg = ResourceStrings.getStringById(R.string.I18N_COMMON_STRING_NOT_EMPTY_REMOVE);
        } else {
            msg = s1;
        }
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT), msg,
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositive, int id) {
                        if (isPositive) {
                            settingModel.getSeriesBeanList().remove(index);
                            recyclerView.getAdapter().notifyItemRemoved(index + recyclerView.getHeaderItemCount());
                            // Rows after the removed one are rebound so they show their new
                            // positions. Removing list index 1 from 4 series refreshes the 2 rows
                            // that followed it.
                            int itemCount = settingModel.getSeriesBeanList().size() - index;
                            if (itemCount > 0) {
                                recyclerView.getAdapter().notifyItemRangeChanged(index + recyclerView.getHeaderItemCount(), itemCount);
                            }
                            updateButtonStates();
                            settingModel.saveToCache(PlcSettingActivity.this);
                        }
                    }
                }).show();
    }

    @Override
    public void onClick(View v) {
        // Hands the click to FastClickFilterAspect, wrapped in PlcSettingClickClosure with a join
        // point built from onClickJoinPoint. The real work runs through onClickBody.
        FastClickFilterAspect.getInstance().filterRunSystemClick(new PlcSettingClickClosure(new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this, v)}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Forwards to handleClick, which compares the view against each clickable field. Any other
     * view, including snView, does nothing there.
     */
    static final void onClickBody(PlcSettingActivity activity, View v, JoinPoint joinPoint) {
        activity.handleClick(v);
    }

    private void handleClick(View v) {
        if (v.equals(voltageView)) {
            pickVoltage();
        } else if (v.equals(optimizerTypeView)) {
            pickOutputType();
        } else if (v.equals(addItemView)) {
            addSeries();
        } else if (v.equals(addSnLayout)) {
            openSnInputList();
        } else if (v.equals(uploadView)) {
            upload();
        }
    }

    private void openSnInputList() {
        returningFromSnInput = true;
        SnInputListActivity.start(this, 0);
    }

    private void addSeries() {
        settingModel.getSeriesBeanList().add(new SeriesBean());
        // The new item's list index is size - 1; adding the single header gives adapter position
        // size.
        recyclerView.getAdapter().notifyItemInserted(settingModel.getSeriesBeanList().size());
        updateButtonStates();
    }

    private void updateButtonStates() {
        // Adding SNs in bulk is only allowed once every series has an amount
        boolean allHaveAmount = true;
        // An empty series list leaves allHaveAmount true, so bulk SN entry is then enabled.
        for (SeriesBean seriesBean : settingModel.getSeriesBeanList()) {
            if (seriesBean.getAmount() <= 0) {
                allHaveAmount = false;
                break;
            }
        }
        if (allHaveAmount) {
            addSnLayout.setEnabled(true);
            addSnView.setEnabled(true);
        } else {
            addSnLayout.setEnabled(false);
            addSnView.setEnabled(false);
        }
        // Caps the configuration at 24 series by disabling the add-row button.
        if (settingModel.getSeriesBeanList().size() >= 24) {
            addItemView.setEnabled(false);
        } else {
            addItemView.setEnabled(true);
        }
        if (settingModel.isSeriesFull()) {
            uploadView.setEnabled(true);
        } else {
            uploadView.setEnabled(false);
        }
    }

    private void pickVoltage() {
        // Strips the current label with PlcUtils.parseDigits so it can be matched against the
        // plain option strings. If that gives "1500", the picker opens on index 1; any unmatched
        // value opens on index 0.
        selectedVoltage = "" + PlcUtils.parseDigits(voltageView.getText().toString());
        ArrayList<Object> voltages = new ArrayList<>();
        voltages.add("1000");
        voltages.add("1500");
        OptionsPickerView picker = PickerUtils.createSimpleOptionsPicker(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int x, int y, int z, View v) {
                // The label gets a "V" suffix, and that suffixed text, e.g. "1500V", is what goes
                // into the model.
                voltageView.setText(MessageFormat.format("{0}V", voltages.get(x)));
                selectedVoltage = (String) voltages.get(x);
                settingModel.setVoltage(voltageView.getText().toString());
            }
        });

        picker.setNPicker(voltages, null, null);
        if (voltages.contains(selectedVoltage)) {
            picker.setSelectOptions(voltages.indexOf(selectedVoltage));
        } else {
            picker.setSelectOptions(0);
        }
        picker.show();
    }

    private void pickOutputType() {
        ScreenUtils.hideKeyboard(this);
        final ArrayList<Object> outputTypes = new ArrayList<>();
        outputTypes.add(getString(R.string.I18N_COMMON_SINGLE_OUTPUT));
        outputTypes.add(getString(R.string.I18N_COMMON_DAUL_OUTPUT));
        OptionsPickerView picker = PickerUtils.createSimpleOptionsPicker(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int x, int y, int z, View v) {
                if (!optimizerTypeView.getText().equals(outputTypes.get(x))) {
                    // Option index x maps to 2^x outputs: 0 gives 1 (single) and 1 gives 2 (dual).
                    // Picking the label already shown does nothing.
                    changeOptimizerType((int) Math.pow(2, x), (String) outputTypes.get(x));
                }
            }
        });

        picker.setNPicker(outputTypes, null, null);
        if (outputTypes.contains(optimizerTypeView.getText().toString())) {
            picker.setSelectOptions(outputTypes.indexOf(optimizerTypeView.getText().toString()));
        } else {
            picker.setSelectOptions(0);
        }
        picker.show();
    }

    private void openSnInputForSeries(int index) {
        returningFromSnInput = true;
        SnInputListActivity.start(this, index);
    }

    private void pickAmount(final int index) {
        ArrayList<Object> amounts = new ArrayList<>();
        // Lists amounts from 1 up to 40 / outputCount. Because the loop increments i before adding
        // it, single output offers 1..40 and dual offers 1..20.
        int maxAmount = 40 / outputCount;
        for (int i = 0; i < maxAmount; ) {
            i++;
            amounts.add(i);
        }

        OptionsPickerView picker = PickerUtils.createSimpleOptionsPicker(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int x, int y, int z, View v) {
                int newAmount = (Integer) amounts.get(x);
                // Picking the amount a series already has is ignored, so no confirmation or cache
                // write happens.
                if (settingModel.getSeriesBeanList().get(index).getAmount() == newAmount) {
                    return;
                }
                changeSeriesAmount(index, newAmount);
            }
        });
        picker.setNPicker(amounts, null, null);
        // Opens on the series' current amount. An amount not in the list, e.g. 0 for a new series,
        // opens on the first option.
        int current = settingModel.getSeriesBeanList().get(index).getAmount();
        if (amounts.contains(current)) {
            picker.setSelectOptions(amounts.indexOf(current));
        } else {
            picker.setSelectOptions(0);
        }
        picker.show();
    }

    private void changeOptimizerType(final int newType, final String label) {
        String msg;
        if (outputCount < newType) {
            msg = getString(R.string.I18N_COMMON_OPTIMIZER_CHANGE_TYPE_TIP);
        } else {
            msg = getString(R.string.I18N_COMMON_OPTIMIZER_CHANGE_TYPE_TIP);
        }
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT), msg,
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositive, int id) {
                        if (isPositive) {
                            outputCount = newType;
                            settingModel.setOptimizerType(newType);
                            optimizerTypeView.setText(label);
                            // Shrinks every series to the new limit. Switching to dual passes 40 /
                            // 2 = 20, and the whole list is rebound because any row may change.
                            int maxPerSeries = 40 / outputCount;
                            settingModel.reduceSize(maxPerSeries);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            updateButtonStates();
                            settingModel.saveToCache(PlcSettingActivity.this);
                        }
                    }
                }).show();
    }

    private void upload() {
        // Copies the shown SN and the trimmed name into the model before formatting, so the bytes
        // sent match the screen.
        settingModel.setConfluenceBoxSn(snView.getText().toString().trim());
        settingModel.setConfluenceBoxName(cbNameEdit.getText().toString().trim());
        String data = PlcUtils.formatSettingModel(settingModel);
        processStage = stageZero;
        fileBytes = data.getBytes();

        // When already connected, the upload command goes out at once. Otherwise only a connection
        // to the saved device address is started here.
        if (BaseApp.getInstance().getBluetooth().isConnected()) {
            sendUploadCommand();
        } else {
            connectByAddress(BaseApp.getInstance().getDeviceAddress());
        }
    }

    private void sendUploadCommand() {
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_DATA_UPLOADING), false);
        modbusClient = new AES128ModbusClient(this);
        byte[] payload = PlcCommands.sendCommandOne();
        BuglyLog.e(tag, "上传蓝牙数据命令报文 =" + ByteUtils.bytesToSpacedHex(payload));
        modbusClient.sendCommand(payload, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                // Only an 8-byte reply counts as accepted. Any other length goes through
                // onFailure, so it uses the same retry budget as a transport error.
                if (response.length == 8) {
                    BuglyLog.e(tag, "上传蓝牙数据命令返回 = " + ByteUtils.bytesToSpacedHex(response));
                    retryCount = 0;
                    // After a 200 ms pause, message 0 starts the YModem transfer. The retry path
                    // sends message 1, which re-sends this command.
                    handler.sendEmptyMessageDelayed(0, 200);
                } else {
                    onFailure(-500);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < 2) {
                    retryCount++;
                    handler.sendEmptyMessageDelayed(1, 200);
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void sendFirmwareFile() {
        YModemSender sender = new YModemSender(getApplication(), fileBytes, "sn.txt",
                new MyYModemSenderListener() {
                    @Override
                    public void onProgress(int currentSize, int totalSize) {
                        // Uses double arithmetic so the product cannot overflow int and is not
                        // truncated early. 512 of 2048 bytes gives 25, shown as "25%...".
                        int progress = (int) ((currentSize * 100.0) / totalSize);
                        String progressStr = progress + "%...";
                        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_DATA_IS_UPLOADING) + progressStr, false);
                    }

                    @Override
                    public void onSuccess() {
                        showProgressDialog("", false);
                        // Waits 2.2 s after the transfer before asking the device for the result.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                checkUploadResult();
                            }
                        }, 2200);
                    }

                    @Override
                    public void onFailed(String error) {
                        dismissProgressDialog();
                    }
                });
        sender.ready();
    }

    public void checkUploadResult() {
        modbusClient = new AES128ModbusClient(this);
        byte[] payload = PlcCommands.readStatusTwo();
        BuglyLog.e(tag, "检查上传结果 报文 = " + ByteUtils.bytesToSpacedHex(payload));
        modbusClient.sendCommand(payload, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                // A 2-byte reply is read as a result code, and its message is always shown as a
                // toast. Only code 4 goes on: it posts "reload" on the default EventBus, saves the
                // sent bytes as name_sequence.csv and starts the communication check. Any other
                // code stops the chain.
                if (response.length == 2) {
                    retryCount = 0;
                    int code = ByteUtils.bytesToInt(response);
                    String msg = PlcUtils.getResultMessage(code);
                    BuglyLog.e(tag, "检查上传结果 = " + code);
                    BuglyLog.e(tag, "检查上传结果 = " + msg);
                    showToast(msg);
                    if (code == 4) {
                        org.greenrobot.eventbus.EventBus.getDefault().post("reload");
                        String fileName = settingModel.getConfluenceBoxName() + "_" + PlcCommands.getSequence() + ".csv";
                        PlcUtils.saveFileWithPermission(PlcSettingActivity.this, fileBytes, fileName);
                        sendConnectionCheck();
                    } else {
                        dismissProgressDialog();
                    }
                } else {
                    onFailure(-500);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < 2) {
                    retryCount++;
                    checkUploadResult();
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void sendConnectionCheck() {
        showProgressDialog(getString(R.string.I18N_COMMON_CONN_CHECK), false);
        modbusClient = new AES128ModbusClient(this);
        byte[] payload = PlcCommands.sendCommandThree();
        BuglyLog.e(tag, "触发通讯检查 报文 =" + ByteUtils.bytesToSpacedHex(payload));
        modbusClient.sendCommand(payload, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                retryCount = 0;
                // Starts the communication stage, then polls progress one second later.
                processStage = stageZero;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryProgress();
                    }
                }, 1000);
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < 2) {
                    retryCount++;
                    sendConnectionCheck();
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    public void queryProgress() {
        modbusClient = new AES128ModbusClient(this);
        byte[] payload = PlcCommands.readMeasurement();
        BuglyLog.e(tag, "进度 报文 =" + ByteUtils.bytesToSpacedHex(payload));
        modbusClient.sendCommand(payload, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                // The 4-byte reply gives a done/total pair, shown in the stage's text. The pass
                // counts as complete only when total is above 0 and done equals total, e.g. 12 of
                // 12. A 0 of 0 reply keeps polling every 500 ms.
                if (response.length == 4) {
                    retryCount = 0;
                    BuglyLog.e(tag, "进度 = " + ByteUtils.bytesToSpacedHex(response));
                    int[] progress = PlcUtils.parseAddressPair(response);
                    String progressStr;
                    if (processStage == stageZero) {
                        progressStr = ResourceStrings.getFormattedById(R.string.I18N_COMMON_DEVICE_ON_COMMUNICATION_PROCESS, progress[0], progress[1]);
                    } else {
                        progressStr = ResourceStrings.getFormattedById(R.string.I18N_COMMON_DEVICE_ON_BOOT_PROCESS, progress[0], progress[1]);
                    }
                    showProgressDialog(progressStr, false);
                    if (progress[1] > 0 && progress[0] == progress[1]) {
                        // A fresh list is made for each pass, so errors from the communication
                        // stage do not carry into the boot stage.
                        errorPositions = new ArrayList<>();
                        queryErrorPositions();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                queryProgress();
                            }
                        }, 500);
                    }
                } else {
                    onFailure(-500);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < 2) {
                    retryCount++;
                    queryProgress();
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    public void queryErrorPositions() {
        if (processStage == stageZero) {
            showProgressDialog(getString(R.string.I18N_COMMON_GET_COMMUNICATION_RESULT), false);
        } else {
            showProgressDialog(getString(R.string.I18N_COMMON_GET_BOOT_RESULT), false);
        }
        byte[] payload = PlcCommands.readStatusThree();
        BuglyLog.e(tag, "异常优化器位置 报文 =" + ByteUtils.bytesToSpacedHex(payload));
        modbusClient = new AES128ModbusClient(this);
        modbusClient.sendCommand(payload, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                // Each call reads one entry. The method calls itself after every non-terminator
                // entry until the terminator arrives, and a wrong length counts as a failure.
                if (response.length != 2) {
                    onFailure(-500);
                    return;
                }
                retryCount = 0;
                BuglyLog.e(tag, "异常优化器位置 =" + ByteUtils.bytesToSpacedHex(response));
                // 65535 marks the end of the error position list
                if (ByteUtils.bytesToInt(response) != 65535) {
                    int[] pos = PlcUtils.parseThreeFields(response);
                    errorPositions.add(pos);
                    queryErrorPositions();
                } else {
                    // A clean communication pass moves on to booting the optimizers. A clean boot
                    // pass finishes the activity. Any recorded errors stop the chain and mark the
                    // list.
                    if (errorPositions.isEmpty()) {
                        if (processStage == stageZero) {
                            startOptimizerBoot();
                        } else {
                            finish();
                        }
                    } else {
                        dismissProgressDialog();
                        markErrorItems();
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < 2) {
                    retryCount++;
                    queryErrorPositions();
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void startOptimizerBoot() {
        modbusClient = new AES128ModbusClient(this);
        byte[] payload = PlcCommands.sendCommandFour();
        BuglyLog.e(tag, "启动优化器 报文 =" + ByteUtils.bytesToSpacedHex(payload));
        modbusClient.sendCommand(payload, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                retryCount = 0;
                // Switches to the boot stage so the next progress and error reads use boot texts
                // and end the activity when clean.
                processStage = stageOne;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        queryProgress();
                    }
                }, 1000);
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < 2) {
                    retryCount++;
                    startOptimizerBoot();
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    private void markErrorItems() {
        List<SeriesBean> beans = settingModel.getSeriesBeanList();
        for (int[] pos : errorPositions) {
            // Positions are 1-based. A pair starting 2, 3 marks the series at index 1 and its
            // optimizer at index 2 as not OK.
            beans.get(pos[0] - 1).setStateOk(false);
            beans.get(pos[0] - 1).getOptimizerBeans().get(pos[1] - 1).setStateOk(false);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        showErrorDialog();
    }

    private void showErrorDialog() {
        String msg = getString(R.string.I18N_COMMON_COMMUNICATION_ERR);
        if (processStage == stageOne) {
            msg = getString(R.string.I18N_COMMON_OPTIMIZER_ERR);
        }
        // The dialog has no cancel button and no click listener. It only reports which stage
        // failed; the marked rows show where.
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT), msg, null).withoutCancel().show();
    }
}
