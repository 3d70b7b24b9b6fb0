/*
 * Builds the list shown by this screen from parallel resource arrays, filtered by the stored user
 * level and a few per-item conditions, and sends power-on, shutdown or hot-standby write commands
 * to the device. loadData fills three option values from the parameter definitions, and loadItems
 * rebuilds the list on every resume. A list click either opens the item's activity or, after a
 * confirmation dialog, calls sendPowerCommand, which refuses to send until all three values are
 * loaded. The footer logout button closes an active Bluetooth link and finishes the host activity
 * with RESULT_OK.
 */
package com.torverel.libes.ui.more;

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
import com.torverel.libes.R;
import com.torverel.libes.logs.PinnedMoreAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.List;

public class MoreFragment extends BaseFragment  {

    private View contentView;
    private PinnedSectionListView listView;
    private Button logoutButton;
    private PinnedMoreAdapter adapter;
    private List<PinnedBaseBean> items;
    private View footerView;

    /**
     * Each stays -1 until loadData finds a matching option, and sendPowerCommand treats any
     * negative value as not loaded.
     */
    private int shutdownValue = -1, powerOnValue = -1, hotStandbyValue = -1;

    /**
     * Both are assigned in loadItems, so they stay null until the first onResume, and the logout
     * handler reads whatever that call stored.
     */
    BaseApp bluetoothManager;
    LiteBluetooth bluetooth;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Used as the log tag for the lazyLoad and onResume log lines.
        tag = MoreFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.libes_fragment_more, container, false);
        // Inflated with no parent, so its root takes no layout params from the list container.
        footerView = inflater.inflate(R.layout.libes_fragment_more_footer, null, false);
        initViews();
        setListeners();
        return contentView;
    }

    private void initViews() {
        listView = (PinnedSectionListView) contentView.findViewById(R.id.more_list);
        logoutButton = (Button) footerView.findViewById(R.id.btn_logout);
        // The footer is added here, before loadItems sets any adapter, as ListView required on
        // older platform versions.
        listView.addFooterView(footerView);
    }

    /**
     * Walks the title, class-name, arrow, authorization and icon arrays by the same index, so
     * every array must be at least as long as the title array or this throws
     * ArrayIndexOutOfBoundsException.
     */
    private void loadItems() {
        bluetoothManager = BaseApp.getInstance();
        bluetooth = bluetoothManager.getBluetooth();
        int userLevel = AppPreferences.getInstance(getActivity()).getInt("sunaccess_user_level");
        items = new ArrayList<>();
        String[] itemTitles = getActivity().getResources().getStringArray(R.array.libes_more_item_name_list);
        String[] classNames = getActivity().getResources().getStringArray(R.array.libes_more_class_name_list);
        int[] hasArrows = getActivity().getResources().getIntArray(R.array.libes_more_item_arrow_list);
        int[] authorizations = getActivity().getResources().getIntArray(R.array.libes_more_item_authorization_list);
        final TypedArray typedArray = getResources().obtainTypedArray(R.array.libes_more_item_icon_list);
        int[] imageResIDs = new int[typedArray.length()];
        for (int i = 0; i < imageResIDs.length; i++) {
            // An icon entry that is not a resource reference yields 0.
            imageResIDs[i] = typedArray.getResourceId(i, 0);
        }
        typedArray.recycle();
        CommonItemBean item;
        for (int i = 0; i < itemTitles.length; i++) {
            // Any non-zero entry counts as an arrow, so both 1 and 2 give true.
            boolean hasArrow = (hasArrows[i] == 0) ? false : true;
            // An item is skipped when its required level exceeds the user's: with level 1, an item
            // marked 2 is left out and an item marked 1 is kept.
            if (userLevel >= authorizations[i]) {
                String itemTitle = itemTitles[i];
                // The developer options entry is listed only while the developer_option preference
                // is true.
                if (ResourceStrings.getStringById(R.string.I18N_COMMON_DEVELOPER_OPTIONS).equals(itemTitle)
                        && !AppPreferences.getInstance(getActivity()).getBoolean("developer_option")) {
                    continue;
                }

                // The modify password entry is hidden while a device is connected.
                if (ResourceStrings.getStringById(R.string.I18N_COMMON_MODIFY_PASSWORD).equals(itemTitle) && bluetoothManager.isConnected())
                    continue;
                // An empty title gives a bean built with 1 that has no name, icon, arrow or
                // intent, and it is still added to the list.
                if (TextUtils.isEmpty(itemTitle))
                    item = new CommonItemBean(1);
                else {
                    item = new CommonItemBean();
                    item.setName(itemTitle);
                    item.setIcon(imageResIDs[i]);
                    item.setArrow(hasArrow);
                    try {
                        // The target activity is loaded by its class name, and the displayed title
                        // travels with it as the INTENT_NAME extra.
                        Intent intent = new Intent(getActivity(),Class.forName(classNames[i]));
                        intent.putExtra("INTENT_NAME", item.getName());
                        item.setIntent(intent);
                    } catch (ClassNotFoundException e) {
                        // An item whose target class is missing is shown without an intent
                    }
                }

                // The about entry appears only in the com.torverel.sunaccess package; every other
                // item is added unconditionally.
                if (ResourceStrings.getStringById(R.string.I18N_COMMON_ABOUT_SUN_ACCESS).equals(itemTitle)) {
                    if ("com.torverel.sunaccess".equals(BaseApp.getApplication().getPackageName())) {
                        items.add(item);
                    }
                } else {
                    items.add(item);
                }


            }
        }

        // A fresh adapter on each resume means the list follows the current user level, connection
        // state and developer flag.
        adapter = new PinnedMoreAdapter(getActivity());
        adapter.setItems(items);
        listView.setAdapter(adapter);
        listView.setShadowVisible(true);
    }

    private void setListeners() {
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PromptDialog(getActivity(), ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                        ResourceStrings.getStringById(R.string.I18N_COMMON_CONFRIM_LOGOUT), new PromptDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean isPositiveButton, int which) {
                        if (isPositiveButton) {
                            // The link is torn down only when it is connected and a device is
                            // recorded. The result and finish below run in every case.
                            if(bluetooth != null && bluetooth.isConnected() && bluetoothManager.getConnectedDevice() != null){
                                bluetoothManager.resetConnection();
                                bluetooth.closeBluetoothGatt();
                            }
                            getActivity().setResult(Activity.RESULT_OK);
                            getActivity().finish();
                        }
                    }
                }).show();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                CommonItemBean item = (CommonItemBean) adapterView.getItemAtPosition(i);
                // Items need both an arrow and an intent to open a screen. Otherwise the name is
                // compared with the three power labels, and any other item ignores the click.
                if (item.hasArrow() && item.getIntent() != null) {
                    startActivity(item.getIntent());
                } else {
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_ON).equals(item.getName())) {
                        new PromptDialog(getActivity(), ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                                ResourceStrings.getStringById(R.string.I18N_COMMON_CONFIRM_OPEN), new PromptDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(boolean isPositiveButton, int which) {
                                if (isPositiveButton) {
                                    // Operation 1 selects powerOnValue, matching description 1 in
                                    // loadData.
                                    sendPowerCommand(1);
                                }
                            }
                        }).show();
                    } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_SHUTDOWN).equals(item.getName())) {
                        new PromptDialog(getActivity(), ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                                ResourceStrings.getStringById(R.string.I18N_COMMON_CONFIRM_CLOSE), new PromptDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(boolean isPositiveButton, int which) {
                                if (isPositiveButton) {
                                    // Operation 0 selects shutdownValue.
                                    sendPowerCommand(0);
                                }
                            }
                        }).show();
                    } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_HOT_STANDBY).equals(item.getName())) {
                        new PromptDialog(getActivity(), ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                                ResourceStrings.getStringById(R.string.I18N_COMMON_CONFIRM_HOT_STANDBY), new PromptDialog.OnButtonClickListener() {
                            @Override
                            public void onClick(boolean isPositiveButton, int which) {
                                if (isPositiveButton) {
                                    // Operation 2 selects hotStandbyValue.
                                    sendPowerCommand(2);
                                }
                            }
                        }).show();
                    }
                }
            }
        });
    }

    private void sendPowerCommand(int operation) {
        // All three values must be loaded before any command is sent. A value of -1 counts as not
        // loaded.
        if (shutdownValue < 0 || powerOnValue < 0 || hotStandbyValue < 0) {
            dismissProgressDialog();
            showToast(R.string.I18N_COMMON_PARAM_UNINITIALIZED);
            return;
        }

        // The connection is checked only after the values, so with nothing loaded the user sees
        // the uninitialized-parameter toast even when disconnected.
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
            dismissProgressDialog();
            return;
        }
        // The three callers pass only 0, 1 or 2, so value and desc are always reassigned below.
        int value = 0;
        String desc = null;
        if (operation == 0) {
            value = shutdownValue;
            desc = ResourceStrings.getStringById(R.string.I18N_COMMON_SHUTDOWN);
        } else if (operation == 1) {
            value = powerOnValue;
            desc = ResourceStrings.getStringById(R.string.I18N_COMMON_POWER_ON);
        } else if (operation == 2) {
            value = hotStandbyValue;
            desc = ResourceStrings.getStringById(R.string.I18N_COMMON_HOT_STANDBY);
        }
        // The chosen value is written as a two-byte field under the same parameter key string that
        // loadData reads its options from.
        byte[] command = ModbusUtils.buildOperationWriteFrame(getActivity(), "储能/开机/关机/热备", ByteUtils.longToBytes(value, 2), 1);
        AES128ModbusClient client = new AES128ModbusClient(BaseApp.getApplication());
        // Success and failure each show a toast, and onFinish dismisses the progress dialog.
        client.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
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
        // The progress text is the common progress label, a space, and the operation's name, for
        // example the progress label followed by the shutdown label.
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_FRAGMENT_MORE_PROGRESS) + " " + desc);
    }

    @Override
    protected void loadData() {
        // Logged at error level so the call shows up in the crash-report log.
        BuglyLog.e(tag,"lazyLoad");
        // Options map to commands by their description, parsed as an integer. 1 is power on, 0 is
        // shutdown and 2 is hot standby, and other numbers are ignored. A non-numeric description
        // throws NumberFormatException. With no options, all values stay -1 and sendPowerCommand
        // refuses to send.
        List<SelectOption> options = ModbusUtils.findSelectOptions(BaseApp.getApplication(), "储能/开机/关机/热备");
        if (options != null && options.size() > 0) {
            for (SelectOption option : options) {
                // An option whose description repeats an earlier one overwrites that value, so the
                // last match in list order wins.
                if(Integer.parseInt(option.getDesc()) == 1){
                    powerOnValue = option.getValue();
                }else if(Integer.parseInt(option.getDesc()) == 0){
                    shutdownValue = option.getValue();
                }else if(Integer.parseInt(option.getDesc()) == 2){
                    hotStandbyValue = option.getValue();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        BuglyLog.e(tag,"onResume");
        // The list is rebuilt on every resume, so changes to login level or connection made on
        // other screens show up when the user returns.
        loadItems();
    }
}
