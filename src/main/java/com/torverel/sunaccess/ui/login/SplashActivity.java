/*
 * Takes the user from a Bluetooth scan to a device screen. searchDevices checks Bluetooth, the
 * location permission and location, and scanDevices fills the devices list; tapping a row stops
 * the scan and runs connectDevice. The GATT callback goes from connection to service discovery to
 * an MTU request. Only the MTU answer leads to handleConnectSuccess, while used-up retries, a
 * failed discovery or the 10 s timer lead to handleConnectFailure. Success starts a chain of
 * Modbus reads, each begun from the previous one's onFinish, ending in showLogin. login and
 * onLoginSuccess then open the screen of the family the Bluetooth name gives.
 */
package com.torverel.sunaccess.ui.login;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.scan.PeriodScanCallback;
import com.tencent.bugly.crashreport.BuglyLog;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.MyBluetoothDevice;
import com.torverel.libbase.bean.config.PrivilegeType;
import com.torverel.libbase.bean.config.Register;
import com.torverel.libbase.utils.AESUtils;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.LocationUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.ModelNameUtils;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libplc.uiPage.BatteryBoardDetailActivity;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.bluetooth.BluetoothListAdapter;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动页: switches Bluetooth on, scans for the supported devices, connects to the one chosen, reads
 * its comm key, SN, model and status, logs in, then opens the device's main screen (after its
 * initialization where the status asks for it). A main screen that ends with RESULT_OK brings the
 * scan back; RESULT_CANCELED exits.
 */
@Route(path = "/BleApp/SplashActivity")
public class SplashActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes matched in onActivityResult: 101 searches again, 102 follows initialization
     * and 103 follows a device screen.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH = 101;
    private static final int REQUEST_INITIALIZATION = 102;
    private static final int REQUEST_MAIN = 103;
    /**
     * Scan length in milliseconds, handed to PeriodScanCallback; the rescan button stays disabled
     * until that callback's onScanTimeout or stopScan.
     */
    private static final int SCAN_PERIOD = 10000;
    /**
     * Status value from readStatus that sends a PV or ES device to its initialization screen
     * before its main one.
     */
    private static final int STATUS_UNINITIALIZED = 0x1111;

    /** The device families that ModbusUtils.isSupportedDevice accepts, by the start of their name. */
    private static final String NAME_PV = "SG";
    private static final String NAME_ES = "EXAMPLEPOWER";

    /**
     * JoinPoint template for onClick, made once in the static block; each click wraps it with the
     * activity and the view.
     */
    private static JoinPoint.StaticPart clickJoinPoint = null;

    private NavigationBar navigationBar;
    private ImageView bluetoothToggle;
    private TextView nearbyText;
    private RecyclerView deviceList;
    private Button rescanButton;
    private LinearLayout loginLayout;
    private TextView deviceText;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private Button loginButton;

    private BaseApp app;
    private LiteBluetooth liteBluetooth;
    private BluetoothListAdapter deviceAdapter;
    /**
     * Rows of the device list; every change to it here is followed by notifyDataSetChanged on
     * deviceAdapter.
     */
    private final ArrayList<MyBluetoothDevice> devices = new ArrayList<>();
    /**
     * Kept so that stopScan can stop the running scan; it is null until the first scan, and then
     * stopScan does nothing.
     */
    private PeriodScanCallback scanCallback;
    /**
     * Created on each connectDevice; it fires handleConnectFailure after 10 s unless a success or
     * failure cancels it first.
     */
    private Timer connectTimer;
    /**
     * Connection attempts retried after the first one; reset on each new connect and again once
     * services are found.
     */
    private int retryTimes = 0;
    /**
     * Last status read by readStatus; it stays -1 until a read succeeds.
     */
    private int deviceStatus = -1;

    static {
        Factory factory = new Factory("SplashActivity.java", SplashActivity.class);
        clickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.sunaccess.ui.login.SplashActivity", "android.view.View", "v", "", "void"), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_splash);
        // 升级后重新登录时关闭其他界面
        BaseApp.finishOtherActivities(this);
        app = BaseApp.getInstance();
        liteBluetooth = app.getBluetooth();
        // Views and the adapter must exist before setListeners attaches to them, and the search
        // comes last because it updates the toggle and the list.
        bindViews();
        setListeners();
        searchDevices();
    }

    private void bindViews() {
        navigationBar = findViewById(R.id.navigation_title);
        bluetoothToggle = findViewById(R.id.iv_bluetooth);
        nearbyText = findViewById(R.id.tv_nearby);
        deviceList = findViewById(R.id.rv_devices);
        rescanButton = findViewById(R.id.btn_rescan);
        loginLayout = findViewById(R.id.ll_login);
        deviceText = findViewById(R.id.tv_device);
        userNameEdit = findViewById(R.id.et_user_name);
        passwordEdit = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.btn_login);

        navigationBar.setType(NavigationBar.Position.LEFT, NavigationBar.Type.HIDE);
        navigationBar.setText(NavigationBar.Position.CENTER, getString(R.string.I18N_COMMON_BLUETOOTH_SEARCH));
        deviceAdapter = new BluetoothListAdapter(this);
        deviceAdapter.setTitleView(nearbyText);
        deviceAdapter.setDevices(devices);
        deviceList.setLayoutManager(new LinearLayoutManager(this));
        deviceList.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(R.drawable.libblebase_shape_divider_line), false, true));
        deviceList.setAdapter(deviceAdapter);
    }

    private void setListeners() {
        bluetoothToggle.setOnClickListener(new BluetoothToggleClickListener(this));
        rescanButton.setOnClickListener(new RescanClickListener(this));
        loginButton.setOnClickListener(this);
        deviceAdapter.setOnItemClickListener(new BluetoothListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, MyBluetoothDevice device) {
                // The scan ends first, so no more results arrive in the list while the connection
                // is made.
                stopScan();
                connectDevice(device.getDevice());
            }
        });
    }

    private boolean isBluetoothEnabled() {
        // False on a phone without a Bluetooth adapter as well as when Bluetooth is off.
        return liteBluetooth.getBluetoothAdapter() != null && liteBluetooth.getBluetoothAdapter().isEnabled();
    }

    void enableBluetooth() {
        // The answer comes back through onActivityResult under REQUEST_ENABLE_BLUETOOTH, which
        // searches again.
        liteBluetooth.enableBluetoothIfDisabled(this, REQUEST_ENABLE_BLUETOOTH);
    }

    /**
     * Bluetooth on and the location permission given (and, from Android M, location switched on)
     * come before the scan.
     */
    void searchDevices() {
        // The toggle shows the adapter state even when the search stops right after.
        bluetoothToggle.setSelected(isBluetoothEnabled());
        if (!isBluetoothEnabled()) {
            showLongToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
            return;
        }
        ContextHolder.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, new ContextHolder.PermissionCallback() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                // From Android M a BLE scan also needs the location service on; without it the
                // user is sent to settings or shown a toast, and this path does not start the
                // scan.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !LocationUtils.isLocationEnabled(context)) {
                    new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                            ResourceStrings.getStringById(R.string.I18N_COMMON_ANDROID_M_NEED), new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean confirmed, int index) {
                            if (confirmed) {
                                LocationUtils.openLocationSettings(SplashActivity.this);
                            } else {
                                showLongToast(R.string.I18N_COMMON_ANDROID_M_NOT);
                            }
                        }
                    }).show();
                } else {
                    scanDevices();
                }
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                showLongToast(R.string.I18N_COMMON_ANDROID_M_NOT);
            }
        });
    }

    private void scanDevices() {
        // Any running scan is stopped first, so only one callback feeds the list at a time.
        stopScan();
        devices.clear();
        // 已连接的设备保留在列表中
        if (liteBluetooth.isConnected() && app.getConnectedDevice() != null) {
            devices.add(app.getConnectedDevice());
        }
        deviceAdapter.notifyDataSetChanged();
        // Disabled until onScanTimeout after SCAN_PERIOD, or until stopScan enables it again.
        rescanButton.setEnabled(false);
        scanCallback = new PeriodScanCallback(SCAN_PERIOD) {
            @Override
            public void onScanTimeout() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        rescanButton.setEnabled(true);
                    }
                });
            }

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                // The list and the adapter are changed on the UI thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyBluetoothDevice found = new MyBluetoothDevice(device, rssi);
                        // Only devices that ModbusUtils accepts are listed, and one already
                        // present is not added again. This holds by MyBluetoothDevice equality,
                        // and it covers the connected device kept at the top.
                        if (ModbusUtils.isSupportedDevice(device) && !devices.contains(found)) {
                            devices.add(found);
                            deviceAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
        liteBluetooth.startLeScan(scanCallback);
    }

    private void stopScan() {
        if (scanCallback != null) {
            liteBluetooth.stopScan(scanCallback);
            // Enables rescan again, which scanDevices disabled.
            rescanButton.setEnabled(true);
        }
    }

    /**
     * Receives the link's events only until handleConnectSuccess or handleConnectFailure removes
     * it from liteBluetooth.
     */
    private final LiteBleGattCallback gattCallback = new LiteBleGattCallback() {
        @Override
        public void onConnectSuccess(BluetoothGatt gatt, int status) {
            gatt.discoverServices();
        }

        @Override
        public void onConnectFailure(BleException exception) {
            // Two retries after the first failure: failures one and two raise retryTimes to 1 and
            // 2 and retry, and failure three goes to handleConnectFailure.
            if (retryTimes < 2) {
                retryTimes++;
                liteBluetooth.retryConnect(false);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleConnectFailure();
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery ends the attempt at once, without the retries that a connect
            // failure gets.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleConnectFailure();
                    }
                });
                return;
            }
            // The link is up, so a later connect failure on it again gets both retries.
            retryTimes = 0;
            // The connected device is recorded before any read, so deviceName and the family
            // checks built on it work from here on.
            app.setConnectedDevice(new MyBluetoothDevice(gatt.getDevice()));
            // 未读到SN前以蓝牙名中的SN显示
            app.setPendingAddress(app.getDeviceName());
            // Priority and MTU are set before any Modbus traffic; success is declared only once
            // the MTU answer arrives in onMtuChanged.
            liteBluetooth.getBluetoothGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            liteBluetooth.getBluetoothGatt().requestMtu(230);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // The granted MTU may differ from the 230 requested; the app keeps the granted value.
            app.setMtu(mtu);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleConnectSuccess();
                }
            });
        }
    };

    private void connectDevice(BluetoothDevice device) {
        showProgressDialog(getString(R.string.I18N_COMMON_SEARCH_BLUETOOTH_CONNECTTING), false);
        loginLayout.setVisibility(View.GONE);
        retryTimes = 0;
        // The previous device's state is cleared and its GATT closed before the new connect, so
        // the new link starts from nothing.
        app.resetConnection();
        liteBluetooth.closeBluetoothGatt();
        liteBluetooth.connect(device, false, gattCallback);
        // The Timer runs on its own thread, so its task posts the failure to the UI thread;
        // handleConnectSuccess or handleConnectFailure cancels it.
        connectTimer = new Timer();
        connectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleConnectFailure();
                    }
                });
            }
        }, 10000);
    }

    private void handleConnectFailure() {
        // This can be reached from used-up retries, a failed discovery or the 10 s timer; each way
        // cancels the timer, detaches this callback, closes the link and tells the user.
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        liteBluetooth.removeGattCallback(gattCallback);
        liteBluetooth.closeBluetoothGatt();
        dismissProgressDialog();
        showCenterToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_CONNECT);
    }

    private void handleConnectSuccess() {
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        liteBluetooth.removeGattCallback(gattCallback);
        // From here the app's own GATT callback gets the link's events in place of this screen's.
        liteBluetooth.addGattCallback(app.getGattCallback());
        deviceAdapter.notifyDataSetChanged();
        readCommKey();
    }

    /**
     * The comm key, read in plain: all FF or all 00 leave the link plain, any other value XOR the
     * public protocol password is the AES key of every later frame.
     */
    private void readCommKey() {
        // The flag is reset before the read so a device without a key never keeps the previous
        // device's true; only a usable key sets it again.
        AppPreferences.getInstance(context).putBoolean("supportCommEncrypt", false);
        // Plain ModbusClient is used because no key exists yet; the reads after this use
        // AES128ModbusClient.
        new ModbusClient(this).send(ModbusUtils.buildOperationReadFrame(this, "整机属性/蓝牙通讯密钥"), new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                String hex = ByteUtils.bytesToHexString(data);
                // A reply of any length other than 16 bytes counts as no key as well.
                if (data.length != 16 || "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF".equals(hex) || "00000000000000000000000000000000".equals(hex)) {
                    return;
                }
                byte[] password = AESUtils.getInstance().getPublicAES128Password().getBytes(StandardCharsets.UTF_8);
                byte[] key = new byte[16];
                // XOR byte by byte over the password's length: for example, data byte 0x12 with
                // password byte 0x41 gives key byte 0x53.
                for (int i = 0; i < password.length; i++) {
                    key[i] = (byte) (data[i] ^ password[i]);
                }
                AppPreferences.getInstance(context).putBoolean("supportCommEncrypt", true);
                // The 16-byte key goes to app.setDeviceModel as a 32-character hex string.
                app.setDeviceModel(ByteUtils.bytesToHexString(key));
            }

            @Override
            public void onFailure(int code) {
                BuglyLog.e(tag, "comm key not read: " + code);
            }

            @Override
            public void onFinish() {
                // The next step starts here, not in onSuccess, so an unusable key value does not
                // stop the chain.
                if (isPlcDevice()) {
                    // a PLC box has no model to read: its screens name it by its Bluetooth name
                    app.setUserId(app.getDeviceName());
                    showLogin();
                } else {
                    readSerialNumber();
                }
            }
        });
    }

    /**
     * Second read: a non-empty SN replaces the Bluetooth-name value that onServicesDiscovered set
     * for the login screen.
     */
    private void readSerialNumber() {
        new AES128ModbusClient(this).sendCommand(ModbusUtils.buildOperationReadFrame(this, "SN序列号"), new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                // The padding is dropped: the bytes of A21 followed by three zero bytes become
                // "A21".
                String sn = new String(data, StandardCharsets.UTF_8).replace("\0", "").trim();
                if (!TextUtils.isEmpty(sn)) {
                    app.setPendingAddress(sn);
                }
            }

            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onFinish() {
                readModel();
            }
        });
    }

    /**
     * Third read: a non-empty model, normalized by ModelNameUtils, goes to app.setUserId; an empty
     * reply leaves the earlier value.
     */
    private void readModel() {
        new AES128ModbusClient(this).sendCommand(ModbusUtils.buildOperationReadFrame(this, "整机属性/机器型号"), new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                String model = new String(data, StandardCharsets.UTF_8).replace("\0", "").trim();
                if (!TextUtils.isEmpty(model)) {
                    app.setUserId(ModelNameUtils.normalizeModel(model));
                }
            }

            @Override
            public void onFailure(int code) {
            }

            @Override
            public void onFinish() {
                readStatus();
            }
        });
    }

    private void readStatus() {
        // The last read is chosen by family, with the storage status for an ES device and the work
        // status otherwise; only this read's failure stops the login.
        String operation = isStorageDevice() ? "储能/设备状态" : "设备工作状态";
        new AES128ModbusClient(this).sendCommand(ModbusUtils.buildOperationReadFrame(this, operation), new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                // onLoginSuccess compares this value with STATUS_UNINITIALIZED.
                deviceStatus = ByteUtils.bytesToInt(data);
                showLogin();
            }

            @Override
            public void onFailure(int code) {
                // 读取设备状态失败，断开连接
                dismissProgressDialog();
                showLongToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_READ);
                // This drops the link so the user must pick the device again from the list.
                disconnect();
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Every successful connection path ends here: the progress goes away, the SN (or the
     * Bluetooth-name value) shows, and the login fields appear.
     */
    private void showLogin() {
        dismissProgressDialog();
        deviceText.setText(app.getPendingAddress());
        loginLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, v);
        Object[] state = {this, v, joinPoint};
        // Each click is wrapped with this activity and the view and handed to
        // FastClickFilterAspect.filterFastClick.
        com.torverel.libbase.utils.aspect.FastClickFilterAspect.getInstance().filterFastClick(new SplashActivityClickClosure(state).linkClosureAndJoinPoint(69648));
    }

    static final void handleViewClick(SplashActivity activity, View v, JoinPoint joinPoint) {
        // Only the login button uses this listener, and only its id is acted on.
        if (v.getId() == R.id.btn_login) {
            activity.login();
        }
    }

    /**
     * The user's and the administrator's names and passwords come from the native library; the
     * level that a login gives follows PrivilegeType.
     */
    private void login() {
        // The name is trimmed but the password is compared as typed, so a trailing space in it
        // fails the login.
        String userName = userNameEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        AESUtils aesUtils = AESUtils.getInstance();
        PrivilegeType privilege = null;
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
            // Administrator credentials are checked first, so a pair that matches both gives
            // DEVELOPER.
            if (userName.equals(aesUtils.getAdminName()) && password.equals(aesUtils.getAdminPassword())) {
                privilege = PrivilegeType.DEVELOPER;
            } else if (userName.equals(aesUtils.getUserName()) && password.equals(aesUtils.getUserPassword())) {
                privilege = PrivilegeType.CLIENT;
            }
        }
        // An empty field or any mismatch ends here with a toast and no stored level.
        if (privilege == null) {
            showLongToast(R.string.I18N_COMMON_LOGIN_FAILED);
            return;
        }
        AppPreferences.getInstance(context).putInt("sunaccess_user_level", PrivilegeType.getUserLevel(privilege));
        onLoginSuccess();
    }

    /**
     * Behind the login: picks the config of the device's family and opens its screen.
     */
    void onLoginSuccess() {
        AppPreferences preferences = AppPreferences.getInstance(context);
        // Family flags for the screens that open next; a PLC box gets both flags false.
        preferences.putBoolean("app_protocol_number", false);
        preferences.putBoolean("stringInverter", isPvDevice());
        preferences.putBoolean("storageEnergyInverter", isStorageDevice());
        Register.clearAllRegisters();
        // Family is checked before status, so a PLC box opens its screen whatever deviceStatus
        // holds.
        if (isPlcDevice()) {
            startActivityForResult(new Intent(this, BatteryBoardDetailActivity.class), REQUEST_MAIN);
        } else if (deviceStatus == STATUS_UNINITIALIZED) {
            showLongToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_PARAM);
            if (isStorageDevice()) {
                com.torverel.libes.ui.main.InitializationActivity.start(this, REQUEST_INITIALIZATION);
            } else {
                com.torverel.libpv.ui.main.InitializationActivity.start(this, REQUEST_INITIALIZATION);
            }
        } else {
            openMainScreen();
        }
    }

    private void openMainScreen() {
        if (isStorageDevice()) {
            startActivityForResult(new Intent(this, com.torverel.libes.ui.main.MainActivity.class), REQUEST_MAIN);
        } else {
            com.torverel.libpv.ui.main.MainActivity.start(this, REQUEST_MAIN);
        }
    }

    private String deviceName() {
        MyBluetoothDevice device = app.getConnectedDevice();
        String name = device == null ? null : device.getDevice().getName();
        // Upper-cased with Locale.ROOT so a name such as "sg10k" matches "SG" in any locale; no
        // device or no name gives "", which matches neither prefix.
        return name == null ? "" : name.toUpperCase(Locale.ROOT);
    }

    private boolean isPvDevice() {
        return deviceName().startsWith(NAME_PV);
    }

    private boolean isStorageDevice() {
        return deviceName().startsWith(NAME_ES);
    }

    private boolean isPlcDevice() {
        // Anything neither PV nor storage counts as PLC, a device without a name included.
        return !isPvDevice() && !isStorageDevice();
    }

    /**
     * Closes the link and hides the login; the list is redrawn, but no new scan starts here.
     */
    void disconnect() {
        liteBluetooth.closeBluetoothGatt();
        app.resetConnection();
        loginLayout.setVisibility(View.GONE);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // The search runs again whatever the result; if Bluetooth stayed off, searchDevices
            // only shows its toast.
            searchDevices();
        } else if (requestCode == REQUEST_INITIALIZATION) {
            // Initialization must end with RESULT_OK to reach the main screen; any other result
            // drops the connection.
            if (resultCode == RESULT_OK) {
                openMainScreen();
            } else {
                disconnect();
            }
        } else if (requestCode == REQUEST_MAIN) {
            if (resultCode == RESULT_OK) {
                // 回到搜索
                disconnect();
                searchDevices();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once: ExitDialogListener handles the confirm and
        // DismissDialogListener the cancel.
        new AlertDialog.Builder(this)
                .setMessage(R.string.I18N_COMMON_EXIT_APP)
                .setPositiveButton(R.string.I18N_COMMON_DETERMINE, new ExitDialogListener(this))
                .setNegativeButton(R.string.I18N_COMMON_CANCLE, new DismissDialogListener())
                .show();
    }

    @Override
    protected void onBluetoothDisconnected() {
        super.onBluetoothDisconnected();
        // The login needs a link, so it is hidden when Bluetooth drops.
        loginLayout.setVisibility(View.GONE);
        deviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        // The scan and the pending connect timer are stopped so that neither calls back into a
        // destroyed activity.
        stopScan();
        if (connectTimer != null) {
            connectTimer.cancel();
        }
        super.onDestroy();
    }
}
