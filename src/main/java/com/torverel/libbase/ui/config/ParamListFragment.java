/*
 * Shows one category of device parameters as a list, reads their current values over Bluetooth
 * through Modbus frames, and writes the user's edits back. setupList takes the category's items,
 * flattening sections when needed, and merges their registers into a short list of read groups.
 * startReading then drives readHandler through those groups one message at a time, and
 * applyReadData slices each response into the items' registers before the list is redrawn. Tapping
 * an item opens a dialog chosen by its control type, and a confirmed value is written as a
 * register frame and then applied to the local items. setCategory must be called before
 * onActivityCreated, and startReading must run before a serial-number write, because that write
 * uses the client startReading creates.
 */
package com.torverel.libbase.ui.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bigkoo.pickerview.TimePickerView;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.adapter.config.ParamListAdapter;
import com.torverel.libbase.adapter.config.ParamSectionListAdapter;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.config.ControlType;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.MenuItem;
import com.torverel.libbase.bean.config.Ref;
import com.torverel.libbase.bean.config.Register;
import com.torverel.libbase.bean.config.SectionItem;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.widget.EditConfigItemDialog;
import com.torverel.libbase.widget.EditSnDialog;
import com.torverel.libbase.widget.PromptConfigItemDialog;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libbase.widget.SelectConfigItemDialog;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 参数列表 fragment
 */
public class ParamListFragment extends BaseFragment {

    /**
     * Activity captured in onCreateView; adapters, dialogs and the read client are all built with
     * it.
     */
    protected Context context;
    private View rootView;

    private TextView emptyHint;
    private RecyclerView recyclerView;
    /**
     * Stays null when no category was set, so every use outside the read loop checks it first.
     */
    private ParamListAdapter adapter;

    private MenuCategory category;
    private List<SectionItem> sectionItems;
    /**
     * Flat list of every item, including items taken out of sections; applyReadData updates
     * registers on the MenuItem objects in this list.
     */
    private List<MenuItem> menuItems;
    /**
     * Merged read groups, not the items' own registers; readHandler uses msg.what as an index into
     * this list.
     */
    private List<Register> registers;

    /**
     * Read by the layout manager on every scroll check, so changing it takes effect without
     * rebuilding the list.
     */
    private boolean scrollEnabled = true;

    /**
     * Created by startReading and shared by the read loop, writeStringValue and verifySn; it is
     * null until startReading has run.
     */
    private AES128ModbusClient modbusClient;
    /**
     * Retry counter shared by the read loop and the serial-number write; each path resets it to 0
     * on success or before starting.
     */
    private int retryCount = 0;

    private OnReadFinishListener readFinishListener;
    private OnItemChangeListener itemChangeListener;
    /**
     * 暂存序列号条目，扫码结果回传用
     */
    private MenuItem pendingItem;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the container adds the view itself.
        rootView = inflater.inflate(R.layout.libblebase_fragment_param_list, container, false);
        // Set here so that it is ready before onActivityCreated builds the list and adapter.
        context = getActivity();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: initViews finds recyclerView, setupList needs it to install the layout
        // manager and creates the adapter, and bindAdapterListener needs that adapter.
        initViews();
        setupList();
        bindAdapterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment visible so that readHandler keeps going; while it is not visible, the
        // next read message ends the pass.
        setUserVisible(true);
    }

    @Override
    protected void loadData() {
    }

    /**
     * 初始化列表组件
     */
    private void initViews() {
        // This hint is hidden once a read pass reaches its end.
        emptyHint = (TextView) rootView.findViewById(R.id.tv_item_bg);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_list);
    }

    /**
     * 设置列表数据
     */
    private void setupList() {
        // Anonymous manager that defers vertical scrolling to the scrollEnabled field on each
        // call.
        LinearLayoutManager manager = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return scrollEnabled;
            }
        };

        recyclerView.setLayoutManager(manager);

        // Without a category, adapter, menuItems and registers stay null and the list remains
        // empty.
        if (category == null) {
            return;
        }

        sectionItems = category.getSectionItems();
        menuItems = category.getItems();

        // The user level comes from preferences and is handed to whichever adapter is built.
        int userLevel = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        // A category with any sections is shown with the section adapter; otherwise its flat items
        // are shown.
        if (sectionItems.size() != 0) {
            adapter = new ParamSectionListAdapter(context, userLevel);
            adapter.setItems(sectionItems);
        } else {
            adapter = new ParamListAdapter(context, userLevel);
            adapter.setItems(menuItems);
        }
        recyclerView.setAdapter(adapter);
        registers = new ArrayList<>();
        // Read groups come from the flat items whenever there are any. Only when there are none
        // are the section items flattened into menuItems.
        if (menuItems != null && !menuItems.isEmpty()) {
            registers = buildReadRegisters(menuItems);
        } else {
            menuItems = new ArrayList<>();
            // Each section's groups are built on their own and appended, so no group spans two
            // sections.
            for (SectionItem section : sectionItems) {
                List<MenuItem> items = section.getItems();
                menuItems.addAll(items);
                List<Register> list = buildReadRegisters(items);
                // 合并 Register
                registers.addAll(list);
            }
        }
    }

    /**
     * 构建需要读取的 Register 列表
     */
    private List<Register> buildReadRegisters(List<MenuItem> menuItems) {
        List<Register> list = new ArrayList<>();
        // Collects each distinct register once, using Register equality: first the item's refs,
        // then the item's own register.
        for (MenuItem item : menuItems) {
            // 将轮询项加入 list 里面
            for (Ref ref : item.getRefs()) {
                if (ref.getRegister() != null && !list.contains(ref.getRegister())) {
                    list.add(ref.getRegister());
                }
            }
            if (item.getRegister() != null && !list.contains(item.getRegister())) {
                list.add(item.getRegister());
            }
        }

        // 排序，便于合并相邻的 Register
        if (list.size() > 1) {
            // Sorts by Register's natural ordering; the merge loop below only compares each
            // register with the one just before it in this order.
            Collections.sort(list);
        }

        List<Register> readRegisters = new ArrayList<>();
        // First address of the open group; -1 means no group is open.
        int startAddress = -1;

        // 根据 Register 地址合并相邻的读取
        for (int i = 0; i < list.size(); i++) {
            Register register = list.get(i);

            Register preRegister = null;
            if (i > 0) {
                preRegister = list.get(i - 1);
            }

            // Closes the group when it would reach past 38 registers from its start. Example: a
            // group opened at 100 plus a register at 130 of length 10 gives 130 + 10 - 100 = 40,
            // so a new group starts at 130. When no group is open, the reset changes nothing.
            if (register.getAddress() + register.getLength() - startAddress > 38) {
                // 超过单次读取的最大寄存器数量，重新分组
                startAddress = -1;
            }

            // Also starts a new group when the read type changes or the gap after the previous
            // register's end is more than 12. Example: previous at 100 of length 2 ends at 102; a
            // register at 115 gives 13 and is split off, while one at 114 gives 12 and joins.
            if (preRegister != null && (preRegister.getReadType() != register.getReadType() || register.getAddress() - (preRegister.getAddress() + preRegister.getLength()) > 12)) {
                startAddress = -1;
            }

            // A new group copies address, length and read type into a fresh Register, so the
            // items' registers are never changed by merging.
            if (startAddress < 0) {
                startAddress = register.getAddress();
                Register reg = new Register();
                reg.setAddress(register.getAddress());
                reg.setLength(register.getLength());
                reg.setReadType(register.getReadType());
                readRegisters.add(reg);
            } else {
                Register reg = readRegisters.get(readRegisters.size() - 1);
                // Extend the open group to end at this register unless it already ends later. For
                // example, a group at 100 of length 2 plus a register at 105 of length 1 gives
                // length 105 + 1 - 100 = 6. Gap registers 102 to 104 are read too.
                reg.setLength(Math.max(reg.getLength(), register.getAddress() + register.getLength() - reg.getAddress()));
                readRegisters.set(readRegisters.size() - 1, reg);
            }

        }
        // Each returned group is one read request: one address, one length, one read type.
        return readRegisters;
    }

    /**
     * 设置适配器的监听，监听参数设置操作
     */
    private void bindAdapterListener() {
        // No category means no adapter and nothing to listen to.
        if (adapter == null) {
            return;
        }
        adapter.setListener(new ParamListAdapter.OnParamClickListener() {
            @Override
            public void onItemToggled(MenuItem menuItem, boolean check) {
                // The check state only matters for the switch dialog.
                showControlDialog(menuItem, check);
            }
        });
    }

    /**
     * 展示参数设置弹窗
     */
    private void showControlDialog(final MenuItem item, boolean check) {
        // Opens the editor that matches the item's control type; control types not tested below do
        // nothing.
        if (item.getControlType() == ControlType.NUMBER) {
            // 数字型控件
            EditConfigItemDialog configItemDialog = new EditConfigItemDialog(context, item, new EditConfigItemDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean result, byte[] bytes) {
                    // On confirm, the dialog's bytes are applied to the item's own register range.
                    // Any other item or ref lying wholly inside that range is updated as well,
                    // before the list is redrawn.
                    if (result) {
                        applyReadData(item.getRegister().getAddress(), item.getRegister().getLength(), bytes);
                        adapter.reset();
                        adapter.notifyDataSetChanged();
                    }
                    // Items flagged for refresh start a whole new read pass from group 0 with a
                    // new client.
                    if (result && item.isRefresh()) {
                        startReading();
                    }
                    // The listener is told the outcome whether or not the user confirmed.
                    if (itemChangeListener != null) {
                        itemChangeListener.onItemChanged(result, item);
                    }
                }
            });
            configItemDialog.show();
            return;
        }
        if (item.getControlType() == ControlType.STRING) {
            //SN类型
            pendingItem = item;
            // The dialog opens with the register's current value as its text.
            showSnDialog(item, item.getRegister().getValue());
            return;
        }
        if (item.getControlType() == ControlType.LIST) {
            // 列表类控件
            SelectConfigItemDialog configItemDialog = new SelectConfigItemDialog(context, item, new SelectConfigItemDialog.OnItemClickListener() {
                @Override
                public void onClick(boolean result, byte[] bytes) {
                    if (result) {
                        applyReadData(item.getRegister().getAddress(), item.getRegister().getLength(), bytes);
                        adapter.reset();
                        adapter.notifyDataSetChanged();
                    }
                    if (result && item.isRefresh()) {
                        startReading();
                    }

                    if (itemChangeListener != null) {
                        itemChangeListener.onItemChanged(result, item);
                    }
                }
            });
            configItemDialog.show();
            return;
        }
        if (item.getControlType() == ControlType.SWITCH) {
            // 开关型对话框
            PromptConfigItemDialog configItemDialog = new PromptConfigItemDialog(context, item, check, null, new PromptConfigItemDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean result, byte[] bytes) {
                    if (result) {
                        applyReadData(item.getRegister().getAddress(), item.getRegister().getLength(), bytes);
                        adapter.reset();
                        adapter.notifyDataSetChanged();
                    }
                    if (result && item.isRefresh()) {
                        startReading();
                    }

                    if (itemChangeListener != null) {
                        itemChangeListener.onItemChanged(result, item);
                    }
                }
            });
            configItemDialog.show();
            return;
        }
        if (item.getControlType() == ControlType.BUTTON) {
            // 按钮型对话框
            PromptDialog dialog = new PromptDialog(getActivity(),
                    ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
                    ResourceStrings.getFormattedById(R.string.I18N_COMMON_CONFIRM_SELF_TEST, item.getDescription()),
                    new PromptDialog.OnButtonClickListener() {
                        @Override
                        public void onClick(boolean result, int button) {
                            if (result) {
                                // Writes only when the user confirms the prompt.
                                pressButton(item);
                            }
                            if (itemChangeListener != null) {
                                itemChangeListener.onItemChanged(result, item);
                            }
                        }
                    });

            dialog.show();
            return;
        }
        if (item.getControlType() == ControlType.DATE) {
            // 时间型对话框
            String type = item.getDateAttri().getDesFormatter();

            // The display formatter decides which picker columns appear; the source formatter
            // below decides what is sent to the device.
            boolean[] timeTypeBool = PickerUtils.parseTimeType(type);

            // The picker is limited to the years 2000 to 2099.
            TimePickerView pvTime = PickerUtils.createTimePickerWithRange(getActivity(), 2000, 2099, timeTypeBool, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    String format = item.getDateAttri().getSrcFormatter();
                    // Formats the chosen date with the source pattern into a digit string, turns
                    // it into bytes and writes them through writeBytesValue.
                    String timeDigits = new SimpleDateFormat(format).format(date.getTime());
                    byte[] bytes = PickerUtils.parseDigitsToBytes(timeDigits);
                    writeBytesValue(item, bytes);
                }
            });
            // The picker opens at the register's stored value, decoded from its hex string with
            // the same source pattern.
            Calendar calendar = DateUtil.parseBcdDateLoose(ByteUtils.hexStringToBytes(item.getRegister().getValue()),
                    item.getDateAttri().getSrcFormatter());
            pvTime.setDate(calendar);
            pvTime.show();
            return;
        }
        if (item.getControlType() == ControlType.ZONE) {
            // 时区对话框
            boolean[] timeTypeBool = {true, true, true, true, true, true};
            TimePickerView pvTime = PickerUtils.createTimePickerWithRange(getActivity(), 2000, 2099, timeTypeBool, new TimePickerView.OnTimeSelectListener() {
                @Override
                public void onTimeSelect(Date date, View v) {
                    // The chosen date becomes a count of seconds since 2000 and is written as a
                    // 4-byte number.
                    String registerValue = DateUtil.toSecondsSince2000(date);
                    writeNumberValue(item, registerValue);
                }
            });
            String value = item.getRegister().getValue();
            value = DateUtil.secondsSince2000ToDateString(value);
            String year = value.split("-")[0];
            // A stored year of 2099 makes the picker open at the current time instead of the
            // stored value.
            if ("2099".equals(year)) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            }
            Calendar calendar = DateUtil.parseToCalendar(value);
            pvTime.setDate(calendar);
            pvTime.show();
        }
    }


    /**
     * 写入数字型
     *
     * @param item
     * @param data
     */
    private void writeNumberValue(final MenuItem item, String data) {
        // Writes are refused while Bluetooth is disconnected; a toast is shown instead.
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
            dismissProgressDialog();
            return;
        }
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_FRAGMENT_MORE_PROGRESS) + " " + item.getDescription());
        // Parses the text as a long and packs it into 4 bytes; text that is not a number makes
        // Long.parseLong throw NumberFormatException.
        final byte[] bytes = ByteUtils.longToBytes(Long.parseLong(data), 4);
        byte[] command = ModbusUtils.buildRegisterWriteFrame(item.getRegister(), bytes);
        // Uses its own client, separate from the read-loop field.
        AES128ModbusClient modbusClient = new AES128ModbusClient(BaseApp.getApplication());
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                // On success the written bytes are applied locally without reading them back, and
                // the list is redrawn.
                applyReadData(item.getRegister().getAddress(), item.getRegister().getLength(), bytes);
                adapter.reset();
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(int error) {
                SettingUtils.showSetFailure(context, item.getDescription(), error);
            }

            @Override
            public void onFinish() {
                // Dismisses the progress shown above after either success or failure.
                dismissProgressDialog();
            }
        });
    }

    /**
     * 展示序列号对话框
     *
     * @param sn
     */
    private void showSnDialog(MenuItem item, String sn) {
        // The dialog returns the entered text as tag when the user confirms.
        EditSnDialog snDialog = new EditSnDialog(context, item.getDescription(), sn, new EditSnDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean result, String tag) {
                if (result) {
                    // Resets the counter so that the new write gets its full three retries.
                    retryCount = 0;
                    showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING));
                    // The progress dialog stays up across the write, any retries and the
                    // read-back, until verifySn finishes.
                    writeStringValue(item, tag);
                }
            }

            @Override
            public void onScanClick() {
                // Asks for camera permission, then opens the scan screen with request code 301;
                // onActivityResult handles the result. A denial does nothing.
                ContextHolder.requestPermission(getActivity(), "android.permission.CAMERA", new ContextHolder.PermissionCallback() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        ARouter.getInstance()
                                .build("/LibBleBase/ScanQRCodeActivity")
                                .navigation(getActivity(), 301);
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {

                    }
                });

            }
        });
        snDialog.show();
    }

    /**
     * 写入字符串
     *
     * @param item
     * @param data
     */
    private void writeStringValue(final MenuItem item, final String data) {
        // The value goes into a 20-byte buffer padded with zeros; longer input is cut at 20 bytes.
        // Example: "AB12" fills 4 bytes and leaves 16 zeros.
        byte[] bytes = new byte[20];
        byte[] sn = data.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(sn, 0, bytes, 0,
                sn.length < 20
                        ? sn.length : 20);

        byte[] command = ModbusUtils.buildRegisterWriteFrame(item.getRegister(), bytes);
        // Uses the shared client from startReading, not a fresh one.
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                retryCount = 0;
                // A successful write is followed by a read-back check.
                verifySn(item, data);
            }

            @Override
            public void onFailure(int error) {
                // Up to three retries, each first setting MTU 20 on the shared client, which keeps
                // that setting afterwards. The fourth failure dismisses the progress and reports
                // the error.
                if (retryCount < 3) {
                    modbusClient.setMtu(20);
                    retryCount++;
                    writeStringValue(item, data);
                } else {
                    dismissProgressDialog();
                    SettingUtils.showSetFailure(context, item.getDescription(), error);
                }
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * 校验序列号合法性
     *
     * @param item
     * @param data
     */
    private void verifySn(MenuItem item, String data) {
        // Reads the same register back to compare it with what was written.
        byte[] command = ModbusUtils.buildRegisterReadFrame(item.getRegister());
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                if (bytes != null) {
                    String sn = new String(bytes, StandardCharsets.UTF_8);
                    // Cuts the string at the first zero byte, which drops the padding added by
                    // writeStringValue. The byte index serves as a character index, and the two
                    // match for single-byte text.
                    for (int i = 0; i < bytes.length; i++) {
                        byte value = bytes[i];
                        if (value == 0) {
                            sn = sn.substring(0, i);
                            break;
                        }
                    }
                    BuglyLog.e(tag, "序列号：" + sn + "------" + data);
                    // Accepts only a non-empty read-back equal to the entered text. It then
                    // applies the bytes locally and stores the trimmed value through
                    // setPendingAddress.
                    if (!TextUtils.isEmpty(sn) && sn.equals(data)) {
                        applyReadData(item.getRegister().getAddress(), item.getRegister().getLength(), bytes);
                        adapter.reset();
                        adapter.notifyDataSetChanged();
                        BaseApp.getInstance().setPendingAddress(sn.trim());
                        SettingUtils.showSetSuccess();
                    } else {
                        // A mismatch or a null response goes to this callback's own onFailure,
                        // which ignores the code and shows a generic failure.
                        onFailure(4);
                    }
                } else {
                    onFailure(4);
                }
            }

            @Override
            public void onFailure(int error) {
                SettingUtils.showSetFailed();
            }

            @Override
            public void onFinish() {
                // Closes the progress opened in showSnDialog, after either outcome.
                dismissProgressDialog();
            }
        });
    }

    /**
     * 写入字节型
     *
     * @param item
     * @param bytes
     */
    private void writeBytesValue(final MenuItem item, final byte[] bytes) {
        // Same flow as writeNumberValue, except that the caller supplies bytes already encoded.
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
            dismissProgressDialog();
            return;
        }
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_FRAGMENT_MORE_PROGRESS) + " " + item.getDescription());
        byte[] command = ModbusUtils.buildRegisterWriteFrame(item.getRegister(), bytes);
        AES128ModbusClient modbusClient = new AES128ModbusClient(BaseApp.getApplication());
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] response) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
                applyReadData(item.getRegister().getAddress(), item.getRegister().getLength(), bytes);
                adapter.reset();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int error) {
                SettingUtils.showSetFailure(context, item.getDescription(), error);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Writes the button's fixed value as 2 bytes. Nothing is applied locally, because a button has
     * no stored value to show.
     */
    private void pressButton(final MenuItem item) {
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
            dismissProgressDialog();
            return;
        }
        long value = item.getButtonAttri().getValue();
        byte[] bytes = ByteUtils.longToBytes(value, 2);
        byte[] command = ModbusUtils.buildRegisterWriteFrame(item.getRegister(), bytes);
        AES128ModbusClient modbusClient = new AES128ModbusClient(BaseApp.getApplication());
        modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_SUCCESSED);
            }

            @Override
            public void onFailure(int error) {
                showToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                dismissProgressDialog();
            }
        });
        // The progress dialog is shown after the command has been handed to the client; onFinish
        // dismisses it.
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_FRAGMENT_MORE_PROGRESS) + " " + item.getDescription());
    }

    /**
     * 开始读取设备参数
     */
    public void startReading() {
        // Each pass gets a new client and starts at group 0.
        modbusClient = new AES128ModbusClient(context);
        readHandler.sendEmptyMessage(0);
    }

    @SuppressLint("HandlerLeak")
    private Handler readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Leaving the screen ends the pass, and the finish listener is still told.
            if (!isUserVisible()) {
                if (readFinishListener != null) {
                    readFinishListener.onReadFinish();
                }
                return;
            }

            // A lost connection ends the pass with a toast.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                if (readFinishListener != null) {
                    readFinishListener.onReadFinish();
                }
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }

            final int index = msg.what;
            // Reached after the last group, or at once when there are no groups because no
            // category was set.
            if (registers == null || index >= registers.size()) {
                BuglyLog.e(tag, "寄存器组全部读取完毕！");
                if (readFinishListener != null) {
                    readFinishListener.onReadFinish();
                }
                // Without a category there is no adapter to redraw.
                if (adapter != null) {
                    adapter.reset();
                    adapter.notifyDataSetChanged();
                }
                emptyHint.setVisibility(View.GONE);
            } else {
                final Register register = registers.get(index);
                BuglyLog.e(tag, "Registers  address = " + register.getAddress() + ";length = " + register.getLength());
                byte[] frame = ModbusUtils.buildRegisterReadFrame(registers.get(index));
                modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // 设置读取的数据
                        if (bytes != null && (bytes.length == register.getLength() * 2)) {
                            retryCount = 0;
                            applyReadData(registers.get(index).getAddress(), registers.get(index).getLength(), bytes);
                            readHandler.sendEmptyMessage(index + 1);
                            // Redraws only at every fourth group, for example indexes 4, 8 and 12,
                            // to limit refreshes; the end of the pass always redraws.
                            if (index > 0 && index % 4 == 0) {
                                adapter.reset();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            onFailure(-500);
                        }

                    }

                    @Override
                    public void onFailure(int error) {
                        // Repeats the same group after 500 ms, up to three times. After that the
                        // group is skipped, and its items keep their old values.
                        if (retryCount < 3) {
                            retryCount++;
                            readHandler.sendEmptyMessageDelayed(index, 500);
                        } else {
                            retryCount = 0;
                            readHandler.sendEmptyMessage(index + 1);
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                });
            }
        }
    };

    /**
     * 将蓝牙读取到的数据设置进 Register
     *
     * @param addr   起始地址
     * @param regCnt 寄存器数量
     * @param data   数据
     */
    private void applyReadData(int addr, int regCnt, byte[] data) {
        // Overwrites each item register and ref register that lies wholly inside addr to addr +
        // regCnt; registers that only partly overlap are left alone. Example: addr 100, regCnt 6
        // and an item at 103 of length 2 take bytes 6 to 9, since 103 + 2 <= 106.
        if (menuItems == null || data == null) {
            return;
        }
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getRegister() != null) {
                Register register = menuItems.get(i).getRegister();
                int startAddr = register.getAddress();
                int startLen = register.getLength();
                if (startAddr >= addr && startAddr + startLen <= addr + regCnt) {
                    int dataLen = data.length;
                    int needLen = startLen * 2;
                    // Two bytes per register, counted from the start of the block.
                    int startIndex = (startAddr - addr) * 2;
                    // Skips the copy if the data is shorter than the range claims.
                    if (startIndex + needLen <= dataLen) {
                        byte[] newData = new byte[needLen];
                        System.arraycopy(data, startIndex, newData, 0, needLen);
                        // Register.setRegisterValue builds the register that replaces the old one
                        // on the item.
                        Register newRegister = Register.setRegisterValue(register, newData);
                        menuItems.get(i).setRegister(newRegister);
                    }
                }
            }

            //刷新refs
            if (menuItems.get(i).getRefs() != null && menuItems.get(i).getRefs().size() > 0) {
                for (int j = 0; j < menuItems.get(i).getRefs().size(); j++) {
                    Register register = menuItems.get(i).getRefs().get(j).getRegister();
                    if (register == null) {
                        continue;
                    }
                    int startAddr = register.getAddress();
                    int startLen = register.getLength();
                    if (startAddr >= addr && startAddr + startLen <= addr + regCnt) {
                        int dataLen = data.length;
                        int needLen = startLen * 2;
                        int startIndex = (startAddr - addr) * 2;
                        if (startIndex + needLen <= dataLen) {
                            byte[] newData = new byte[needLen];
                            System.arraycopy(data, startIndex, newData, 0, needLen);
                            Register newRegister = Register.setRegisterValue(register, newData);
                            menuItems.get(i).getRefs().get(j).setRegister(newRegister);
                        }
                    }

                }
            }
        }
    }

    /**
     * 设置列表是否可以滑动
     *
     * @param scrollEnabled true 可以滑动；否则不可以滑动
     */
    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    /**
     * Must be called before onActivityCreated; a later call does not rebuild the list.
     */
    public void setCategory(MenuCategory category) {
        this.category = category;
    }

    public void setReadFinishListener(OnReadFinishListener listener) {
        readFinishListener = listener;
    }

    /**
     * Flat list that includes the items taken out of sections; it is null before setupList runs or
     * when no category was set.
     */
    public List<MenuItem> getMenuItems() {
        return menuItems;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 301 matches the code used when opening the scan screen; the scanned text comes back in
        // the "sn" extra and reopens the dialog for pendingItem.
        if (requestCode == 301 && resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("sn");
            //重新打开并更新结果
            showSnDialog(pendingItem, result);
            return;
        }
    }

    public interface OnReadFinishListener {
        /**
         * 读取结束时回调，包括全部读取完毕、页面不可见或蓝牙断开。
         */
        void onReadFinish();
    }

    /**
     * Called from every dialog callback in showControlDialog, whether or not the user confirmed.
     */
    public interface OnItemChangeListener {
        /**
         * 当列表项弹窗操作结束时的回调
         *
         * @param result 弹窗操作结果
         * @param item   修改的对象
         */
        void onItemChanged(boolean result, MenuItem item);
    }

}
