/*
 * Reads and edits a group of advanced device parameters through a Modbus client, shown as rows
 * with four on/off switches and seven value items. On creation and on each pull-to-refresh, a
 * Handler runs a fixed chain of reads. The chain goes through messages 0 to 3, each step posts the
 * next from its callback, and the last step hides the refresh spinner. Switch changes are written
 * at once through ResultNotifier, and two of the switches also enable or disable the rows that
 * depend on them. While the spinner shows, clicks and switch changes are refused so user edits
 * cannot overlap the read chain.
 */
package com.torverel.sunaccess.ui.more;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.ResultNotifier;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.SelectOption;
import com.torverel.sunaccess.widget.VerticalSwipeRefreshLayout;
import com.tencent.bugly.crashreport.BuglyLog;

/**
 * One instance serves as the click listener and the checked-change listener for every row and
 * switch, and both handlers tell the sources apart by view id.
 */
public class SeniorSetActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView titleText;
    private ImageView backButton, optionButton;

    private SwitchButton pvdSwitch;
    private SwitchButton overvoltageSwitch;
    /**
     * These two rows are filled from the same reply as overvoltageSwitch and are enabled only
     * while that switch reads or is written as on.
     */
    private ViewGroup protectLayout, recoveryLayout;
    private SwitchButton gridUnbalancedSwitch;
    /**
     * These two rows are filled from the same reply as gridUnbalancedSwitch and follow its state
     * the same way.
     */
    private ViewGroup amplitudeLayout, timeLayout;

    /**
     * These three rows and pullDetectionSwitch are all filled from the single four-field reply
     * read in message 3.
     */
    private ViewGroup samplingNumberLayout, powerThresholdLayout, connectedVoltageLayout;
    private SwitchButton pullDetectionSwitch;

    /**
     * Every read and write goes through this client. It is only created in initData, so it must
     * not be used from initViews.
     */
    private ModbusClient modbusClient;

    private VerticalSwipeRefreshLayout swipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_senior_set);

        // initViews must run first because initData and setListeners both use the views it looks
        // up.
        initViews();
        initData();
        setListeners();

        // Starts the read chain. handler is a field initializer, so it already exists before
        // onCreate runs.
        handler.sendEmptyMessage(0);
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        optionButton = (ImageView) findViewById(R.id.iv_option);

        ViewGroup pvdLayout = (ViewGroup) findViewById(R.id.ll_pvd_set);
        ResultNotifier.setupItem(context, pvdLayout, R.string.I18N_COMMON_SENIOR_SET_COMPONENT);
        pvdSwitch = (SwitchButton) pvdLayout.findViewById(R.id.switch_button);
        // Every row layout holds its switch under the same shared id, so each switch gets its own
        // id here; without this, the getId comparisons in onCheckedChanged could not tell the four
        // switches apart.
        pvdSwitch.setId(R.id.switch_button_1);
        ViewGroup overvoltageLayout = (ViewGroup) findViewById(R.id.ll_overvoltage_protection);
        ResultNotifier.setupItem(context, overvoltageLayout, R.string.I18N_COMMON_SENIOR_SET_TEN);
        overvoltageSwitch = (SwitchButton) overvoltageLayout.findViewById(R.id.switch_button);
        overvoltageSwitch.setId(R.id.switch_button_2);
        protectLayout = (ViewGroup) findViewById(R.id.ll_set_protect);
        ResultNotifier.setupItem(context, protectLayout, R.string.I18N_COMMON_SENIOR_SET_PROTECT);
        recoveryLayout = (ViewGroup) findViewById(R.id.ll_set_recovery);
        ResultNotifier.setupItem(context, recoveryLayout, R.string.I18N_COMMON_SENIOR_SET_RECOVERY);
        ViewGroup gridUnbalancedLayout = (ViewGroup) findViewById(R.id.ll_grid_unbalanced);
        ResultNotifier.setupItem(context, gridUnbalancedLayout, R.string.I18N_COMMON_SENIOR_SET_GRID);
        gridUnbalancedSwitch = (SwitchButton) gridUnbalancedLayout.findViewById(R.id.switch_button);
        gridUnbalancedSwitch.setId(R.id.switch_button_3);
        amplitudeLayout = (ViewGroup) findViewById(R.id.ll_set_amplitude);
        ResultNotifier.setupItem(context, amplitudeLayout, R.string.I18N_COMMON_SENIOR_SET_AMPLITUDE);
        timeLayout = (ViewGroup) findViewById(R.id.ll_set_time);
        ResultNotifier.setupItem(context, timeLayout, R.string.I18N_COMMON_SENIOR_SET_TIME);

        samplingNumberLayout = (ViewGroup) findViewById(R.id.ll_sampling_number);
        ResultNotifier.setupItem(context, samplingNumberLayout, R.string.I18N_COMMON_SENIOR_SAMPLING_NUMBER);
        powerThresholdLayout = (ViewGroup) findViewById(R.id.ll_power_threshold);
        ResultNotifier.setupItem(context, powerThresholdLayout, R.string.I18N_COMMON_SENIOR_POWER_THRESHOLD);
        connectedVoltageLayout = (ViewGroup) findViewById(R.id.ll_connected_voltage);
        ResultNotifier.setupItem(context, connectedVoltageLayout, R.string.I18N_COMMON_SENIOR_CONNECTED_VOLTAGE);
        ViewGroup pullDetectionLayout = (ViewGroup) findViewById(R.id.ll_pull_detection);
        ResultNotifier.setupItem(context, pullDetectionLayout, R.string.I18N_COMMON_SENIOR_PULL_DETECTION);
        pullDetectionSwitch = (SwitchButton) pullDetectionLayout.findViewById(R.id.switch_button);
        pullDetectionSwitch.setId(R.id.switch_button_4);

        swipeRefreshLayout = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);
    }

    private void initData() {
        // The four colours cycle in the refresh spinner that shows while the read chain runs.
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        titleText.setText(R.string.I18N_COMMON_ADVANCED_SETTINGS);
        modbusClient = new ModbusClient(context);
    }

    /**
     * Both rows that depend on overvoltageSwitch are enabled or disabled together, never one
     * alone.
     */
    private void setProtectLayoutsEnabled(boolean enabled) {
        ResultNotifier.setLayoutEnabled(protectLayout, enabled);
        ResultNotifier.setLayoutEnabled(recoveryLayout, enabled);
    }

    /**
     * Does the same for the two rows that depend on gridUnbalancedSwitch.
     */
    private void setGridLayoutsEnabled(boolean enabled) {
        ResultNotifier.setLayoutEnabled(amplitudeLayout, enabled);
        ResultNotifier.setLayoutEnabled(timeLayout, enabled);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);

        protectLayout.setOnClickListener(this);
        recoveryLayout.setOnClickListener(this);
        amplitudeLayout.setOnClickListener(this);
        timeLayout.setOnClickListener(this);
        samplingNumberLayout.setOnClickListener(this);
        powerThresholdLayout.setOnClickListener(this);
        connectedVoltageLayout.setOnClickListener(this);

        // All four switches share this activity as their listener, so onCheckedChanged dispatches
        // on the switch id.
        pvdSwitch.setOnCheckedChangeListener(this);
        overvoltageSwitch.setOnCheckedChangeListener(this);
        gridUnbalancedSwitch.setOnCheckedChangeListener(this);
        pullDetectionSwitch.setOnCheckedChangeListener(this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull repeats the whole chain from message 0, so every row and switch is
                // re-read.
                handler.sendEmptyMessage(0);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switch changes made while the read chain is running are not sent to the device.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            // Puts the switch back to its previous position, so the screen keeps showing what the
            // device last reported.
            buttonView.setChecked(!isChecked);
            showToast(R.string.I18N_COMMON_PARAM_IS_READING);
            return;
        }

        if (buttonView.getId() == overvoltageSwitch.getId()) {
            // The callback keeps the dependent rows in step with the outcome of the write.
            ResultNotifier.writeSwitch(modbusClient, context, overvoltageSwitch, "10分钟过压保护使能", isChecked, new ResultNotifier.WriteCallback() {
                @Override
                public void onResult(boolean success, int errorCode) {
                    if (!success) {
                        // If the write fails, the rows follow the previous position (not
                        // isChecked). For example, turning the switch on and failing leaves both
                        // protect rows disabled.
                        setProtectLayoutsEnabled(!isChecked);
                    } else {
                        setProtectLayoutsEnabled(isChecked);
                    }
                }
            });

        } else if (buttonView.getId() == gridUnbalancedSwitch.getId()) {
            ResultNotifier.writeSwitch(modbusClient, context, gridUnbalancedSwitch, "电网不平衡保护使能", isChecked, new ResultNotifier.WriteCallback() {
                @Override
                public void onResult(boolean success, int errorCode) {
                    if (!success) {
                        setGridLayoutsEnabled(!isChecked);
                    } else {
                        setGridLayoutsEnabled(isChecked);
                    }
                }
            });

        } else if (buttonView.getId() == pvdSwitch.getId()) {
            // No callback is passed because no rows depend on this switch.
            ResultNotifier.writeSwitch(modbusClient, context, pvdSwitch, "PVD开关使能", isChecked, null);
        } else if (buttonView.getId() == pullDetectionSwitch.getId()) {
            ResultNotifier.writeSwitch(modbusClient, context, pullDetectionSwitch, "拉弧检测使能", isChecked, null);
        }
    }

    @Override
    public void onClick(View view) {
        // The back button is also refused while reading, so the screen cannot be left mid-chain
        // this way.
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            showToast(R.string.I18N_COMMON_PARAM_IS_READING);
            return;
        }

        if (view.getId() == backButton.getId()) {
            finish();
        } else if (view.getId() == protectLayout.getId()) {
            // A confirmed entry is stored as the row's tag. The unit argument is ignored, and a
            // cancelled dialog leaves the tag as it was.
            ResultNotifier.showInputDialog(context, view, "10分钟保护值", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean confirm, String value, String unit) {
                    if (confirm)
                        protectLayout.setTag(value);
                }
            });
        } else if (view.getId() == recoveryLayout.getId()) {
            ResultNotifier.showInputDialog(context, view, "10分钟恢复值", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean confirm, String value, String unit) {
                    if (confirm)
                        recoveryLayout.setTag(value);
                }
            });
        } else if (view.getId() == amplitudeLayout.getId()) {
            // The amplitude and time rows follow the same pattern as the protect rows, each
            // keeping its confirmed value in its own tag.
            ResultNotifier.showInputDialog(context, view, "幅值", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean confirm, String value, String unit) {
                    if (confirm)
                        amplitudeLayout.setTag(value);
                }
            });
        } else if (view.getId() == timeLayout.getId()) {
            ResultNotifier.showInputDialog(context, view, "保护时间", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean confirm, String value, String unit) {
                    if (confirm)
                        timeLayout.setTag(value);
                }
            });
        } else if (view.getId() == samplingNumberLayout.getId()) {
            // The three rows filled by message 3 open the same kind of input dialog, keyed by
            // their own label string.
            ResultNotifier.showInputDialog(context, view, "反向电流采样数", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean confirm, String value, String unit) {
                    if (confirm)
                        samplingNumberLayout.setTag(value);
                }
            });
        } else if (view.getId() == powerThresholdLayout.getId()) {
            ResultNotifier.showInputDialog(context, view, "待机功率阈值", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean confirm, String value, String unit) {
                    if (confirm)
                        powerThresholdLayout.setTag(value);
                }
            });
        } else if (view.getId() == connectedVoltageLayout.getId()) {
            ResultNotifier.showInputDialog(context, view, "再并网电压", new ResultNotifier.OnValueSelectedListener() {
                @Override
                public void onValueSelected(boolean confirm, String value, String unit) {
                    if (confirm)
                        connectedVoltageLayout.setTag(value);
                }
            });
        }
    }

    /**
     * Runs the read chain one step per message. Because every step but the last posts the next
     * what value from a callback, the reads reach the device one at a time, in a fixed order.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each step checks this again, so the chain stops at whichever step finds the activity
            // no longer resumed, and the spinner is cleared so the guards in onClick and
            // onCheckedChanged lift.
            if (!resumed) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }

            // Without a connection the chain ends here as well, and the user sees a long toast.
            if (!MainApplication.getInstance().getConnection().isConnected()) {
                swipeRefreshLayout.setRefreshing(false);
                showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }

            switch (msg.what) {
                case 0: {
                    swipeRefreshLayout.setRefreshing(true);
                    // readSwitch sets pvdSwitch from the device reply.
                    ResultNotifier.readSwitch(modbusClient, context, "PVD开关使能", pvdSwitch, new ResultNotifier.WriteCallback() {
                        @Override
                        public void onResult(boolean success, int errorCode) {
                            // Moves on to message 1 whether or not the PVD read succeeded, so one
                            // failed read does not stop the others.
                            handler.sendEmptyMessage(1);
                        }
                    });
                }
                break;

                case 1: {
                    byte[] data = CommandFactory.createCommand(context, "10分钟过压保护使能", 3);
                    modbusClient.send(data, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] result) {
                            // Only a reply of exactly six bytes, three 2-byte fields, is used.
                            // Advancing is left to onFinish, so returning early here does not by
                            // itself stop the chain.
                            if (result == null || result == null || result.length != 6)
                                return;

                            byte[] buffer = new byte[2];
                            System.arraycopy(result, 0, buffer, 0, 2);
                            // Bytes 0–1 give the option for the switch. Its description "1" means
                            // on, and any other description means off. setCheckedNoEvent updates
                            // the switch without calling onCheckedChanged, so loading a value does
                            // not write it back to the device.
                            SelectOption option = CommandFactory.parseOption(context, "10分钟过压保护使能", ByteUtils.bytesToInt(buffer));
                            if (option != null) {
                                overvoltageSwitch.setCheckedNoEvent("1".equals(option.getDesc()));
                                setProtectLayoutsEnabled("1".equals(option.getDesc()));
                            }

                            // The same 2-byte buffer is refilled for each field. With a reply
                            // b0..b5, bytes b2–b3 go to the protect row and b4–b5 to the recovery
                            // row, each handed over before the next copy overwrites it.
                            System.arraycopy(result, 2, buffer, 0, 2);
                            ResultNotifier.bindValue(context, protectLayout, buffer, "10分钟保护值");
                            System.arraycopy(result, 4, buffer, 0, 2);
                            ResultNotifier.bindValue(context, recoveryLayout, buffer, "10分钟恢复值");
                        }

                        @Override
                        public void onFailure(int errorCode) {
                        }

                        @Override
                        public void onFinish() {
                            // Advancing from onFinish rather than onSuccess keeps the chain moving
                            // after a failed or malformed reply.
                            handler.sendEmptyMessage(2);
                        }
                    });
                }
                break;

                case 2: {
                    // Same six-byte layout as message 1: the switch state, then the amplitude row,
                    // then the time row.
                    byte[] data = CommandFactory.createCommand(context, "电网不平衡保护使能", 3);
                    modbusClient.send(data, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] result) {
                            if (result == null || result == null || result.length != 6)
                                return;

                            byte[] buffer = new byte[2];
                            System.arraycopy(result, 0, buffer, 0, 2);
                            SelectOption option = CommandFactory.parseOption(context, "电网不平衡保护使能", ByteUtils.bytesToInt(buffer));
                            if (option != null) {
                                gridUnbalancedSwitch.setCheckedNoEvent("1".equals(option.getDesc()));
                                // The grid rows are enabled or disabled only when a parsed option
                                // is found, otherwise they keep their current state.
                                setGridLayoutsEnabled("1".equals(option.getDesc()));
                            }

                            System.arraycopy(result, 2, buffer, 0, 2);
                            ResultNotifier.bindValue(context, amplitudeLayout, buffer, "幅值");
                            System.arraycopy(result, 4, buffer, 0, 2);
                            ResultNotifier.bindValue(context, timeLayout, buffer, "保护时间");
                        }

                        @Override
                        public void onFailure(int errorCode) {
                        }

                        @Override
                        public void onFinish() {
                            handler.sendEmptyMessage(3);
                        }
                    });
                }
                break;

                case 3: {
                    // This reply packs four 2-byte fields: three numeric rows and then the state
                    // of pullDetectionSwitch.
                    byte[] data = CommandFactory.createCommand(context, "反向电流采样数", 4);
                    modbusClient.send(data, new ModbusClient.OnBufferCompleteCallback() {
                        @Override
                        public void onSuccess(byte[] result) {
                            // The check here needs exactly eight bytes, since this reply carries
                            // four fields rather than three.
                            if (result == null || result == null || result.length != 8)
                                return;

                            byte[] buffer = new byte[2];
                            System.arraycopy(result, 0, buffer, 0, 2);
                            ResultNotifier.bindValue(context, samplingNumberLayout, buffer, "反向电流采样数");
                            System.arraycopy(result, 2, buffer, 0, 2);
                            ResultNotifier.bindValue(context, powerThresholdLayout, buffer, "待机功率阈值");
                            System.arraycopy(result, 4, buffer, 0, 2);
                            ResultNotifier.bindValue(context, connectedVoltageLayout, buffer, "再并网电压");

                            // The last field, bytes 6–7, is parsed as an option just like the
                            // switch fields in messages 1 and 2.
                            System.arraycopy(result, 6, buffer, 0, 2);
                            SelectOption option = CommandFactory.parseOption(context, "拉弧检测使能", ByteUtils.bytesToInt(buffer));
                            if (option != null) {
                                pullDetectionSwitch.setCheckedNoEvent("1".equals(option.getDesc()));
                            }
                        }

                        @Override
                        public void onFailure(int errorCode) {
                        }

                        @Override
                        public void onFinish() {
                            // The chain ends here. Turning the spinner off re-enables user clicks
                            // and switch changes.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
                break;

                // Other what values are ignored, so only messages 0 to 3 drive the chain.
                default:
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Logs the destroy event to the crash-report log under the activity's tag.
        BuglyLog.e(tag, "onDestroy");
        handler.removeCallbacksAndMessages(null); // Forfeit all the events that not processed yet
    }
}
