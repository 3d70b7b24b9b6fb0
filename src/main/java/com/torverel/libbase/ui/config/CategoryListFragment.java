/*
 * Lists the subcategories of one menu and fills in their register values by reading the device
 * over Modbus. Once the views are ready, setupRecyclerView collects the distinct registers that
 * the subcategories reference and merges nearby ones into fewer read blocks. startReading then
 * walks those blocks one at a time: handler2 receives a block index and sends a read frame, and
 * every reply, whether success or failure, posts the next index. Each reply is cut into the
 * registers it fully contains. The walk ends, and tells the load listener, when the blocks run
 * out, the fragment is not visible, or Bluetooth is disconnected.
 */
package com.torverel.libbase.ui.config;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torverel.libbase.adapter.config.CategoryListAdapter;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseFragment;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.config.MenuCategory;
import com.torverel.libbase.bean.config.Ref;
import com.torverel.libbase.bean.config.Register;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 显示参数分类
 */

public class CategoryListFragment extends BaseFragment {
    private CategoryListAdapter adapter;
    private TextView emptyView;
    private CategoryListAdapter.OnCategoryClickListener itemClickListener;
    private MenuCategory category;
    private List<MenuCategory> categories;
    private View rootView;
    private RecyclerView recyclerView;
    private Activity activity;
    private AES128ModbusClient client;
    private List<Register> registers;
    private LoadFinishedListener loadListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.libblebase_fragment_category_list, container);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        findViews();
        setupRecyclerView();
        // bindAdapter must follow setupRecyclerView, which creates the adapter. A click listener
        // set on the fragment after this call is never passed on to the adapter.
        bindAdapter();
    }

    private void findViews() {
        emptyView = (TextView) rootView.findViewById(R.id.tv_category_bg);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_list);
    }

    private void setupRecyclerView() {
        activity = getActivity();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new CategoryListAdapter(activity);
        recyclerView.setAdapter(adapter);
        // category is normally set through setCategory before this; without it the list stays
        // empty. The registers to read come from its subcategories.
        categories = category != null ? category.getCategories() : new ArrayList<MenuCategory>();
        adapter.setItems(categories);
        // The merged blocks are built once here, and every later read run reuses them.
        registers = mergeRegisters(categories);
    }

    private List<Register> mergeRegisters(List<MenuCategory> categories) {
        //相邻两寄存器的间隔在(registerTouchPitch)以内则合并一次读出
        final int registerTouchPitch = 12;
        final int inverseRegTouchPitch = 38; // 一次合并读取的最大跨度
        List<Register> allRegs = new ArrayList<>();
        for (MenuCategory cat : categories) {
            List<Ref> refs = cat.getRefs();
            for (int j = 0; j < refs.size(); j++) {
                if (refs.get(j).getRegister() != null && !allRegs.contains(refs.get(j).getRegister()))
                    allRegs.add(refs.get(j).getRegister());
            }
        }
        // The gap checks below compare each register with the one before it in this sorted order.
        if (allRegs.size() > 1) Collections.sort(allRegs);
        List<Register> mergedRegs = new ArrayList<>();
        // ADDR_START is the start address of the block being built; -1 means the next register
        // starts a new block.
        int ADDR_START = -1;
        for (int i = 0; i < allRegs.size(); i++) {
            Register prevReg = i > 0 ? allRegs.get(i - 1) : null;
            Register reg = allRegs.get(i);
            // Worked example with one read type: registers 100 (length 2) and 110 (length 4) form
            // one block of length 14, because 110 is 8 past 102 and 114 is 14 past 100. Register
            // 130 (length 2) is 16 past 114, so it starts a new block of length 2.
            if (reg.getAddress() + reg.getLength() - ADDR_START > inverseRegTouchPitch)
                ADDR_START = -1;
            if (prevReg != null && (prevReg.getReadType() != reg.getReadType()
                    || (reg.getAddress() - (prevReg.getAddress() + prevReg.getLength())) > registerTouchPitch))
                ADDR_START = -1;    //读取类型不同或间隔过大则重启合并
            if (ADDR_START < 0) {
                ADDR_START = reg.getAddress();
                Register r = new Register();
                r.setAddress(reg.getAddress());
                r.setLength(reg.getLength());
                r.setReadType(reg.getReadType());
                mergedRegs.add(r);
            } else {
                Register r = mergedRegs.get(mergedRegs.size() - 1);
                // Math.max keeps the block length unchanged when a register ends inside the block
                // that is already covered.
                r.setLength(Math.max(r.getLength(), reg.getAddress() + reg.getLength() - r.getAddress()));
                mergedRegs.set(mergedRegs.size() - 1, r);
            }
        }
        return mergedRegs;
    }

    public void startReading() {
        // A new client is created for each read run.
        client = new AES128ModbusClient(activity);
        handler2.sendEmptyMessage(0);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler2 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the index of the merged block to read next; startReading begins at
            // 0.
            final int position = msg.what;
            // Returning here without posting a message ends the chain.
            if (!isUserVisible()) {
                if (null != loadListener) loadListener.onLoadFinished();
                return;
            }
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                if (null != loadListener) loadListener.onLoadFinished();
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }

            // Past the last block, the whole list is redrawn with the values read and the
            // empty-state text is hidden.
            if (registers == null || position >= registers.size()) {
                if (null != loadListener) loadListener.onLoadFinished();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
                return;
            }

            Register register = registers.get(position);
            BuglyLog.e(tag, "Registers  address = " + register.getAddress() + ";length = " + register.getLength());

            byte[] bytes = ModbusUtils.buildRegisterReadFrame(registers.get(position));
            // Every outcome posts the next index, so an empty or failed reply skips its block
            // instead of halting the run.
            client.sendCommand(bytes, new ModbusClient.OnBufferCompleteCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onSuccess(final byte[] value) {
                    if (value != null && position < registers.size()) {
                        applyReadValues(registers.get(position).getAddress(),
                                registers.get(position).getLength(), value);
                        handler2.sendEmptyMessage(position + 1);
                        // Blocks 4, 8 and so on also redraw the list, so values appear during a
                        // long read.
                        if (position > 0 && position % 4 == 0) adapter.notifyDataSetChanged();
                    } else {
                        handler2.sendEmptyMessage(position + 1);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    handler2.sendEmptyMessage(position + 1);
                }
            });
        }

    };

    /**
     * base and length are the block's start address and register count; values holds the reply
     * data at two bytes per register.
     */
    private void applyReadValues(int base, int length, byte[] values) {
        if (categories == null || values == null) return;

        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getRefs() != null && categories.get(i).getRefs().size() > 0) {
                for (int j = 0; j < categories.get(i).getRefs().size(); j++) {
                    Register register = categories.get(i).getRefs().get(j).getRegister();
                    if (register == null) continue;
                    int regAddr = register.getAddress();
                    int regLen = register.getLength();

                    // 只处理完全包含于读出邮包区域的寄存器，否则可能越界
                    if ((regAddr >= base) && (regAddr + regLen <= base + length)) {
                        int valuesLen = values.length;
                        byte[] bytes = new byte[regLen * 2];
                        // Example: with base 100, a register at 104 of length 2 takes bytes 8 to
                        // 11 of the reply.
                        int actualPosition = (regAddr - base) * 2;
                        // A reply shorter than expected leaves the registers beyond its end
                        // unchanged.
                        if (actualPosition + regLen * 2 <= valuesLen) {
                            System.arraycopy(values, actualPosition, bytes, 0, regLen * 2);
                            Register reg = Register.setRegisterValue(register, bytes);
                            // The ref's register is replaced by the result of setRegisterValue,
                            // which holds the newly read bytes.
                            categories.get(i).getRefs().get(j).setRegister(reg);
                        }
                    }
                }
            }
        }
    }

    private void bindAdapter() {
        adapter.setListener(itemClickListener);
    }

    public void setCategory(MenuCategory category) {
        this.category = category;
    }

    public void setItemClickListener(CategoryListAdapter.OnCategoryClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setLoadListener(LoadFinishedListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    protected void loadData() {
        // Only the activity reference is refreshed here; reading starts through startReading.
        activity = getActivity();
    }

    /**
     * Called whenever handler2 stops a read run, whether it was hidden, disconnected or finished,
     * so the host can clear its busy state.
     */
    public interface LoadFinishedListener {
        void onLoadFinished();
    }
}
