/*
 * Reads the device's current fault over Bluetooth and lists it. onCreate builds the list and
 * queues a first read 300 ms later on messageHandler, and a pull-to-refresh queues the same read
 * at once. Each read checks that the screen is resumed and the link is connected, then sends one
 * Modbus command. On a 14-byte reply it replaces the shared faults list with a single Fault that
 * carries the parsed time and error code. Tapping an entry opens FaultDetailActivity, and
 * onDestroy drops any queued read.
 */
package com.torverel.sunaccess.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.fault.FaultAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.DateUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.bean.Fault;
import com.torverel.sunaccess.bean.ModbusClient;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OnlineFaultActivity extends BaseActivity {
    private ImageView backView;
    private TextView titleView;
    private ImageView optionView;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FaultAdapter faultAdapter;
    /**
     * This list is handed to the adapter once; each read then clears and refills it in place and
     * tells the adapter it changed.
     */
    private List<Fault> faults;
    private ModbusClient modbusClient;

    public static void start(Context context) {
        Intent starter = new Intent(context, OnlineFaultActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_fault);
        initViews();
        initData();
        initListeners();
        // The first read is posted as a message rather than called directly, so it goes through
        // the same resumed and connection checks as a manual refresh.
        messageHandler.sendEmptyMessageDelayed(0, 300);
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.iv_back);
        optionView = findViewById(R.id.iv_option);
        refreshLayout = findViewById(R.id.swipe_container);
        recyclerView = findViewById(R.id.rv_fault_list);
    }

    private void initData() {
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        titleView.setText(R.string.I18N_COMMON_ACTIVITY_ONLINE_FAULT);
        modbusClient = new ModbusClient(context);
        faultAdapter = new FaultAdapter(this, false);
        faults = new ArrayList<>();
        faultAdapter.setData(faults);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getResources()
                .getDrawable(R.drawable.shape_divider_line), false, true);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setAdapter(faultAdapter);
    }

    private void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        faultAdapter.setOnItemClickListener(new FaultAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Object item) {
                Fault fault = (Fault) item;
                FaultDetailActivity.start(context, fault);
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Sends the same message as the start-up read; handleMessage never looks at the
                // what value, so any message starts a read.
                messageHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * This Handler is created while the activity is being built on the main thread, so
     * handleMessage runs on that thread.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A message that arrives while the screen is not resumed, such as the delayed start-up
            // one after the user has left, only stops the spinner.
            if (!resumed) {
                refreshLayout.setRefreshing(false);
                return;
            }
            if (!MainApplication.getInstance().getBluetoothManager().isConnected()) {
                refreshLayout.setRefreshing(false);
                showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            //年
            byte[] command = CommandFactory.buildCommand(context, "故障/告警时间：年", 7);
            modbusClient.send(command, new ModbusClient.OnBufferCompleteCallback() {
                @Override
                public void onSuccess(byte[] value) {
                    BuglyLog.e(tag, "readDeviceTime=" + ByteUtils.toHexString(value));
                    // A null reply or a reply of any other length is dropped without notice, and
                    // the list keeps the fault it already had.
                    if (value != null && value.length == 14) {
                        Calendar calendar = DateUtils.parseTime(value);
                        byte[] bytes = new byte[2];
                        // The last two bytes of the 14, at indexes 12 and 13, hold the error code;
                        // they are turned into hex text, and createFault builds the Fault from
                        // that text.
                        System.arraycopy(value, 12, bytes, 0, 2);
                        String errorCode = ByteUtils.toHexString(bytes);
                        Fault fault = CommandFactory.createFault(errorCode);
                        fault.setTime(calendar);
                        // Clearing first keeps at most one fault in the list, the one from the
                        // latest successful read.
                        faults.clear();
                        faults.add(fault);
                        faultAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    BuglyLog.e(tag, "readDeviceTime failed, errorCode=" + errorCode);
                    showLongToast(getString(R.string.I18N_COMMON_RECORD_READ_FAILURE));
                }

                @Override
                public void onFinish() {
                    // Ends the pull-to-refresh indicator after success or failure; the start-up
                    // read never turns it on, so the isRefreshing check leaves it alone then.
                    if (refreshLayout != null && refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending start-up or refresh message so that handleMessage cannot run after the
        // activity is destroyed.
        messageHandler.removeCallbacksAndMessages(null);
    }
}
