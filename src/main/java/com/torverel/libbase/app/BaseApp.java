/*
 * Keeps process-wide app state in a lazily created singleton: the Application, session and user
 * identifiers, the connected Bluetooth device and connection fields, decrypted configuration data,
 * two LiteOrm databases, a server time offset and a static list of open activities. init must run
 * first because it stores the Application that every loader uses. It then sets up routing,
 * statistics, crash reporting, the protocol database, Bluetooth, the three config blobs and the
 * app database, in that order. Several getters reload their data when the field is still null. The
 * manifest flag BUGLY_ENABLE_DEBUG switches debug behavior for routing, statistics, crash
 * reporting and the protocol database.
 */
package com.torverel.libbase.app;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.litesuits.bluetooth.LiteBleGattCallback;
import com.litesuits.bluetooth.LiteBluetooth;
import com.litesuits.bluetooth.exception.BleException;
import com.litesuits.bluetooth.exception.hanlder.DefaultBleExceptionHandler;
import com.litesuits.orm.LiteOrm;
import com.torverel.libbase.bean.MyBluetoothDevice;
import com.torverel.libbase.utils.AESUtils;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.CustomUpdateUtil;
import com.elmelin.util.BaseUtil;
import com.tencent.bugly.Bugly;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mta.track.DebugMode;
import com.tencent.mta.track.StatisticsDataAPI;
import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class BaseApp {

    /**
     * Created on the first getInstance call; the constructor is public, so separate instances can
     * also be made.
     */
    private static BaseApp instance;
    /**
     * Assigned by init and null until then, so every loader and getter that reads it needs init to
     * have run first.
     */
    public static Application application;

    private String logTag = getClass().getSimpleName();

    //会话密钥
    private String sessionKey;
    //用户信息
    private String userId;

    private MyBluetoothDevice connectedDevice;

    protected LiteOrm dbOrm;

    //蓝牙
    private LiteBluetooth bluetooth;
    private DefaultBleExceptionHandler bleExceptionHandler;
    //mtu
    private int mtu = 23;

    //设备名
    private String deviceName;
    //设备蓝牙地址
    private String deviceAddress;
    //设备型号
    private String deviceModel;

    //配置文件
    private byte[] pvConfig;
    private byte[] esConfig;
    private byte[] unitConfig;

    /**
     * Static, so it is shared by all instances; it is changed only through the static activity
     * methods at the end of the class.
     */
    private static List<Activity> activities = new ArrayList<>();

    private LiteOrm orm;//android_orm

    /*** 蓝牙连接 **/
    public final String stateKey = "state";
    private LiteBleGattCallback gattCallback = null;
    private String pendingAddress = null;
    private String extraInfo;
    private int connectState = -1;   // 连接状态 //断开时 -1
    private boolean connected;
    private int retryCount = 0;

    private String language;
    //字体大小
    private float fontScale = 1.0f;
    //服务器时间
    private long timeOffsetMillis = 0;
    //额定输出功率
    private float ratedPower;

    public BaseApp() {
    }

    /**
     * Creates the instance on the first call and returns the same one after that.
     */
    public static BaseApp getInstance() {
        if (instance == null) {
            instance = new BaseApp();
        }
        return instance;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * application is set before anything else because ContextHolder, BaseUtil and each init and
     * load step read it.
     */
    public void init(Application app) {
        application = app;

        ContextHolder.initialize(getApplication());
        BaseUtil.init(getApplication());

        //阿里路由
        initArouter();
        //数据采集
        initMta();
        //热修复
        initBugly();
        //蓝牙协议数据库
        initAgreementDb();
        //初始化蓝牙
        initBluetooth();
        //加载配置
        loadPvConfig();
        loadEsConfig();
        loadUnitConfig();
        //android_orm
        createOrm();
        //语言选中
        language = Locale.getDefault().getLanguage();
    }


    private LiteOrm createOrm() {
        if (orm == null) {
            // newSingleInstance runs only while orm is null, so repeated calls reuse the first
            // database.
            orm = LiteOrm.newSingleInstance(application, "app_data.db", "123");
        }
        return orm;
    }

    /**
     * Returns null before init has run, since unlike getDbOrm it never creates the database on
     * demand.
     */
    public LiteOrm getOrm() {
        return orm;
    }

    //sessionKey
    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    //ble_pv_config.xml
    private void loadPvConfig() {
        pvConfig = AESUtils.decryptAsset(application, "data/ble_pv_config.xml");
    }

    public byte[] getPvConfig() {
        // When the stored array is null, the decrypt is repeated on each read; the es and unit
        // getters follow the same pattern.
        if (pvConfig == null) {
            loadPvConfig();
        }
        return pvConfig;
    }

    //ble_es_config
    private void loadEsConfig() {
        esConfig = AESUtils.decryptAsset(application, "data/ble_es_config.xml");
    }

    public byte[] getEsConfig() {
        if (esConfig == null) {
            loadEsConfig();
        }
        return esConfig;
    }

    //unit_config
    private void loadUnitConfig() {
        unitConfig = AESUtils.decryptAsset(application, "data/unit_config.xml");
    }

    public byte[] getUnitConfig() {
        if (unitConfig == null) {
            loadUnitConfig();
        }
        return unitConfig;
    }

    //蓝牙连接取消关闭
    public void resetConnection() {
        // Puts the connection fields back to the disconnected state and clears callbacks on the
        // LiteBluetooth, which must already exist because the field is used directly rather than
        // through getBluetooth.
        pendingAddress = null;
        connectState = -1;
        retryCount = 0;
        connectedDevice = null;
        bluetooth.cleanCallback();
    }

    public Calendar getAdjustedCalendar() {
        Calendar calendar = Calendar.getInstance();
        // The offset is applied in whole minutes and the division truncates, so 90,500 ms adds 1
        // minute and -90,500 ms subtracts 1.
        calendar.add(Calendar.MINUTE, (int) (timeOffsetMillis / (60 * 1000)));
        return calendar;
    }

    public void setServerTime(Calendar calendar) {
        Calendar my = Calendar.getInstance();
        // Stores server time minus local time in milliseconds; a server 5 minutes ahead gives
        // 300,000, which getAdjustedCalendar adds back as 5 minutes.
        timeOffsetMillis = calendar.getTimeInMillis() - my.getTimeInMillis();
    }

    //getFontScale
    public float getFontScale() {
        return fontScale;
    }

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    public float getRatedPower() {
        return ratedPower;
    }

    public void setRatedPower(float ratedPower) {
        this.ratedPower = ratedPower;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPendingAddress() {
        return pendingAddress;
    }

    public void setPendingAddress(String pendingAddress) {
        this.pendingAddress = pendingAddress;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getMtu() {
        return mtu;
    }

    public void setMtu(int mtu) {
        this.mtu = mtu;
    }

    public LiteOrm getDbOrm() {
        // Reopens the protocol database if it is still null, for example when the copy or open
        // during init failed.
        if (dbOrm == null) {
            initAgreementDb();
        }

        return dbOrm;
    }

    public MyBluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setConnectedDevice(MyBluetoothDevice connectedDevice) {
        this.connectedDevice = connectedDevice;
        // Also caches the name and the Bluetooth address, so the argument and its BluetoothDevice
        // must not be null.
        deviceName = connectedDevice.getDeviceName();
        deviceAddress = connectedDevice.getDevice().getAddress();
    }

    public LiteBleGattCallback getGattCallback() {
        if (gattCallback == null) {
            // Built once and reused. Only connection failure does any work: it clears
            // connectedDevice, broadcasts state -1 under stateKey and passes the exception to
            // bleExceptionHandler, which initBluetooth must have created.
            gattCallback = new LiteBleGattCallback() {
                @Override
                public void onConnectFailure(BleException exception) {
                    BuglyLog.e("mLiteBleGattCallback", "onConnectFailure");
                    connectedDevice = null;
                    Intent intent = new Intent("com.torverel.sunaccess.BROAD_CONNECT_STATUS");
                    intent.putExtra(stateKey, -1);
                    application.sendBroadcast(intent);
                    bleExceptionHandler.handleException(exception);
                }

                @Override
                public void onConnectSuccess(BluetoothGatt gatt, int status) {
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                }
            };
        }
        return gattCallback;
    }

    public LiteBluetooth getBluetooth() {
        if (bluetooth == null) {
            // Creating the client on demand also replaces bleExceptionHandler, since initBluetooth
            // sets both fields together.
            initBluetooth();
        }
        return bluetooth;
    }

    //初始阿里路由
    private void initArouter() {
        try {
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // Any exception here, including a null metaData bundle, also skips ARouter.init,
            // because the call sits in the same try block.
            boolean isDebug = info.metaData.getBoolean("BUGLY_ENABLE_DEBUG");
            if (isDebug) {
                // 仅调试包执行
                com.alibaba.android.arouter.launcher.ARouter.openLog();
                com.alibaba.android.arouter.launcher.ARouter.openDebug();
            }
            com.alibaba.android.arouter.launcher.ARouter.init(application);
        } catch (Exception ignored) {
        }

    }


    //蓝牙协议数据库
    private void initAgreementDb() {
        File dbFile = application.getDatabasePath("ble_agreement.db");
        int versionCode = 0;
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            // versionCode stays 0 if the package lookup fails.
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        AppPreferences preferences = AppPreferences.getInstance(application);
        // The default of -1 makes the first run record the version; a later version change deletes
        // the old file so that the bundled database is copied again.
        int dbVersion = preferences.getInt("db_agreement_version", -1);
        if (versionCode != dbVersion) {
            if (dbFile.exists()) {
                if (!dbFile.delete()) {
                    BuglyLog.e(logTag, "file delete is failed");
                }
            }
            preferences.putInt("db_agreement_version", versionCode);
        }
        try {
            // The copy is made only when no file exists, so a copy from the same app version is
            // reused.
            if (!dbFile.exists()) {
                BuglyLog.e(logTag, "复制数据库");
                byte[] dbData = AESUtils.decryptAsset(application, "data/ble_agreement.db");
                InputStream inputStream = new ByteArrayInputStream(dbData);
                FileOutputStream fileOutput = new FileOutputStream(dbFile);
                try {
                    int read;
                    byte[] buffer = new byte[1024];
                    // read returns -1 at the end of the stream, which ends the loop.
                    while ((read = inputStream.read(buffer)) > 0) {
                        //将字节写入文件
                        fileOutput.write(buffer, 0, read);
                    }
                    //关闭文件输出流
                    fileOutput.close();
                } catch (IOException e) {
                    // On a write error the partial file is closed and deleted so the next call
                    // starts a fresh copy; the error is then rethrown to the outer catch, which
                    // only logs it and leaves dbOrm unchanged.
                    try {
                        fileOutput.close();
                    } catch (IOException ignored) {
                    }
                    if (!dbFile.delete()) {
                        BuglyLog.e(logTag, "file delete is failed");
                    }
                    throw e;
                } finally {
                    //关闭输入流
                    inputStream.close();
                }
            }
            // Opens the copied file by name with the cipher password from AESUtils; SQL debug
            // output follows the manifest debug flag.
            dbOrm = LiteOrm.newSingleInstance(application.getApplicationContext(), dbFile.getName(), AESUtils.getInstance().getSqlCipherPassword());
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            boolean isDebug = ai.metaData.getBoolean("BUGLY_ENABLE_DEBUG");
            dbOrm.setDebugged(isDebug);
        } catch (PackageManager.NameNotFoundException e) {
            BuglyLog.e(logTag, "init db failed");
        } catch (FileNotFoundException e) {
            BuglyLog.e(logTag, "db file not found failed");
        } catch (IOException e) {
            BuglyLog.e(logTag, "db file io exception failed");
        }
    }

    //初始化蓝牙
    private void initBluetooth() {
        bleExceptionHandler = new DefaultBleExceptionHandler(application);
        bluetooth = new LiteBluetooth(application);
    }

    //初始热修复bugly
    private void initBugly() {
        try {
            CustomUpdateUtil.applyBetaConfig();
            ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String appid =  appInfo.metaData.getString("BUGLY_APPID");
            boolean isDebug = appInfo.metaData.getBoolean("BUGLY_ENABLE_DEBUG");
            Bugly.init(application, appid, isDebug);
            //检测硬件信息
            DisplayMetrics dm = application.getResources().getDisplayMetrics();
            float density = dm.density;
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            // Produces a string such as density=2.0;width=1080;height=1920, which is attached to
            // crash reports as user data.
            String deviceInfo = "density=" + density + ";width=" + screenWidth + ";height=" + screenHeight;
            CrashReport.putUserData(application, "DeviceInfo", deviceInfo);
        } catch (PackageManager.NameNotFoundException e) {
            BuglyLog.e(logTag, "get bugly meta_data failed");
        }
    }

    //初始化MTA统计
    private void initMta() {
        try {
            ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            // The manifest debug flag selects DEBUG_AND_TRACK and otherwise DEBUG_OFF; a metadata
            // or SDK failure is only logged, and init carries on.
            DebugMode debugMode = appInfo.metaData.getBoolean("BUGLY_ENABLE_DEBUG") ? DebugMode.DEBUG_AND_TRACK : DebugMode.DEBUG_OFF;
            StatService.startStatService(application, null, "3.3.0");
            StatisticsDataAPI.instance(application, debugMode);
            Log.d("MTA", "MTA初始化成功");
        } catch (PackageManager.NameNotFoundException | MtaSDkException e) {
            Log.d("MTA", "MTA初始化失败" + e);
        }
    }

    /**
     * 页面管理
     */
    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static void finishOtherActivities(Activity activity) {
        // Loops over an array copy, so removing items from the list inside the loop does not
        // disturb the iteration.
        Activity[] activitie = new Activity[activities.size()];
        activities.toArray(activitie);
        for (Activity a : activitie) {
            // Matches on simple class name, so every open activity of the argument's class is
            // kept, not only the argument itself.
            if (a != null && !a.getClass().getSimpleName().equals(activity.getClass().getSimpleName())) {
                activities.remove(a);
                a.finish();
            }
        }
    }

    public static void finishAllActivities() {
        // Finishes each tracked activity and then empties the list in one step.
        for (Activity a : activities) {
            if (a != null) a.finish();
        }
        activities.clear();
    }

}
