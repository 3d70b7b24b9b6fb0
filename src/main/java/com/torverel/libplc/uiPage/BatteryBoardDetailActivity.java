/*
 * Drives a Bluetooth Modbus dialogue with a device and shows the panels of one string, with their
 * readings, in a six-column grid. tryConnect picks the starting step from state: read the slave
 * address, read the status word, send the download command, receive a Y-modem file, parse it into
 * a SettingModel, then write the string index and page through the cell records until
 * applyCellData fills the list and arms a three-minute refresh. Each step makes a fresh
 * AES128ModbusClient and chains the next from its success callback. All steps share retryCount,
 * and groupIndex, selectedIndex and paramType carry across refreshes. The settings screen gets the
 * parsed model before it opens, and a "reload" event sends the next resume back to the status
 * read.
 */
package com.torverel.libplc.uiPage;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.YmodemByteClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libplc.R;
import com.torverel.libplc.adapter.BatteryListAdapter;
import com.torverel.libplc.model.BatteryBean;
import com.torverel.libplc.model.DailyDataBean;
import com.torverel.libplc.model.OptimizerBean;
import com.torverel.libplc.model.SettingModel;
import com.torverel.libplc.util.PlcCommands;
import com.torverel.libplc.util.PlcUtils;
import com.torverel.libplc.widget.DropdownList;
import com.torverel.libplc.widget.PopupList;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ConstantConditions")
public class BatteryBoardDetailActivity extends PLCBaseActivity implements View.OnClickListener, BatteryListAdapter.OnItemClickListener {

    /**
     * retryCount is shared by every Modbus step and reset to 0 on each success or final failure;
     * with maxRetryCount 2 a step is tried at most three times before giving up.
     */
    private int retryCount = 0, maxRetryCount = 2;
    /**
     * Replaced by a new client at the start of every request, so it only ever refers to the client
     * of the latest command.
     */
    private AES128ModbusClient modbusClient;
    private ArrayList<String> groupTitles;// 组串标题集合
    private ArrayList<BatteryBean> batteryList;// 电池板集合
    /**
     * Backing list handed to the adapter; updateDisplayValues refills it with the same bean
     * objects as batteryList, so adapter positions match batteryList indices.
     */
    private ArrayList<BatteryBean> displayList;// 展示在RecyclerView中
    /**
     * Built alongside batteryList, one entry per panel, so applyCellData can copy readings by the
     * same index.
     */
    private ArrayList<DailyDataBean> dailyDataList;
    private final int maxBatteryCount = 3 * 8;
    /**
     * optimizer count times optimizer type for the current string, e.g. 4 optimizers of type 2
     * give 8.
     */
    private int totalBatteryCount;// 该组串实际的电池数量
    private int groupIndex = 0;// 组串的序号 0 表示第一组， 1 表示第二组
    private int paramType = 0; // 显示数据类型(功率：P, 电压：U, 电流：I, 电量：Q, 温度：T)
    /**
     * Kept across a swipe refresh in the NEED_DETAIL_DATA state, so buildBatteryList can mark the
     * same panel as selected again; -1 means no panel is selected.
     */
    private int selectedIndex = -1;// 选中的电池板（显示其详情）
    private SettingModel settingModel;

    /**
     * Set by the "reload" event and consumed on the next onResume, which then shows the upload
     * prompt instead of connecting at once.
     */
    private boolean uploadCompletePending;
    /**
     * Lets the refresh timer skip its work while the activity is paused.
     */
    private boolean resumed;

    /**
     * Where tryConnect starts: NEED_ADDRESS reads the slave address first, NEED_STATUS skips to
     * the status word, and NEED_DETAIL_DATA only rereads the cell records of the chosen string.
     */
    public enum STATE {NEED_ADDRESS, NEED_STATUS, NEED_DETAIL_DATA}

    private STATE state = STATE.NEED_ADDRESS;

    /**
     * Static description of onClick's execution, built once in the static block and passed with
     * each click to the fast-click filter.
     */
    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        Factory factory = new Factory("BatteryBoardDetailActivity.java", BatteryBoardDetailActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.BatteryBoardDetailActivity", "android.view.View", "view", "", "void"), 875);
    }

    /**
     * 3分钟刷新一次
     */
    private final int refreshIntervalMs = 3 * 60 * 1000;
    /**
     * Runs on the main looper, so its handling touches views directly; applyCellData posts message
     * 0 with refreshIntervalMs, and tryConnect removes any pending message first, so at most one
     * refresh is waiting.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {// 定时刷新组件列表及功率
        @Override
        public void handleMessage(Message msg) {
            // A message that fires while paused is dropped, and nothing reposts it; the next
            // onResume calls tryConnect instead.
            if (!resumed) {
                return;
            }
            if (!isBluetoothReady()) {
                showDisconnectDialog();
                return;
            }
            // A timed refresh drops the panel selection so the detail panel is not re-filled from
            // a rebuilt list.
            selectedIndex = -1;
            tryConnect();
        }
    };
    // ----------------------------- 布局相关 ------------------------------------

    // 返回键
    private ImageView backImage;
    // 标题文字
    private TextView titleText;
    // “设置”文字
    private TextView optionText;

    private RecyclerView recyclerView;
    private LinearLayout selectLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ViewGroup bottomLayout;
    private Button dismissButton;
    private TextView idText, snText, statusText, powerText, voltageText, currentText,
            energyText, tempKeyText, tempValueText;
    private TextView goSetText;
    private View noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // EventBus registration here lets onEvent see the "reload" post from the settings screen;
        // the loading dialog stays until a step ends in success, no data or timeout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libplc_plc_activity_battery_board_detail);
        EventBus.getDefault().register(this);
        initViews();
        showLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before any branch so the refresh timer is allowed to run again after a pause.
        resumed = true;
        if (uploadCompletePending) {
            uploadCompletePending = false;
            // The prompt's positive button calls tryConnect, which then starts at NEED_STATUS
            // because onEvent set that state.
            requestLocationPermission();
            return;
        }
        tryConnect();
    }

    @Override
    protected void onPause() {
        // Cleared before the superclass call so a refresh message arriving during the pause does
        // nothing.
        resumed = false;
        super.onPause();
    }

    /**
     * PlcSettingActivity posts "reload" once the device took an upload: the next resume asks, then
     * reads the box anew from its first string.
     */
    @Subscribe
    public void onEvent(String event) {
        // Only the exact string "reload" matters; other String events are ignored.
        if ("reload".equals(event)) {
            uploadCompletePending = true;
            // NEED_STATUS skips the slave-address read, and groupIndex 0 makes the reread start
            // from the first string.
            state = STATE.NEED_STATUS;
            groupIndex = 0;
        }
    }

    @Override
    public void finish() {
        // SettingModel.destroy drops the shared model that openSettings put in place for the
        // settings screen.
        EventBus.getDefault().unregister(this);
        SettingModel.destroy();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // finish may already have unregistered, so the check keeps onDestroy from unregistering a
        // second time.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * 根据当前状态刷新数据
     */
    private void tryConnect() {
        // Clears the pending three-minute refresh so a manual or picker-driven refresh does not
        // leave a second timer running.
        refreshHandler.removeCallbacksAndMessages(null);
        if (!isBluetoothReady()) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        // The spinner stays on until a step ends: applyCellData, showNoData or a final failure
        // turns it off.
        swipeRefresh.setRefreshing(true);
        // 根据状态选择操作
        switch (state) {
            // Known slave address: reset selection and shown parameter, then reread the status
            // word and the settings file.
            case NEED_STATUS:
                selectedIndex = -1;
                paramType = 0;
                queryBoxStatus();
                break;
            // Settings are already parsed, so only the panel list and cell records of groupIndex
            // are rebuilt; selectedIndex is left as it is here.
            case NEED_DETAIL_DATA:
                buildBatteryList(groupIndex);
                break;
            // NEED_ADDRESS, the initial state, starts the whole chain from the slave-address read.
            default:
                selectedIndex = -1;
                paramType = 0;
                readSlaveAddress();// 读取从机地址
                break;
        }
    }

    /**
     * 提示上传完成，确认后重新读取数据
     */
    private void requestLocationPermission() {
        // No cancel option, so the user must answer; only the positive button starts a reread.
        new PromptDialog(
                context,
                ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                ResourceStrings.getStringById(R.string.I18N_COMMON_UPLOAD_COMPLETE_TIP),
                new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositiveBtn, int which) {
                        if (isPositiveBtn) {
                            tryConnect();
                        }
                    }
                }).withoutCancel().show();
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        backImage = (ImageView) findViewById(R.id.iv_back);
        titleText = (TextView) findViewById(R.id.tv_title);
        optionText = (TextView) findViewById(R.id.tv_option);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        selectLayout = (LinearLayout) findViewById(R.id.ll_select);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.SwipeRefresh);
        bottomLayout = (ViewGroup) findViewById(R.id.detail_bottom);
        dismissButton = (Button) findViewById(R.id.btn_dismiss);
        idText = (TextView) findViewById(R.id.tv_id);
        snText = (TextView) findViewById(R.id.tv_sn);
        statusText = (TextView) findViewById(R.id.tv_status);
        powerText = (TextView) findViewById(R.id.tv_p_val);
        voltageText = (TextView) findViewById(R.id.tv_u_val);
        currentText = (TextView) findViewById(R.id.tv_i_val);
        energyText = (TextView) findViewById(R.id.tv_q_val);
        tempKeyText = (TextView) findViewById(R.id.tv_t_key);
        tempValueText = (TextView) findViewById(R.id.tv_t_val);

        // All five views share this activity as listener; handleClick sorts them by id, and a
        // click on bottomLayout has no matching branch.
        bottomLayout.setOnClickListener(this);
        dismissButton.setOnClickListener(this);
        backImage.setOnClickListener(this);
        titleText.setOnClickListener(this);
        optionText.setOnClickListener(this);

        titleText.setText(R.string.I18N_COMMON_DETAIL_DATA);
        optionText.setText(R.string.I18N_COMMON_SET);
        optionText.setVisibility(View.VISIBLE);

        // Six columns per row, e.g. 8 panels fill one full row and two cells of the next.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 6));
        batteryList = new ArrayList<>();
        displayList = new ArrayList<>();
        groupTitles = new ArrayList<>();
        // The adapter holds displayList itself, so later changes need only a notify call.
        BatteryListAdapter listAdapter = new BatteryListAdapter(getApplication());
        listAdapter.setBeans(displayList);
        listAdapter.setOnItemClickListener(this);
        recyclerView.setAdapter(listAdapter);
        initParamPopup(2);
        swipeRefresh.setColorSchemeResources(R.color.swipe_color);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull while disconnected stops the spinner at once and shows the disconnect
                // dialog instead of sending commands.
                if (!isBluetoothReady()) {
                    swipeRefresh.setRefreshing(false);
                    showDisconnectDialog();
                    return;
                }
                tryConnect();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes batteryList directly because displayList holds the same beans in the
        // same order.
        BatteryBean batteryBean = batteryList.get(position);
        // Tapping the selected panel again deselects it and hides the detail panel.
        if (batteryBean.isSelected()) {
            batteryBean.setSelected(false);
            recyclerView.getAdapter().notifyItemChanged(position);
            selectedIndex = -1;
            bottomLayout.setVisibility(View.GONE);
            return;
        } else {
            batteryBean.setSelected(true);
        }
        // Only one panel is selected at a time, so the old one is cleared and redrawn.
        if (selectedIndex >= 0 && selectedIndex != position) {// 取消之前的选择
            batteryList.get(selectedIndex).setSelected(false);
            recyclerView.getAdapter().notifyItemChanged(selectedIndex);
        }
        recyclerView.getAdapter().notifyItemChanged(position);
        // Stored before showSelectedBattery, which reads the panel at this index.
        selectedIndex = position;
        showSelectedBattery();
    }

    /**
     * Fills the bottom panel from batteryList at selectedIndex, so selectedIndex must be a valid
     * index when this runs.
     */
    private void showSelectedBattery() {
        bottomLayout.setVisibility(View.VISIBLE);
        // 展示选中组件的信息
        idText.setText(batteryList.get(selectedIndex).getName());
        snText.setText(batteryList.get(selectedIndex).getOptimizer_sn());
        powerText.setText(batteryList.get(selectedIndex).getPowerAndUnit());
        voltageText.setText(batteryList.get(selectedIndex).getVoltageAndUnit());
        currentText.setText(batteryList.get(selectedIndex).getElectricityAndUnit());
        energyText.setText(batteryList.get(selectedIndex).getEnergyAndUnit());
        tempValueText.setText(batteryList.get(selectedIndex).getTemperatureAndUnit());
        // 类型源多于1个时不显示温度
        if (settingModel.getOptimizerType() > 1) {
            tempKeyText.setVisibility(View.GONE);
            tempValueText.setVisibility(View.GONE);
        }
        statusText.setVisibility(View.VISIBLE);
        statusText.setTextColor(Color.BLACK);
        // OK hides the status line; the other listed states get their own text and colour, and any
        // other status keeps the previous text in black.
        switch (batteryList.get(selectedIndex).getFault_status()) {
            case OK:
                statusText.setVisibility(View.GONE);
                break;
            case SPARE:
                statusText.setText(R.string.I18N_COMMON_SPARE);
                break;
            case NOT_ACTIVE:
                statusText.setText(R.string.I18N_COMMON_INSIGHT_338);
                statusText.setTextColor(getResources().getColor(R.color.alarm_color));
                break;
            case FAST_OFF:
                statusText.setText(R.string.I18N_COMMON_FAST_OFF);
                statusText.setTextColor(getResources().getColor(R.color.alarm_color));
                break;
            case INCORRECT_CONNECTIONS:
                statusText.setText(R.string.I18N_COMMON_INCORRECT_CONNECTIONS);
                statusText.setTextColor(getResources().getColor(R.color.error_color));
                break;
            case OFFLINE:
                statusText.setText(R.string.I18N_COMMON_OFFLINE);
                statusText.setTextColor(getResources().getColor(R.color.offline_color));
                break;
            default:
                break;
        }
    }

    /**
     * selectedIndex may already be -1. It is reached only from the dismiss button inside the detail
     * panel.
     */
    private void clearSelection() {
        // Deselects the bean and redraws that cell before the index is cleared.
        if (selectedIndex >= 0) {
            batteryList.get(selectedIndex).setSelected(false);
            recyclerView.getAdapter().notifyItemChanged(selectedIndex);
        }
        selectedIndex = -1;
        bottomLayout.setVisibility(View.GONE);
    }

    private void showLoading() {
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_LOAD_WAIT) + "...");
    }

    /**
     * 读取从机地址
     */
    private void readSlaveAddress() {
        // First step of the chain; the reply must be exactly 2 bytes, read as the slave address.
        modbusClient = new AES128ModbusClient(BatteryBoardDetailActivity.this);
        byte[] bytes = PlcCommands.readState();
        BuglyLog.e(tag, "readSlaveAddress报文 = " + ByteUtils.bytesToSpacedHex(bytes));
        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer.length == 2) {
                    retryCount = 0;
                    int slaveAddress = ByteUtils.bytesToInt(buffer);
                    BuglyLog.e(tag, "从机地址 =" + ByteUtils.bytesToSpacedHex(buffer));
                    // Commands built later by PlcCommands depend on this value, so it is set
                    // before the state moves on.
                    PlcCommands.setSequence(slaveAddress);
                    state = STATE.NEED_STATUS;
                    queryBoxStatus();
                } else {
                    // A reply of the wrong length counts as a failure and uses the same retry
                    // count.
                    onFailure(-500);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                // Example: with maxRetryCount 2, the first and second failures resend the command,
                // and the third shows the timeout toast and stops.
                if (retryCount < maxRetryCount) {
                    retryCount++;
                    readSlaveAddress();
                } else {
                    retryCount = 0;
                    dismissProgressDialog();
                    swipeRefresh.setRefreshing(false);
                    showTimeout();
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 查询汇流箱状态
     */
    private void queryBoxStatus() {
        // Reads the status word; a 2-byte reply is turned into an int that is logged, toasted and
        // passed to handleStatus.
        modbusClient = new AES128ModbusClient(BatteryBoardDetailActivity.this);
        byte[] bytes = PlcCommands.readStatusWord();
        BuglyLog.e(tag, "汇流箱状态 报文 = " + ByteUtils.bytesToSpacedHex(bytes));
        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                if (buffer.length == 2) {
                    retryCount = 0;
                    BuglyLog.e(tag, "汇流箱状态 = " + PlcUtils.getDeviceStatusText(ByteUtils.bytesToInt(buffer)));
                    showLongToast(PlcUtils.getDeviceStatusText(ByteUtils.bytesToInt(buffer)));
                    handleStatus(ByteUtils.bytesToInt(buffer));
                } else {
                    onFailure(-500);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < maxRetryCount) {
                    retryCount++;
                    queryBoxStatus();
                } else {
                    // After the last retry only the dialog and spinner are stopped; no timeout
                    // toast is shown at this step.
                    retryCount = 0;
                    dismissProgressDialog();
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 处理汇流箱状态
     */
    private void handleStatus(int status) {
        // Only status 1 ends the chain with the no-data view; 0 and every other value go on to the
        // download command.
        switch (status) {
            case 0:
                sendDownloadCommand();
                break;
            case 1:
                showNoData();
                break;
            default:
                sendDownloadCommand();
                break;

        }
    }

    /**
     * 发送下载指令
     */
    private void sendDownloadCommand() {
        // The device acknowledges the download command with exactly 8 bytes, after which the file
        // transfer starts.
        modbusClient = new AES128ModbusClient(BatteryBoardDetailActivity.this);
        byte[] bytes = PlcCommands.sendCommandTwo();
        BuglyLog.e(tag, "downLoad 报文 =" + ByteUtils.bytesToSpacedHex(bytes));
        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // 收到
                if (buffer.length == 8) {
                    retryCount = 0;
                    BuglyLog.e(tag, "接收到下载命令 =" + ByteUtils.bytesToSpacedHex(buffer));
                    downloadYmodemData();
                } else {
                    onFailure(-500);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < maxRetryCount) {
                    retryCount++;
                    sendDownloadCommand();
                } else {
                    retryCount = 0;
                    showTimeout();
                    dismissProgressDialog();
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 下载Y-modem数据
     */
    private void downloadYmodemData() {
        // Receives the settings file over Y-modem; an empty file counts as no data, and a
        // non-empty one is decoded as UTF-8 text.
        YmodemByteClient yModemClient = new YmodemByteClient(this);
        yModemClient.download(new YmodemByteClient.OnCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // 文件接收完数据的处理.
                if (bytes.length > 0) {
                    showLongToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS);
                    String fileText = new String(bytes, Charset.forName("UTF-8"));
                    // Kept because parseSeriesData sets settingModel to null when the text cannot
                    // be parsed.
                    SettingModel previousModel = settingModel;
                    parseSeriesData(fileText);
                    // On a parse failure showNoData has already run; the old model is restored so
                    // other code that reads settingModel still has one.
                    if (settingModel == null) {
                        settingModel = previousModel;
                        return;
                    }
                    // Later refreshes then skip the address, status and download steps and go
                    // straight to the cell records.
                    state = STATE.NEED_DETAIL_DATA;
                    buildBatteryList(0);
                } else {
                    // An empty file is told apart from a failed transfer, which uses onFailure and
                    // shows the read-failure toast.
                    showLongToast(R.string.I18N_COMMON_NO_DATA);
                    showNoData();
                }
            }

            @Override
            public void onFailure() {
                showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE);
                dismissProgressDialog();
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onLoading(long loadedBytes, long totalBytes) {
                // Percent format with no fraction digits, e.g. 512 of 2048 bytes gives 0.25, shown
                // as 25% in the progress dialog.
                NumberFormat percentFormat = NumberFormat.getPercentInstance();
                percentFormat.setMinimumFractionDigits(0);
                double rate = (double) loadedBytes / totalBytes;
                // A full ratio is not shown, and a totalBytes of 0 gives NaN or infinity, which
                // fails this test too.
                if (rate < 1) {
                    showProgressDialog(getString(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + percentFormat.format(rate) + "...");
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 设置组串参数
     */
    private void parseSeriesData(String jsonString) {
        // Builds one picker title per string in the parsed model, numbered from 1; any exception
        // while parsing or building titles leaves settingModel null and shows the no-data view.
        try {
            settingModel = PlcUtils.parseSettingModel(jsonString);
            groupTitles.clear();
            for (int j = 0; j < settingModel.getSeriesBeanList().size(); j++) {
                groupTitles.add(ResourceStrings.getFormattedById(R.string.I18N_COMMON_GROUP_BUNCH_TITLE_AND, j + 1));
            }
        } catch (Exception e) {
            // 设置参数的数据解析失败
            settingModel = null;
            showNoData();
        }
    }

    /**
     * 根据设置的参数初始化已选择的组件详情列表
     */
    private void buildBatteryList(int groupIndex) {
        // The list is always built from the field groupIndex, while the argument is passed on to
        // readGroupNumber.
        List<OptimizerBean> optimizerBeanList = settingModel.getSeriesBeanList().get(this.groupIndex).getOptimizerBeans();
        // 组件数量 = optimizerNum * optimizerType
        int optimizerType = settingModel.getOptimizerType();// 这些数据是当前组串
        int optimizerNum = optimizerBeanList.size();
        // Example: 4 optimizers of type 2 give 8 entries, named "1-1" to "1-8" for the first
        // string, with each pair sharing its optimizer's serial number.
        totalBatteryCount = optimizerNum * optimizerType;
        batteryList.clear();
        dailyDataList = new ArrayList<>();
        // tn counts panels across all optimizers from 1, so it runs optimizerType times per
        // optimizer.
        for (int i = 0, tn = 1; i < optimizerBeanList.size(); i++) {// i 组件索引， tn 显示的电池编号
            OptimizerBean optimizerBean = optimizerBeanList.get(i);
            for (int k = 0; k < optimizerType; k++, tn++) {
                BatteryBean battery = new BatteryBean();
                battery.setName((this.groupIndex + 1) + "-" + tn);
                battery.setOptimizer_sn(optimizerBean.getSn());
                // tn - 1 is the panel's position in the list, so a selection kept from the last
                // build is marked again.
                if (selectedIndex == tn - 1) {
                    battery.setSelected(true);
                }
                batteryList.add(battery);
                dailyDataList.add(new DailyDataBean());
            }

        }
        // dailyDataList now has one empty entry per panel, ready for parseDailyData to fill.
        readGroupNumber(groupIndex);
    }

    /**
     * 读取组串序号
     */
    private void readGroupNumber(int groupIndex) {
        modbusClient = new AES128ModbusClient(BatteryBoardDetailActivity.this);
        // Writes the string index to the device so the next record reads return that string's
        // panels; any reply counts as success.
        byte[] bytes = PlcCommands.writeIndex(groupIndex);
        BuglyLog.e(tag, "读取的组串序号 报文 = " + ByteUtils.bytesToSpacedHex(bytes));
        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                retryCount = 0;
                BuglyLog.e(tag, "读取的组串序号 = " + ByteUtils.bytesToSpacedHex(buffer));
                readCellData();
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < maxRetryCount) {
                    retryCount++;
                    // Retries use the field groupIndex rather than the original argument.
                    readGroupNumber(BatteryBoardDetailActivity.this.groupIndex);
                } else {
                    retryCount = 0;
                    showTimeout();
                    dismissProgressDialog();
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 读取每组串电池板数据
     */
    private void readCellData() {
        // Called again after each reply until the reported start position reaches the end of the
        // string, so the list fills page by page.
        modbusClient = new AES128ModbusClient(BatteryBoardDetailActivity.this);
        // Computed from the model on each call, giving the same count as totalBatteryCount.
        final int realBatteryNum = settingModel.getSeriesBeanList().get(groupIndex).getOptimizerBeans().size() * settingModel.getOptimizerType();// 当前组串电池板的真实数量
        byte[] bytes = PlcCommands.readRecords();
        BuglyLog.e(tag, "获取cell 数据报文 = " + ByteUtils.bytesToSpacedHex(bytes));
        modbusClient.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                retryCount = 0;
                BuglyLog.e(tag, "获取cell 数据 = " + ByteUtils.bytesToSpacedHex(buffer));
                // Fills dailyDataList in place from the reply; bytes 2 and 3 of the same reply
                // hold the start position checked next.
                PlcUtils.parseDailyData(buffer, dailyDataList);
                // 起始组件位置
                int startPosition = ByteUtils.twoBytesToInt(buffer[2], buffer[3]);
                BuglyLog.e(tag, "起始组件位置 " + startPosition);
                // A reply is taken to cover positions startPosition to startPosition + 11, e.g.
                // with 20 panels a reply starting at 0 asks again, and one starting at 12 ends the
                // reads since 23 >= 20.
                if (startPosition + 11 >= realBatteryNum) {
                    applyCellData();
                } else {
                    readCellData();
                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (retryCount < maxRetryCount) {
                    retryCount++;
                    readCellData();// 重新请求
                } else {
                    retryCount = 0;
                    showTimeout();
                    dismissProgressDialog();
                    swipeRefresh.setRefreshing(false);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 应用数据
     */
    private void applyCellData() {
        // Hides the no-data view if an earlier read inflated it, since data is now present.
        if (null != noDataView) {
            noDataView.setVisibility(View.INVISIBLE);
        }
        // Rebuilds the parameter popup for the real type, so T is offered only for types 0 and 1.
        initParamPopup(settingModel.getOptimizerType());
        int index = 0;
        // batteryList and dailyDataList were built together, so index walks both in step.
        for (BatteryBean batteryBean : batteryList) {
            batteryBean.setEnergy(dailyDataList.get(index).getEnergy());
            batteryBean.setVoltage(dailyDataList.get(index).getVol());
            batteryBean.setElectricity(dailyDataList.get(index).getCurrent());
            batteryBean.setTemperature(dailyDataList.get(index).getTemperature());
            batteryBean.setFault_status(dailyDataList.get(index).getSTATUS());
            index++;
        }
        updateDisplayValues(paramType);
        titleText.setText(ResourceStrings.getFormattedById(R.string.I18N_COMMON_GROUP_BUNCH_TITLE_AND, groupIndex + 1));
        updateTitleArrow();
        // A kept selection is redrawn only while its panel is open, so the detail values show the
        // fresh readings.
        if (selectedIndex < 0) {
            bottomLayout.setVisibility(View.GONE);
        } else {
            if (bottomLayout.getVisibility() == View.VISIBLE) {
                showSelectedBattery();
            }
        }

        dismissProgressDialog();
        // Ends the loading state, then arms the next timed refresh, which refreshHandler handles
        // while resumed.
        swipeRefresh.setRefreshing(false);
        // 3分钟刷新一次数据
        refreshHandler.sendEmptyMessageDelayed(0, refreshIntervalMs);
    }

    private void updateTitleArrow() {
        // Only with more than one string does the title get the drop-down arrow, matching
        // showGroupPicker, which opens only then.
        if (settingModel.getSeriesBeanList().size() > 1) {
            Drawable icon = getResources().getDrawable(R.mipmap.libplc_icon_spinner_arrow);
            icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
            titleText.setCompoundDrawables(null, null, icon, null);
        } else {
            titleText.setCompoundDrawables(null, null, null, null);
        }
    }

    /**
     * Copies the chosen reading and its unit into each bean's val and unit: 0 power in W, 1
     * voltage in V, 2 current in A, 3 energy in Wh, 4 temperature in °C; any other value leaves
     * them unchanged.
     */
    private void updateDisplayValues(int paramType) {
        for (BatteryBean batteryBoard : batteryList) {
            switch (paramType) {
                case 0:
                    batteryBoard.setVal(batteryBoard.getPower());
                    batteryBoard.setUnit("W");
                    break;
                case 1:
                    batteryBoard.setVal(batteryBoard.getVoltage());
                    batteryBoard.setUnit("V");
                    break;
                case 2:
                    batteryBoard.setVal(batteryBoard.getElectricity());
                    batteryBoard.setUnit("A");
                    break;
                case 3:
                    batteryBoard.setVal(batteryBoard.getEnergy());
                    batteryBoard.setUnit("Wh");
                    break;
                case 4:
                    batteryBoard.setVal(batteryBoard.getTemperature());
                    batteryBoard.setUnit("°C");
                    break;
            }
        }
        // Refilled with the same beans so the adapter, which holds displayList, sees the new
        // values after the full redraw.
        displayList.clear();
        displayList.addAll(batteryList);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private void showNoData() {
        dismissProgressDialog();
        swipeRefresh.setRefreshing(false);
        // When the grid already shows panels, only a toast is shown and the old data stays on
        // screen.
        if (recyclerView.getAdapter().getItemCount() > 0) {
            ToastUtils.showToast(R.string.I18N_COMMON_GET_BLE_TIMEOUT);
        } else {
            titleText.setCompoundDrawables(null, null, null, null);
            // The stub can inflate only once, so later calls just make the inflated view visible
            // again.
            if (null == noDataView) {
                noDataView = ((ViewStub) findViewById(R.id.vs_no_data)).inflate();
                goSetText = (TextView) findViewById(R.id.stub_go_set);
                goSetText.setOnClickListener(new GoSetClickListener(this));
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Leaves the swipe spinner alone; each caller stops it as needed.
     */
    private void showTimeout() {
        dismissProgressDialog();
        ToastUtils.showToast(R.string.I18N_COMMON_GET_BLE_TIMEOUT);
    }

    /**
     * Shares the current model through SettingModel's static instance before opening the settings
     * screen; finish clears it with SettingModel.destroy.
     */
    final void openSettings() {
        SettingModel.setInstance(settingModel);
        PlcSettingActivity.launch(this);
    }

    /**
     * 选择组串
     */
    private void showGroupPicker() {
        // Needs a live connection because picking a string starts a new read at once.
        if (!isBluetoothReady()) {
            showDisconnectDialog();
            return;
        }
        // With one string or none there is nothing to switch to, so the title click does nothing.
        if (groupTitles.size() <= 1) {
            return;
        }
        DropdownList dropdownList = new DropdownList()
                .init(this, titleText)
                .setItems(groupTitles)
                .build();
        dropdownList.setOnSelectListener(new DropdownList.OnSelectListener() {
            @Override
            public void onSelect(int position) {
                // Picking the current string again sends no command; a new string clears the
                // selection and rereads in the current state.
                if (groupIndex == position) {
                    return;
                }
                groupIndex = position;
                selectedIndex = -1;
                tryConnect();
            }
        });
        dropdownList.showDropDown();
    }

    /**
     * 根据优化器类型决定可选择的显示参数
     * 目前以 0=P, 1=U, 2=I, 3=Q(energy), 4=TEMP
     */
    protected void initParamPopup(int optimizer_type) {
        ArrayList<String> paramList = new ArrayList<>();
        paramList.add("P");
        paramList.add("U");
        paramList.add("I");
        paramList.add("Q");
        if (optimizer_type < 2) {
            paramList.add("T");
        }
        if (paramList.size() < 2) {
            selectLayout.setVisibility(View.GONE);
        }
        // The popup starts on the current paramType, and picking an item only redraws values
        // already read, with no Bluetooth traffic.
        new PopupList()
                .init(this, selectLayout)
                .setItems(paramList)
                .setDirection(PopupList.DIRECTION.TOP)
                .setBackground(getResources().getDrawable(R.drawable.libplc_shape_top_corner))
                .setSelection(paramType)
                .setItemSelectListener(new PopupList.OnItemSelectListener() {
                    @Override
                    public void onItemSelect(int index) {
                        paramType = index;
                        updateDisplayValues(paramType);
                    }
                });
    }


    @Override
    public void onClick(View view) {
        // Each click goes through the fast-click filter, which runs the handler by way of
        // onClickAdvice with the view and its join point.
        FastClickFilterAspect.getInstance().filterRunSystemClick(new BatteryBoardDetailClickClosure(new Object[]{this, view, Factory.makeJP(onClickJoinPoint, this, this, view)}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Called with the activity and the clicked view; the join point is not used here.
     */
    static final void onClickAdvice(BatteryBoardDetailActivity activity, View view, JoinPoint joinPoint) {
        activity.handleClick(view);
    }

    private void handleClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_back) {
            onBackPressed();
        } else if (id == R.id.tv_title) {
            showGroupPicker();
        } else if (id == R.id.tv_option) {//设置
            openSettings();
        } else if (id == R.id.btn_dismiss) {
            clearSelection();
        }
    }

    private boolean isBluetoothReady() {
        BluetoothManager bluetoothManager = (BluetoothManager) BaseApp.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        assert bluetoothManager != null;
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // Ready means the phone has a Bluetooth adapter, it is on, and the app's Bluetooth link
        // reports a connection.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled() && BaseApp.getInstance().getBluetooth().isConnected();
    }

}
