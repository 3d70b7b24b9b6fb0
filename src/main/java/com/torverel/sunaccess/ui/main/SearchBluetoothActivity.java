/*
 * Lists nearby supported Bluetooth LE devices, connects to one the user picks (by tapping or by
 * scanning a QR code), and then reads identity and status values from it before leaving or opening
 * the initialization screen. Scan results are filtered through CommandFactory.isSupportedDevice
 * and merged into the shared devices list that DeviceListAdapter shows. A connection runs through
 * gattCallback: service discovery, then an MTU request on API 21 and above, then onConnectSuccess.
 * Failure comes from a 30 second timer or from running out of retries. After success, three
 * ModbusClient reads run in a fixed chain (serial number, machine type, work status), and the
 * status decides the next screen.
 */
package com.torverel.sunaccess.ui.main;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.h;
import com.litesuits.bluetooth.a_2;
import com.litesuits.bluetooth.b_2;
import com.litesuits.bluetooth.exception.BleException;
import com.torverel.common.permission.PermissionHelper;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.device.DeviceListAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.LocationUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.MyBluetoothDevice;
import com.torverel.sunaccess.widget.PromptDialog;
import com.tencent.bugly.crashreport.BuglyLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchBluetoothActivity extends BaseActivity implements DeviceListAdapter.OnDeviceClickListener {

    private ImageView backIcon;             /**左上角返回图标*/
    private ImageView optionIcon;           /**右上角扫描图标*/
    private TextView titleText;             /**标题文本*/
    private TextView nearbyDeviceText;      /**附近设备文本*/
    private Button searchButton;            /**搜索设备按钮*/
    private RecyclerView deviceList;        /**蓝牙设备列表*/

    private DeviceListAdapter deviceAdapter;        /**设备列表适配器*/
    private ArrayList<MyBluetoothDevice> devices;   /**设备列表*/
    /**
     * Taken from MainApplication, so the connection it holds outlives this screen and is what
     * later screens see as connected.
     */
    private b_2 bluetoothHelper;   /**蓝牙辅助类*/
    private MainApplication app;            /**Application*/
    private ModbusClient modbusClient;
    /**
     * Counts reconnect attempts within one connection try; only onConnectSuccess and
     * onConnectFailure reset it to zero.
     */
    private int retryCount = 0; /**  连接失败重试的次数  */
    /**
     * Created anew for every connection attempt and cancelled on success, on failure and in
     * onDestroy, so a stale timeout cannot fire after the outcome is known.
     */
    private Timer timeoutTimer; /**超时时间定时器*/
    /**
     * Built lazily on the first scan and reused afterwards, so the same instance can be passed
     * back to the helper to stop scanning in onItemClick and onDestroy.
     */
    private com.litesuits.bluetooth.c.a leScanner;        /**蓝牙搜索回调*/


    /**
     * Opens the screen for a result; RESULT_OK comes back once a device is connected and its
     * status read, or after initialization completes.
     */
    public static void launch(BaseActivity activity, int requestCode) {
        Intent i=new Intent(activity, SearchBluetoothActivity.class);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_bluetooth);
        bindViews();
        initViews();
        setListeners();
        // Starts a scan at once (after permission checks), so the list fills without the user
        // pressing search.
        refreshDeviceList();
    }

    private void bindViews() {
        backIcon = (ImageView) this.findViewById(R.id.iv_back);
        optionIcon = (ImageView) this.findViewById(R.id.iv_option);
        titleText = (TextView) this.findViewById(R.id.tv_title);
        nearbyDeviceText = (TextView) this.findViewById(R.id.tv_nearby_device);
        searchButton = (Button) this.findViewById(R.id.btn_search);
        deviceList = (RecyclerView) this.findViewById(R.id.rv_bluetooth_list);
    }

    private void initViews() {
        optionIcon.setImageResource(R.mipmap.icon_scan);    /**右上角为扫码图标*/
        optionIcon.setVisibility(View.VISIBLE);
        titleText.setText(R.string.I18N_COMMON_BLUETOOTH_SEARCH);   /**设置标题*/
        app=(MainApplication)getApplication();
        bluetoothHelper =app.getBluetoothHelper();
        if(devices==null) devices=new ArrayList<MyBluetoothDevice>();
        if(deviceAdapter==null) deviceAdapter=new DeviceListAdapter(this);
        // Keeps an already connected device visible at the top of the list before any scan results
        // arrive.
        if(bluetoothHelper !=null && bluetoothHelper.ʽ() && app.getConnectedDevice()!=null){
            devices.add(app.getConnectedDevice());
        }
        deviceAdapter.setDevices(devices);
        deviceAdapter.setNearbyView(nearbyDeviceText);
        RecyclerView.LayoutManager mLayoutManager=new LinearLayoutManager(this);
        deviceList.setLayoutManager(mLayoutManager);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_divider_line),true,true);
        deviceList.addItemDecoration(mDividerItemDecoration);
        deviceList.setAdapter(deviceAdapter);
    }

    private void setListeners() {
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchBluetoothActivity.this.finish();
            }
        });
        optionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR path needs Bluetooth on because launchQrScan also starts a scan;
                // otherwise enabling is requested with code 101, handled in onActivityResult.
                if(bluetoothHelper.ˈ().isEnabled()){
                    requestQrScanPermission();
                }else{
                    bluetoothHelper.ʻ(SearchBluetoothActivity.this, 101);/**打开蓝牙以便进行扫描*/
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh is only started while ʼ() returns false, so repeated taps do not start
                // overlapping refreshes.
                if(!bluetoothHelper.ʼ()) refreshDeviceList();
            }
        });
        deviceAdapter.setOnDeviceClickListener(this);
    }

    /**刷新设备列表*/
    private void refreshDeviceList() {
        // With no helper available the QR icon is hidden, because every action behind it depends
        // on the helper.
        if(bluetoothHelper !=null && bluetoothHelper.ˈ()!=null){
            optionIcon.setVisibility(View.VISIBLE);/**显示右上角扫码图标*/
            if(bluetoothHelper.ˈ().isEnabled()){/**蓝牙设备已打开*/
                // The list is cleared before the connected device is re-added, so old scan entries
                // disappear and the connected device stays first.
                if(devices!=null) devices.clear();
                if(bluetoothHelper.ʽ() && app.getConnectedDevice()!=null){
                    devices.add(app.getConnectedDevice());
                }
                requestLocationPermission();
            }else{/**蓝牙设备未打开，进行打开操作*/
                bluetoothHelper.ʻ(this, 101);
            }
        }else {
            optionIcon.setVisibility(View.GONE);/**隐藏右上角扫码图标*/
        }
    }

    /**
     * 请求定位权限，获得后开始扫描
     */
    private void requestLocationPermission(){
        // Below API 23 no runtime permission is asked and scanning starts directly; from API 23
        // on, both the fine location permission and enabled location services are required before
        // startLeScan.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            PermissionHelper.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionHelper.PermissionCallback() {
                @Override
                public void onPermissionGranted(com.karumi.dexter.a.b_2 response) {
                    if (!LocationUtils.isLocationEnabled(context)) {
                        final PromptDialog dialog=new PromptDialog(context,getString(R.string.title_prompt_desc), getString(R.string.I18N_COMMON_ANDROID_M_NEED), new PromptDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(boolean isLeftButtonClicked, int buttonId) {
                                // The left button sends the user to location settings; the scan is
                                // not started from here, so it must be restarted by a later
                                // refresh.
                                if(isLeftButtonClicked){
                                    LocationUtils.openLocationSettings(SearchBluetoothActivity.this);
                                }else{
                                    showToast(R.string.I18N_COMMON_ANDROID_M_NOT);
                                }
                            }
                        });
                        dialog.show();
                    }else{
                        startLeScan();
                    }
                }

                @Override
                public void onPermissionDenied(com.karumi.dexter.a.a_2 response) {
                    showToast(R.string.I18N_COMMON_ANDROID_M_NOT);
                }
            });
        }else{
            startLeScan();
        }
    }

    /**
     * 开始扫描
     */
    private void startLeScan(){
        // Checked again here because startLeScan is also reached from launchQrScan and from
        // permission callbacks, which can run after Bluetooth was turned off.
        if(bluetoothHelper !=null && bluetoothHelper.ˈ()!=null && bluetoothHelper.ˈ().isEnabled()){
            if(leScanner==null){
                // The anonymous subclass receives each advertisement through onLeScan and the end
                // of the scan through its ʻ() override.
                leScanner=new com.litesuits.bluetooth.c.a(3000L) {
                            @Override
                            public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
                                final MyBluetoothDevice mDevice=new MyBluetoothDevice(device,rssi);
                                // Devices that fail CommandFactory.isSupportedDevice never reach
                                // the list, so only supported devices can be tapped after a scan.
                                if(CommandFactory.isSupportedDevice(device)){
                                    // Scan results are added to the list and pushed to the adapter
                                    // on the UI thread, because the list and views are used there.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Duplicates are detected with
                                            // MyBluetoothDevice.equals; a repeated advertisement
                                            // only updates the signal strength. For example, a
                                            // device first listed at -80 and seen again at -62
                                            // stays as one row that now shows -62.
                                            if(!devices.contains(mDevice)){
                                                devices.add(mDevice);
                                            }else{
                                                devices.get(devices.lastIndexOf(mDevice)).setRssi(rssi);
                                            }
                                            deviceAdapter.setDevices(devices);
                                        }
                                    });
                                }
                            }

                    /**扫描结束*/
                    @Override
                    public void ʻ() {
                        // The scan-end callback may arrive off the main thread, so the button
                        // change is posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                searchButton.setEnabled(true);
                            }
                        });
                    }
                };
            }
            /**开始扫描时，搜索按钮不可按*/
            searchButton.setEnabled(false);
            bluetoothHelper.ʻ(leScanner);
        }else{
            showLongToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
        }
    }

    @Override
    public void onItemClick(View v, final MyBluetoothDevice item) {
        BuglyLog.e(tag,"点击了Acme设备");
        if(bluetoothHelper !=null && bluetoothHelper.ˈ().isEnabled() && item!=null){
            if(CommandFactory.isSupportedDevice(item.getDevice())){/**是支持的设备*/
                // Any running scan is stopped before connecting, so scanning does not continue
                // during the connection attempt.
                if(bluetoothHelper.ʼ() && leScanner!=null){
                    bluetoothHelper.ʻ((BluetoothAdapter.LeScanCallback) leScanner);
                }
                searchButton.setEnabled(true);
                // Three cases: tapping the device that is already connected offers to disconnect
                // it, tapping another device while one is connected asks before switching, and
                // with nothing connected the connection starts without a prompt.
                if(bluetoothHelper.ʽ() && app.getConnectedDevice()!=null && item.equals(app.getConnectedDevice())){
                    PromptDialog dialog=new PromptDialog(context, null, getString(R.string.I18N_COMMON_CONNECT, item.getDevice().getName()), new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isLeftButtonClicked, int buttonId) {
                            if(isLeftButtonClicked) {
                                app.clearConnectedDevice();
                                bluetoothHelper.ˆ();
                                // Besides disconnecting, the left button also disables what ˈ()
                                // returns, so the next refresh will ask for Bluetooth to be turned
                                // on again through request code 101.
                                bluetoothHelper.ˈ().disable();
                                devices.clear();
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    dialog.show();
                }else if(bluetoothHelper.ʽ() && app.getConnectedDevice()!=null){
                    PromptDialog dialog=new PromptDialog(context, null, getString(R.string.I18N_COMMON_CONNECT_CONFIRM, app.getConnectedDevice().getDevice().getName(), item.getDevice().getName()), new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isLeftButtonClicked, int buttonId) {
                            if(isLeftButtonClicked){
                                /**断开设备连接，连接选中的新设备*/
                                app.clearConnectedDevice();
                                bluetoothHelper.ˆ();
                                bluetoothHelper.ʻ(item.getDevice(), false, gattCallback);
                                showProgressDialog(getString(R.string.I18N_COMMON_SEARCH_BLUETOOTH_CONNECTTING,item.getDevice().getName()));
                                // The progress dialog cannot be dismissed by the user, so it stays
                                // until onConnectFailure or applyDeviceStatus closes it.
                                setProgressCancelable(false);
                                timeoutTimer = new Timer();
                                // Timer runs its task on a background thread, so the failure
                                // handling is posted to the UI thread; after 30000 ms without
                                // success the attempt is abandoned.
                                timeoutTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                onConnectFailure();
                                            }
                                        });
                                    }
                                }, 30000L);
                            }
                        }
                    });
                    dialog.show();
                }else{
                    // Clearing and disconnecting first makes this path behave like the switch path
                    // even when the application still holds stale state.
                    app.clearConnectedDevice();
                    bluetoothHelper.ˆ();
                    bluetoothHelper.ʻ(item.getDevice(),false,gattCallback);
                    showProgressDialog(getString(R.string.I18N_COMMON_SEARCH_BLUETOOTH_CONNECTTING,item.getDevice().getName()));
                    setProgressCancelable(false);
                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onConnectFailure();
                                }
                            });
                        }
                    }, 30000L);
                }
            }else{
                showToast(R.string.I18N_COMMON_NOT_TORVEREL_DEVICES);
            }
        }else{
            refreshDeviceList();
        }
    }

    /**
     * Callbacks run in the order connect, services discovered, MTU changed; a failure callback can
     * arrive in place of any of these steps.
     */
    private a_2 gattCallback=new a_2() {
        /**连接成功，开始发现服务*/
        @Override
        public void ʻ(BluetoothGatt gatt, int status) {
            // Service discovery must finish before the device is recorded as connected, so this
            // only starts it and onServicesDiscovered continues.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            gatt.getServices();
            // The device is saved as connected before the MTU step, so getConnectedAddress is
            // already set when onConnectSuccess runs.
            app.setConnectedDevice(new MyBluetoothDevice(gatt.getDevice()));
            // requestMtu exists only from API 21; on those versions success waits for
            // onMtuChanged, while older versions report success straight away.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothHelper.ˉ().requestMtu(230);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectSuccess();
                    }
                });
            }
        }

        /**连接失败，最多重试3次*/
        @Override
        public void ʻ(BleException exception) {
            // Up to three retries are made. For example, the first three failures raise retryCount
            // to 1, 2 and 3 and each try again; the fourth sees 3, which is not below 3, and calls
            // onConnectFailure, which resets the count to 0.
            if(retryCount < 3){
                retryCount++;
                bluetoothHelper.ʻ(false);
                BuglyLog.e(SearchBluetoothActivity.this.tag, "mRetryTimes = " + retryCount);
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onConnectFailure();
                    }
                });
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // Success follows whatever MTU the device accepted, since the value is only logged and
            // not checked.
            super.onMtuChanged(gatt, mtu, status);
            BuglyLog.e(SearchBluetoothActivity.this.tag, "mtu模式协商 mtu = " + mtu);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onConnectSuccess();
                }
            });
        }
    };

    /**连接蓝牙失败后的处理*/
    public void onConnectFailure() {
        // Reached from the timeout timer and from exhausted retries; it cancels the timer, drops
        // the connection, closes the progress dialog and starts a fresh refresh so the user can
        // pick again.
        BuglyLog.e(tag, "connectFailure");
        retryCount = 0;
        searchButton.setEnabled(true);
        if(timeoutTimer!=null){ timeoutTimer.cancel(); }
        app.clearConnectedDevice();
        bluetoothHelper.ˆ();
        showLongToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_CONNECT);
        dismissProgressDialog();
        refreshDeviceList();
    }

    /**
     * Runs on the UI thread after the MTU step, or after service discovery before API 21; the
     * progress dialog stays up because the reads that follow still use it.
     */
    public void onConnectSuccess(){
        BuglyLog.e(tag, "connectSuccess");
        retryCount = 0;
        searchButton.setEnabled(true);
        if(timeoutTimer!=null){ timeoutTimer.cancel(); }
        bluetoothHelper.ʼ(gattCallback);
        bluetoothHelper.ʻ(app.getConnectedAddress());
        // Starts the read chain; the three reads run one after another because each is started
        // from the previous one's onFinish.
        readSerialNumber();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(timeoutTimer!=null){ timeoutTimer.cancel(); }
        // Stops the scanner when the screen goes away, so scan callbacks do not keep touching this
        // activity's views and list.
        bluetoothHelper.ʻ((BluetoothAdapter.LeScanCallback) leScanner);
    }

    @Override
    protected void onBluetoothDisconnected() {

    }

    /**
     * 读取SN序列号
     */
    private void readSerialNumber(){
        // A new client is made for each connection and kept in a field, because readMachineType
        // and readDeviceStatus send through the same instance.
        modbusClient=new ModbusClient(this);
        byte[] command= CommandFactory.buildReadCommand(this,"SN序列号");
        modbusClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                BuglyLog.e(tag, "readSn=" + ByteUtils.toHexString(data));
                if(data!=null){
                    // The reply bytes are decoded as UTF-8 and trimmed before saving; an empty
                    // decoded string leaves the stored serial number unchanged.
                    String sn=new String(data, StandardCharsets.UTF_8);
                    if(!TextUtils.isEmpty(sn)){ app.saveSerialNumber(sn.trim()); }
                }
            }

            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onFinish() {
                // The next read is started from onFinish rather than onSuccess, so a failed serial
                // read does not stop the chain.
                readMachineType();
            }
        });
    }

    /**
     * 读取机器型号
     */
    private void readMachineType(){
        byte[] command= CommandFactory.buildReadCommand(this,"机器型号");
        modbusClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                BuglyLog.e(tag, "readMachineType=" + ByteUtils.toHexString(data));
                if(data!=null){
                    String machineType=new String(data, StandardCharsets.UTF_8);
                    if(!TextUtils.isEmpty(machineType)){ app.saveMachineType(machineType.trim()); }
                }
            }

            @Override
            public void onFailure(int errorCode) {

            }

            @Override
            public void onFinish() {
                // Only the status read decides what the screen does next, so the chain always ends
                // in applyDeviceStatus through its onSuccess or onFailure.
                readDeviceStatus();
            }
        });
    }

    /**
     * 读取设备工作状态
     */
    private void readDeviceStatus(){
        byte[] command= CommandFactory.buildReadCommand(this,"设备工作状态");
        modbusClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                BuglyLog.e(tag, "readStatus=" + ByteUtils.toInt(data));
                applyDeviceStatus(data);
            }

            @Override
            public void onFailure(int errorCode) {
                // A failed read passes null, which applyDeviceStatus treats as a reason to
                // disconnect.
                applyDeviceStatus(null);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * 根据读取的设备状态进行界面跳转：状态为0x1111时进入初始化界面，否则返回上一界面
     */
    private void applyDeviceStatus(byte[] data){
        // The progress dialog shown when connecting is closed here in both outcomes, ending the
        // non-cancellable wait.
        dismissProgressDialog();
        deviceAdapter.notifyDataSetChanged();
        if(data==null){/**读取设备状态失败，断开连接*/
            showLongToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_READ);
            app.clearConnectedDevice();
            bluetoothHelper.ˆ();
            deviceAdapter.notifyDataSetChanged();
        }else{/**读取设备状态成功*/
            int status= ByteUtils.toInt(data);/**解析当前状态*/
            // Any status value other than 0x1111 counts as ready, so the screen closes with
            // RESULT_OK; the initialization screen reports back through request code 102.
            if(status==0x1111){/**进入初始化界面*/
                showLongToast(R.string.I18N_COMMON_SEARCH_BLUETOOTH_PARAM);
                InitializationActivity.start(this, 102);
            }else{/**返回上一界面*/
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Request codes map to the callers in this class: 101 after asking to turn Bluetooth on, 102
     * from the initialization screen, 103 from the QR scanner.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        BuglyLog.e(tag, "requestCode=" + requestCode + "resultCode=" + resultCode);
        searchButton.setEnabled(true);
        // If the user declines to enable Bluetooth for code 101, nothing is refreshed and the list
        // stays as it was.
        if (requestCode == 101 && bluetoothHelper.ˈ().isEnabled()) { /**蓝牙打开*/
            refreshDeviceList();
        } else if(requestCode==2){
            refreshDeviceList();
        } else if (requestCode == 102 && resultCode == RESULT_OK) { /**初始化完成，返回*/
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 102 && resultCode == RESULT_CANCELED) { /**初始化取消，断开连接*/
            app.clearConnectedDevice();
            bluetoothHelper.ˆ();
            deviceAdapter.notifyDataSetChanged();
        } else if(requestCode==103 && resultCode==RESULT_OK){
            /**接收到相机扫码返回的数据*/
            String sn = intent.getStringExtra("sn");
            // The scanned serial number is matched only against devices already in the list, which
            // is why launchQrScan starts a scan before opening the scanner.
            final MyBluetoothDevice device= MyBluetoothDevice.getDeviceByName(sn,devices);
            if(device==null){/**列表中不存在扫描到的sn，不执行操作，给出提示*/
                showLongToast(R.string.I18N_COMMON_QR_CODE_UNABLE);
            }else if (bluetoothHelper.ʽ() && app.getConnectedDevice()!=null && device.equals(app.getConnectedDevice())) { /**设备已连接，给出提示*/
                showLongToast(R.string.I18N_COMMON_QR_CODE_HAS);
            } else {
                // Reuses the tap handling, including the prompt when another device is already
                // connected.
                onItemClick(null, device);
            }
        }
    }

    /**
     * 请求二维码扫描所需的相机和定位权限
     */
    private void requestQrScanPermission(){
        // Both camera and fine location are requested together from API 23 on; older versions skip
        // straight to the scanner.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, new PermissionHelper.MultiPermissionCallback() {
                @Override
                public void onPermissionsChecked(h report) {
                    BuglyLog.e(tag,"report="+report.ʻ().size());
                    // The QR scan only goes ahead when the report's ʻ() collection holds at least
                    // two entries, matching the two permissions requested; with fewer, nothing
                    // happens and no message is shown.
                    if(report.ʻ().size()>=2){
                        if (!LocationUtils.isLocationEnabled(context)) {
                            final PromptDialog dialog=new PromptDialog(context,getString(R.string.title_prompt_desc), getString(R.string.I18N_COMMON_ANDROID_M_NEED), new PromptDialog.OnButtonClickListener() {
                                @Override
                                public void onClick(boolean isLeftButtonClicked, int buttonId) {
                                    if(isLeftButtonClicked){
                                        LocationUtils.openLocationSettings(SearchBluetoothActivity.this);
                                    }else {
                                        showToast(R.string.I18N_COMMON_ANDROID_M_NOT);
                                    }
                                }
                            });
                            dialog.show();
                        }else{
                            launchQrScan();
                        }
                    }
                }
            });
        }else{
            launchQrScan();
        }
    }

    /**
     * 启动二维码扫描
     */
    private void launchQrScan(){
        // The scan is started first so the list keeps filling while the QR screen is open, giving
        // the returned serial number something to match against in onActivityResult.
        startLeScan();
        ScanQRCodeActivity.start(this, 103);
    }
}
