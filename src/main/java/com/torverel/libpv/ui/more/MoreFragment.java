/*
 * Builds and handles the settings menu list of a fragment, covering navigation, logout and
 * inverter power on/off. loadData first reads the power-on and shutdown values from the select
 * options of one named parameter. It then asks the device whether it supports self-test, and
 * either reply stores a preference and calls loadMenuItems. loadMenuItems filters parallel
 * resource arrays by user level, preferences, connection state and a protocol-number flag into the
 * adapter. Item clicks open screens, or confirm and send a power command through
 * AES128ModbusClient. Returning from three of those screens repeats the self-test query and
 * rebuilds the menu.
 */
package com.torverel.libpv.ui.more;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.litesuits.bluetooth.LiteBluetooth;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.CommonItemBean;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.PinnedBaseBean;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libpv.R;
import com.torverel.libpv.adapter.MoreListAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：更多界面
 */

public class MoreFragment extends BaseFragment {


    /**
     * The root layout holds the pinned list; the footer with the logout button is a separate view
     * that gets attached to the list.
     */
    private View rootView;

    private MoreListAdapter adapter;
    private List<PinnedBaseBean> items;
    private View footerView;
    private PinnedSectionListView listView;
    private Button logoutButton;
    BaseApp appManager;
    LiteBluetooth bluetooth;
    private AES128ModbusClient modbusClient;
    /**
     * Both are filled by loadData; while either is still 0, sendPowerCommand refuses to send and
     * shows an uninitialized-parameter toast.
     */
    private int powerOnValue, shutdownValue;
    private int retryCount = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is used as the log tag by every BuglyLog call here.
        tag = MoreFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.libpv_fragment_more, container, false);
        // The footer is inflated without a parent because it goes into the list through
        // addFooterView, not into a container.
        footerView = inflater.inflate(R.layout.libpv_fragment_more_footer, null, false);
        // initViews must run before bindListeners, which attaches listeners to the views it finds;
        // the list has no adapter until loadMenuItems runs.
        initViews();
        bindListeners();
        return rootView;
    }

    private void initViews() {

        listView = (PinnedSectionListView) rootView.findViewById(R.id.more_list);
        logoutButton = (Button) footerView.findViewById(R.id.btn_logout);
        // The footer is added before loadMenuItems sets the adapter, the order that older ListView
        // versions require.
        listView.addFooterView(footerView);
    }


    /**
     * Index i addresses five resource arrays in parallel, so the class, arrow, authorization and
     * icon arrays must be at least as long as the name array. Each call replaces items and the
     * adapter.
     */
    private void loadMenuItems() {
        appManager = BaseApp.getInstance();
        bluetooth = appManager.getBluetooth();
        AppPreferences mPreferences = AppPreferences.getInstance(getActivity());

        // Each entry's required level is compared against this stored user level.
        int authLevel = mPreferences.getInt("sunaccess_user_level");


        items = new ArrayList<>();
        String[] nameTitles = getActivity().getResources().getStringArray(R.array.libpv_more_item_name_list);
        String[] classNames = getActivity().getResources().getStringArray(R.array.libpv_more_class_name_list);
        int[] arrowsFlags = getActivity().getResources().getIntArray(R.array.libpv_more_item_arrow_list);
        int[] authorizedLevels = getActivity().getResources().getIntArray(R.array.libpv_more_item_authorization_list);

        // Icon resources are resolved to ids and the TypedArray is recycled; an entry without a
        // resource gets id 0.
        TypedArray icons = getResources().obtainTypedArray(R.array.libpv_more_item_icon_list);
        int[] iconIds = new int[icons.length()];
        for (int i = 0; i < iconIds.length; i++) {
            iconIds[i] = icons.getResourceId(i, 0);
        }
        icons.recycle();

        boolean isProtNum = mPreferences.getBoolean("app_protocol_number");

        for (int i = 0; i < nameTitles.length; i++) {
            // For example, with authLevel 1 an entry whose authorized level is 2 is skipped, while
            // a level of 0 or 1 is shown.
            if (authLevel < authorizedLevels[i]) {
                continue;
            }
            String name = nameTitles[i];
            // Developer options appear only when that preference is set, and the password entry is
            // hidden while connected. Self-test appears only when querySelfTestState stored true.
            if (ResourceStrings.getStringById(R.string.I18N_COMMON_DEVELOPER_OPTIONS).equals(name) && !AppPreferences.getInstance(getActivity()).getBoolean("developer_option"))
                continue;
            if (ResourceStrings.getStringById(R.string.I18N_COMMON_MODIFY_PASSWORD).equals(name) && appManager.isConnected())
                continue;

            if (ResourceStrings.getStringById(R.string.I18N_COMMON_INVERTER_SELF_TEST).equals(name) && !AppPreferences.getInstance(getActivity()).getBoolean("is_inverter_self_test"))
                continue;
            if (ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_ON).equals(name) && isProtNum)
                continue;
            if (ResourceStrings.getStringById(R.string.I18N_COMMON_SHUTDOWN).equals(name) && isProtNum)
                continue;
            // With the protocol-number flag set, these parameter entries are hidden and only setup
            // parameters is kept; without it, the reverse.
            if ((ResourceStrings.getStringById(R.string.I18N_COMMON_SYSTEM_PARAMETERS).equals(name) && isProtNum) ||
                    (ResourceStrings.getStringById(R.string.I18N_COMMON_COMM_PARAMETERS).equals(name) && isProtNum)||
                    ("I18N_COMMON_RUN_PRAMETERS".equals(name) && isProtNum)||
                    ("I18N_COMMON_PROTECTION_PARAMETERS".equals(name) && isProtNum)||
                    ("I18N_COMMON_ADVANCED_SETTINGS".equals(name) && isProtNum)||
                    ("I18N_COMMON_MORE_PARAMETERS".equals(name) && isProtNum)||
                    ("I18N_COMMON_SETUP_PARAMETERS".equals(name) && !isProtNum))
                continue;

            CommonItemBean item;
            // An empty name marks a spacer row, built with the one-argument constructor and given
            // no icon, arrow or intent.
            if (TextUtils.isEmpty(name)) {
                // the third entry is a spacer that is hidden for protocol-number devices
                if (i == 2 && isProtNum) {
                    continue;
                }
                item = new CommonItemBean(1);
            } else {
                item = new CommonItemBean();
                item.setName(name);
                item.setIcon(iconIds[i]);
                // An arrow flag of 0 gives no arrow; any other value, such as 1, gives one.
                item.setArrow(arrowsFlags[i] == 0 ? false : true);
                try {
                    // The target screen is found by class name; if the lookup fails, the item
                    // keeps no intent, so clicking it opens nothing.
                    Intent jumpIntent = new Intent(getActivity(), Class.forName(classNames[i]));
                    // The target screen receives the shown item name under INTENT_NAME.
                    jumpIntent.putExtra("INTENT_NAME", item.getName());
                    item.setIntent(jumpIntent);
                } catch (ClassNotFoundException e) {
                }
            }

            // the About item is only shown in the SunAccess app
            if (ResourceStrings.getStringById(R.string.I18N_COMMON_ABOUT_SUN_ACCESS).equals(name)) {
                // Even when filtered in, the About entry is added only when the running package
                // matches this name.
                if ("com.torverel.sunaccess".equals(BaseApp.getApplication().getPackageName())) {
                    items.add(item);
                }

            } else {
                items.add(item);

            }

        }


        // A fresh adapter is built on each call, so a repeated self-test query fully redraws the
        // list.
        adapter = new MoreListAdapter(getActivity());
        adapter.setItems(items);
        listView.setAdapter(adapter);

        listView.setShadowVisible(true);
    }

    private void bindListeners() {
        // Logout asks for confirmation first; cancelling leaves everything as it is.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PromptDialog dialog = new PromptDialog(getActivity(), ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),ResourceStrings.getStringById(R.string.I18N_COMMON_CONFRIM_LOGOUT), new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositive, int id) {
                        if (isPositive) {
                            // 退出登录
                            if(bluetooth!=null&&bluetooth.isConnected()){
                                if(appManager.getConnectedDevice()!=null){
                                    appManager.resetConnection();
                                    bluetooth.closeBluetoothGatt();
                                }
                            }

                            // RESULT_OK tells the hosting activity that logout happened before
                            // this fragment's activity finishes.
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();

                        }
                    }
                });
                dialog.show();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast assumes every row the list returns is a CommonItemBean.
                CommonItemBean item = (CommonItemBean) adapterView.getItemAtPosition(i);
                // Only items with both an arrow and an intent navigate. Codes 200, 201 and 202
                // make onActivityResult re-query self-test; other screens open without a result.
                if (item.hasArrow() && item.getIntent() != null) {
                    if ("I18N_COMMON_PROTECTION_PARAMETERS".equals(item.getName())) {
                        startActivityForResult(item.getIntent(), 200);
                    } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_SYSTEM_PARAMETERS).equals(item.getName())) {
                        startActivityForResult(item.getIntent(), 201);
                    } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_ABOUT_SUN_ACCESS).equals(item.getName())) {
                        startActivityForResult(item.getIntent(), 202);
                    } else {
                        startActivity(item.getIntent());
                    }

                } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_ON).equals(item.getName())) {
                    // 给变频器发送开机指令
                    PromptDialog dialog = new PromptDialog(getActivity(), ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),ResourceStrings.getStringById(R.string.I18N_COMMON_CONFIRM_OPEN), new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isPositive, int id) {
                            if (isPositive) {
                               sendPowerCommand(true);
                            }
                        }
                    });
                    dialog.show();

                } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_SHUTDOWN).equals(item.getName())) {
                    // 给变频器发送关机指令
                    PromptDialog dialog = new PromptDialog(getActivity(), ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),ResourceStrings.getStringById(R.string.I18N_COMMON_CONFIRM_CLOSE), new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean isPositive, int id) {
                            if (isPositive) {
                                sendPowerCommand(false);

                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Sends the on or off value as a write of the same named parameter that loadData read; the
     * outcome is reported by toast.
     */
    private void sendPowerCommand(boolean isOpen) {
        // A value of 0 means loadData found no option for it, so nothing is sent.
        if (shutdownValue == 0 || powerOnValue == 0) {
            dismissProgressDialog();
            showToast(R.string.I18N_COMMON_PARAM_UNINITIALIZED);
            return;
        }

        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showToast(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED);
            dismissProgressDialog();
            return;
        }
        int value = isOpen ? powerOnValue : shutdownValue;
        // The chosen value is packed into a 2-byte array and placed in the write frame for that
        // parameter.
        byte[] command = ModbusUtils.buildOperationWriteFrame(getActivity(), "开/关机", ByteUtils.longToBytes(value, 2), 1);
        // Each command uses its own client. Success or failure shows a toast, and onFinish always
        // dismisses the progress dialog.
        AES128ModbusClient client = new AES128ModbusClient(BaseApp.getApplication());
        client.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
            }

            @Override
            public void onFailure(int errorCode) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });

        // The progress label joins the progress text with the power-on or shutdown name, matching
        // isOpen.
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_FRAGMENT_MORE_PROGRESS) + " " + ResourceStrings.getStringById(isOpen ? R.string.I18N_COMMON_POWER_ON : R.string.I18N_COMMON_SHUTDOWN));
    }


    @Override
    protected void loadData() {
        BuglyLog.e(tag, "lazyLoad= " + isUserVisible());

        List<SelectOption> options = ModbusUtils.findSelectOptions(BaseApp.getApplication(), "开/关机");
        if (options != null && options.size() > 0) {
            for (SelectOption option : options) {
                if (Integer.parseInt(option.getDesc()) == 1) {
                    powerOnValue = option.getValue();
                } else if (Integer.parseInt(option.getDesc()) == 0) {
                    shutdownValue = option.getValue();
                }
            }
        }
        // The menu is built only from the callbacks of this query, not directly here.
        querySelfTestState();
    }

    @Override
    public void onResume() {
        super.onResume();
        BuglyLog.e(tag, "onResume isVisible=" + isUserVisible());
    }

    private void querySelfTestState() {
        // The client is kept in a field; each query replaces it.
        modbusClient = new AES128ModbusClient(getActivity());
        byte[] responses = ModbusUtils.buildOperationReadFrame(getActivity(), "是否支持意大利自检");
        modbusClient.sendCommand(responses, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {
                BuglyLog.e(tag, "readInverterSelfTest=" + ByteUtils.bytesToHexString(data));
                // A detached fragment has no activity, so late replies are dropped.
                if (getActivity() == null) {
                    return;
                }

                // Only a 2-byte reply counts. Its hex form matching 00AA, case-insensitively,
                // stores true; any other 2-byte reply stores false.
                if (data != null && data.length == 2) {
                    if ( ByteUtils.bytesToHexString(data).equalsIgnoreCase("00AA")) {
                        AppPreferences.getInstance(getActivity()).putBoolean("is_inverter_self_test", true);
                    }else{
                        AppPreferences.getInstance(getActivity()).putBoolean("is_inverter_self_test", false);
                    }
                    loadMenuItems();
                } else {
                    // A reply of any other length goes to onFailure with -500, which still builds
                    // the menu.
                    onFailure(-500);

                }
            }

            @Override
            public void onFailure(int errorCode) {
                if (getActivity() == null) {
                    return;
                }
                // On failure the stored self-test flag is left unchanged, so the menu uses
                // whatever value was saved before.
                loadMenuItems();
                return;
            }

            @Override
            public void onFinish() {

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three codes re-query regardless of resultCode or data, which rebuilds the menu when
        // the reply arrives.
        if (requestCode == 200 || requestCode == 201||requestCode == 202) {
            querySelfTestState();
        }

    }
}
