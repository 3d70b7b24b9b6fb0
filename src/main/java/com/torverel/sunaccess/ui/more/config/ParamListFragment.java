/*
 * Reads and edits the parameter values of one menu category over a Modbus link. After the host
 * sets the category, setupAdapter shows its items and buildReadRegisters turns every item and ref
 * register into a short list of merged read blocks. startReading walks those blocks through the
 * handler, one request after another. Each reply is copied into the matching item registers by
 * updateRegisterValues, and the list refreshes as it goes. The host learns the end of a run
 * through RefreshCallback. Submitting an edit dialog writes the returned bytes into the same
 * registers and can start a fresh run.
 */
package com.torverel.sunaccess.ui.more.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torverel.common.util.ConfigStore;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.config.ParamAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.command.CommandFactory;
import com.torverel.sunaccess.base.BaseFragment;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.config.ControlType;
import com.torverel.sunaccess.bean.config.MenuCategory;
import com.torverel.sunaccess.bean.config.MenuItem;
import com.torverel.sunaccess.bean.config.Ref;
import com.torverel.sunaccess.bean.config.Register;
import com.torverel.sunaccess.widget.EditConfigItemDialog;
import com.torverel.sunaccess.widget.PromptConfigItemDialog;
import com.torverel.sunaccess.widget.SelectConfigItemDialog;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ParamListFragment extends BaseFragment {

    protected Context context;
    private View rootView;
    /**
     * The layout manager reads this every time the RecyclerView asks, so setCanScroll takes effect
     * without rebuilding anything.
     */
    private boolean canScroll = true;
    private MenuCategory category;
    private RefreshCallback listener;
    private RecyclerView recyclerView;
    private ParamAdapter adapter;
    /**
     * Holds the list from category.getItems(); updateRegisterValues replaces registers on these
     * items and the adapter displays this same list.
     */
    private List<MenuItem> menuItems;
    /**
     * Merged read blocks built by buildReadRegisters; null until setupAdapter runs with a
     * category.
     */
    private List<Register> registers;
    private ModbusClient modbusClient;
    // Number of the current read run; messages carry it in arg1.
    private int readRun;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached to the container here; the framework adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_param_list, container, false);
        context = getActivity();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        setupAdapter();
        bindListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    private void findViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_list);
    }

    private void setupAdapter() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return canScroll;
            }
        };
        recyclerView.setLayoutManager(layoutManager);
        // Without a category the adapter and register blocks stay null, so bindListeners returns
        // early and any read run ends on its first message.
        if (category != null) {
            menuItems = category.getItems();
            int userLevel = ConfigStore.getInstance(context).getInt("user_level");
            adapter = new ParamAdapter(context, userLevel);
            adapter.setData(menuItems);
            recyclerView.setAdapter(adapter);
            registers = buildReadRegisters(menuItems);
        }
    }

    // Collects the registers of all items and merges neighbouring ones of the same read type
    // into larger blocks, so they can be read with fewer requests.
    private List<Register> buildReadRegisters(List<MenuItem> menuItems) {
        List<Register> list = new ArrayList<>();
        for (MenuItem x : menuItems) {
            for (Ref r : x.getRefs()) {
                // The contains checks use Register's equals, so a register shared by several items
                // or refs is read only once.
                if (r.getRegister() != null && !list.contains(r.getRegister())) {
                    list.add(r.getRegister());
                }
            }
            if (x.getRegister() != null && !list.contains(x.getRegister())) {
                list.add(x.getRegister());
            }
        }
        if (list.size() > 1) {
            // The merge below compares each register only with its predecessor, so the list must
            // be in Register's own order first.
            Collections.sort(list);
        }
        List<Register> newList = new ArrayList<>();
        // A value of -1 means no block is open; resetting it forces the next register to open a
        // new block.
        int start_address = -1;
        for (int i = 0; i < list.size(); i++) {
            Register x = list.get(i);
            Register preX = null;
            if (i > 0) {
                preX = list.get(i - 1);
            }
            // Start a new block when the current one would grow too long
            if ((x.getAddress() + x.getLength() - start_address) > 38) {
                // For example, with a block opened at 100, a register at 136 of length 4 reaches
                // 140, a span of 40, which is over 38, so a new block starts at 136.
                start_address = -1;
            }
            // or when the read type changes or the gap to the previous register is too large
            if (preX != null) {
                if (preX.getReadType() == x.getReadType()) {
                    // For example, a previous register at 100 of length 2 ends at 102; one at 120
                    // leaves a gap of 18 and opens a new block, while one at 104 leaves 2 and
                    // joins.
                    if ((x.getAddress() - (preX.getAddress() + preX.getLength())) > 12) {
                        start_address = -1;
                    }
                } else {
                    start_address = -1;
                }
            }
            if (start_address < 0) {
                start_address = x.getAddress();
                // The block is a fresh Register copying only address, length and read type, so
                // growing its length later leaves the item registers untouched.
                Register r = new Register();
                r.setAddress(x.getAddress());
                r.setLength(x.getLength());
                r.setReadType(x.getReadType());
                newList.add(r);
            } else {
                Register r = newList.get(newList.size() - 1);
                // Length runs from the block start to the end of this register, e.g. block at 100
                // and register 104 of length 2 give 6; a block already reaching further keeps its
                // length.
                r.setLength(Math.max(r.getLength(), x.getAddress() + x.getLength() - r.getAddress()));
                newList.set(newList.size() - 1, r);
            }
        }
        return newList;
    }

    private void bindListeners() {
        if (adapter == null) {
            return;
        }
        // Taps are routed by position into menuItems, which the adapter was given in setupAdapter.
        adapter.setListener(new ParamAdapter.ParamItemListener() {
            @Override
            public void onItemClick(int position, boolean readOnly) {
                showItemDialog(position, readOnly);
            }
        });
    }

    private void showItemDialog(int position, boolean readOnly) {
        // A position beyond the current item list is ignored.
        if (menuItems != null && position < menuItems.size()) {
            final MenuItem item = menuItems.get(position);
            // The dialog is chosen by control type; any other type opens nothing.
            if (item.getControlType() == ControlType.NUMBER || item.getControlType() == ControlType.STRING) {
                new EditConfigItemDialog(context, item, new EditConfigItemDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean submit, byte[] value) {
                        if (submit) {
                            // The submitted bytes are spread over the item's own register range,
                            // so any other item or ref whose register lies inside that range shows
                            // the new value as well.
                            updateRegisterValues(item.getRegister().getAddress(), item.getRegister().getLength(), value);
                            adapter.notifyDataSetChanged();
                        }
                        // Items flagged for refresh start a whole new read run after a submit,
                        // replacing any run in progress.
                        if (submit && item.isRefresh()) {
                            startReading();
                        }
                    }
                }).show();
            } else if (item.getControlType() == ControlType.LIST) {
                new SelectConfigItemDialog(context, item, new SelectConfigItemDialog.OnItemClickListener() {
                    @Override
                    public void onClick(boolean submit, byte[] value) {
                        if (submit) {
                            updateRegisterValues(item.getRegister().getAddress(), item.getRegister().getLength(), value);
                            adapter.notifyDataSetChanged();
                        }
                        if (submit && item.isRefresh()) {
                            startReading();
                        }
                    }
                }).show();
            } else if (item.getControlType() == ControlType.SWITCH) {
                // Only the switch prompt receives readOnly; the edit and select dialogs are given
                // the item alone.
                new PromptConfigItemDialog(context, item, readOnly, null, new PromptConfigItemDialog.OnButtonClickListener() {
                    @Override
                    public void onClick(boolean submit, byte[] value) {
                        if (submit) {
                            updateRegisterValues(item.getRegister().getAddress(), item.getRegister().getLength(), value);
                            adapter.notifyDataSetChanged();
                        }
                        if (submit && item.isRefresh()) {
                            startReading();
                        }
                    }
                }).show();
            }
        }
    }

    /**
     * A new client is made per run, and message 0 starts at the first block; a call during a run
     * ends the earlier chain at its next step.
     */
    public void startReading() {
        // Raising the run number makes the handler drop every message still queued from the
        // previous run.
        readRun++;
        modbusClient = new ModbusClient(context);
        // Message what 0 is the first block index, and arg1 tags the message with this run.
        handler.obtainMessage(0, readRun, 0).sendToTarget();
    }

    // Copies the bytes of a read block (two bytes per register) into every item and ref
    // register that lies completely inside the block.
    private void updateRegisterValues(int address, int length, byte[] value) {
        // Nothing is done before setupAdapter has set menuItems, or when no bytes came back.
        if (menuItems == null || value == null) {
            return;
        }
        for (int i = 0; i < menuItems.size(); i++) {
            if (menuItems.get(i).getRegister() != null) {
                Register tmpReg = menuItems.get(i).getRegister();
                int tmpStartAddress = tmpReg.getAddress();
                int tmpRegLength = tmpReg.getLength();
                // Worked case: a block at 100 of length 6 with 12 bytes, and a register at 103 of
                // length 2. Since 103 ≥ 100 and 105 ≤ 106, copyFrom is 6 and 4 bytes are needed.
                // Because 6 + 4 ≤ 12, bytes 6 to 9 are copied.
                if (tmpStartAddress >= address && (tmpStartAddress + tmpRegLength) <= (address + length)) {
                    int tmpDataLength = value.length;
                    int tmpNeedLength = tmpRegLength * 2;
                    int copyFrom = (tmpStartAddress - address) * 2;
                    // A reply shorter than the block leaves registers past the received data
                    // unchanged.
                    if ((tmpNeedLength + copyFrom) <= tmpDataLength) {
                        byte[] dataBytes = new byte[tmpNeedLength];
                        System.arraycopy(value, copyFrom, dataBytes, 0, tmpNeedLength);
                        // The item keeps whatever Register setRegisterValue returns for these
                        // bytes.
                        Register x = Register.setRegisterValue(tmpReg, dataBytes);
                        menuItems.get(i).setRegister(x);
                    }
                }
            }
            // Ref registers follow the same containment and length rules, and refs without a
            // register are skipped.
            if (menuItems.get(i).getRefs() != null && menuItems.get(i).getRefs().size() > 0) {
                for (int j = 0; j < menuItems.get(i).getRefs().size(); j++) {
                    Register tmpReg = menuItems.get(i).getRefs().get(j).getRegister();
                    if (tmpReg == null) {
                        continue;
                    }
                    int tmpStartAddress = tmpReg.getAddress();
                    int tmpRegLength = tmpReg.getLength();
                    if (tmpStartAddress >= address && (tmpStartAddress + tmpRegLength) <= (address + length)) {
                        int tmpDataLength = value.length;
                        int tmpNeedLength = tmpRegLength * 2;
                        int copyFrom = (tmpStartAddress - address) * 2;
                        if ((tmpNeedLength + copyFrom) <= tmpDataLength) {
                            byte[] dataBytes = new byte[tmpNeedLength];
                            System.arraycopy(value, copyFrom, dataBytes, 0, tmpNeedLength);
                            Register x = Register.setRegisterValue(tmpReg, dataBytes);
                            menuItems.get(i).getRefs().get(j).setRegister(x);
                        }
                    }
                }
            }
        }
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public void setCategory(MenuCategory category) {
        this.category = category;
    }

    public void setListener(RefreshCallback listener) {
        this.listener = listener;
    }

    /**
     * The returned list carries the latest values read or submitted.
     */
    public List<MenuItem> getMenuItems() {
        return menuItems;
    }

    // Reads the register blocks one after another; msg.what is the index of the next block.
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message from an earlier run is dropped, which ends that chain.
            if (msg.arg1 != readRun) {
                return;
            }
            // An inactive fragment ends the run at once, reporting done without sending a request.
            if (!isActive) {
                if (listener != null) {
                    listener.onRefreshDone();
                }
            } else {
                // The connection is checked before every block, so a disconnect partway through
                // ends the run with a toast.
                if (!MainApplication.getInstance().getBluetoothService().isConnected()) {
                    if (listener != null) {
                        listener.onRefreshDone();
                    }
                    showToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                } else {
                    final int index = msg.what;
                    // The run is captured so the callbacks tag the next message with it; if
                    // startReading has run since, that message is dropped.
                    final int run = msg.arg1;
                    if (registers != null && index < registers.size()) {
                        Register x = registers.get(index);
                        BuglyLog.e(TAG, "Registers  address = " + x.getAddress() + ";length = " + x.getLength());
                        byte[] data = CommandFactory.buildReadCommand(registers.get(index));
                        modbusClient.send(data, new ModbusClient.OnBufferCompleteCallback() {
                            @Override
                            public void onSuccess(byte[] buffer) {
                                if (buffer != null && index < registers.size()) {
                                    updateRegisterValues(registers.get(index).getAddress(), registers.get(index).getLength(), buffer);
                                    handler.obtainMessage(index + 1, run, 0).sendToTarget();
                                    // The list is redrawn every fourth block (indexes 4, 8, 12 and
                                    // so on) so values appear during long runs; the final redraw
                                    // happens when the run ends.
                                    if (index > 0 && index % 4 == 0) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int what) {
                                // A failed block is skipped and its registers keep their previous
                                // values, so one bad reply does not stop the run.
                                handler.obtainMessage(index + 1, run, 0).sendToTarget();
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                    } else {
                        // Reaching the index past the last block ends the run, reporting done and
                        // redrawing the list once more.
                        if (listener != null) {
                            listener.onRefreshDone();
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onLoadData() {

    }

    /**
     * Implemented by the host to learn that a read run has ended, whether it completed, stopped or
     * never started.
     */
    public interface RefreshCallback {

        void onRefreshDone();

    }

}
