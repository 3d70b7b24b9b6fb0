/*
 * Tracks a self-test that is already running by polling two Modbus items over Bluetooth and
 * driving a round progress view until the test completes, fails, times out or is cancelled.
 * pollTotalSelfTestResult reads the overall status and, while the test runs, hands over to
 * pollSelfTestProgress. That method updates the view and schedules the next status read one second
 * later, so the two calls alternate through timeoutHandler. The same handler carries the
 * 480-second timeout message. Opening a prompt bumps pollGeneration so that replies still in
 * flight stop the loop, and confirming a prompt writes 0055 and closes the screen.
 */
package com.torverel.libpv.ui.more.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.ui.config.ParamListActivity;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.ValueFormatter;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libpv.R;
import com.torverel.libpv.widget.RoundProgressView;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;


public class SelfTestingActivity extends BaseActivity implements View.OnClickListener {
    private NavigationBar navigationBar;
    private Button cancelButton;
    private RoundProgressView progressView;

    private AES128ModbusClient modbusClient;

    // Bumped when a prompt opens, so replies to polls sent before it schedule nothing.
    private int pollGeneration;

    /**
     * 480 * 1000 = 480000 ms, eight minutes, counted from onCreate.
     */
    private long timeoutMillis = 480 * 1000;

    // Message 1 signals that the self-test has timed out.
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Drops any queued poll before the prompt opens, so polling stays paused until the
                // user answers.
                timeoutHandler.removeCallbacksAndMessages(null);
                showPromptDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_SELF_TESTING_TIMEOUT), true);
            }
        }
    };

    /**
     * InverterSelfTestActivity calls this only after its start value was written successfully.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SelfTestingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for a test that can run up to the timeout. onDestroy clears the flag
        // again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.libpv_activity_self_testing);
        findViews();
        initModbusClient();
        bindCancelListener();
        // Any earlier timeout message is removed before the new one is queued, so at most one
        // timeout is pending.
        timeoutHandler.removeMessages(1);
        timeoutHandler.sendEmptyMessageDelayed(1, timeoutMillis);
        // The first status read goes out at once, with no one-second delay.
        pollTotalSelfTestResult();
    }

    private void bindCancelListener() {
        cancelButton.setOnClickListener(this);
    }

    private void initModbusClient() {
        modbusClient = new AES128ModbusClient(this);
    }

    private void findViews() {
        navigationBar = findViewById(R.id.navigation_bar_title);
        cancelButton = findViewById(R.id.btn_cancel_self_test);
        progressView = findViewById(R.id.round_progress_view);
    }

    // Clicks reach this method through an aspect woven around onClick.
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel_self_test) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never closes the screen directly. It stops
        // polling and the timeout and then asks the user, passing false where the timeout path
        // passes true.
        timeoutHandler.removeCallbacksAndMessages(null);
        showPromptDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT_DEVELOP_ITEM), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BuglyLog.e(tag, "onDestroy");
        // Removes pending polls and the timeout, so none of them runs against a destroyed
        // activity.
        timeoutHandler.removeCallbacksAndMessages(null);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void sendSelfTestCommand(String itemName, String itemValue) {
        // The outcome is ignored. onFinish closes this screen and calls BaseApp.removeActivity
        // after either result.
        byte[] operationWriteFrame = ModbusUtils.buildOperationWriteFrame(context, itemName, ByteUtils.hexStringToBytes(itemValue), 1);
        modbusClient.sendCommand(operationWriteFrame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] data) {}

            @Override
            public void onFailure(int errorCode) {}

            @Override
            public void onFinish() {
                finish();
                BaseApp.removeActivity(SelfTestingActivity.this);
            }
        });
    }

    private void pollSelfTestProgress() {
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showCenterToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
            return;
        }
        // The generation is captured when the frame is sent and compared when the reply arrives.
        // If a prompt opened in between, the reply is logged but not acted on.
        final int generation = pollGeneration;
        byte[] operationReadFrame = ModbusUtils.buildOperationReadFrame(this, "自检进度");
        modbusClient.sendCommand(operationReadFrame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                BuglyLog.e(tag, "readSelfTestProgress=" + ByteUtils.bytesToInt(bytes));
                if (generation != pollGeneration) {
                    return;
                }
                // A valid reply has exactly two bytes. Anything else, including null, goes to
                // onFailure, which shows a toast and schedules nothing, so polling ends.
                if (bytes != null && bytes.length == 2) {
                    // The view receives the item's formatted value, while the completion test
                    // below uses the raw integer.
                    String value = ValueFormatter.formatValue(null, "自检进度", bytes);
                    progressView.setProgress(Float.parseFloat(value));
                    progressView.postInvalidate();
                    int progress = ByteUtils.bytesToInt(bytes);
                    // For example, a raw value of 420 schedules another status read in 1000 ms,
                    // while 1000 or more means the test has finished.
                    if (progress < 1000 && progress >= 0) {
                        timeoutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pollTotalSelfTestResult();
                            }
                        }, 1000);
                    } else if (progress >= 1000) {
                        // Cancels the timeout and any queued poll before switching to the result
                        // list 300 ms later.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        timeoutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ParamListActivity.start(SelfTestingActivity.this, "I18N_COMMON_SELF_TEST_RESULT");
                                finish();
                                BaseApp.removeActivity(SelfTestingActivity.this);
                            }
                        }, 300);
                    }
                } else {
                    onFailure(-500);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {}
        });
    }

    private void pollTotalSelfTestResult() {
        if (!BaseApp.getInstance().getBluetooth().isConnected()) {
            showCenterToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
            return;
        }
        final int generation = pollGeneration;
        byte[] operationReadFrame = ModbusUtils.buildOperationReadFrame(this, "总的自检结果");
        modbusClient.sendCommand(operationReadFrame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                BuglyLog.e(tag, "readTotalSelfTestResult= " + ByteUtils.bytesToInt(bytes));
                if (generation != pollGeneration) {
                    return;
                }
                if (bytes != null && bytes.length == 2) {
                    // Status 1 or 2 moves on to a progress read, and 4 shows the failure dialog.
                    // Any other value re-reads the status after 1000 ms without touching the view.
                    int status = ByteUtils.bytesToInt(bytes);
                    if (status == 0x0001 || status == 0x0002) {
                        pollSelfTestProgress();
                    } else if (status == 0x0004) {
                        // Stopping the timeout here keeps it from opening a second prompt over the
                        // failure dialog.
                        timeoutHandler.removeCallbacksAndMessages(null);
                        showFailureDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_SELF_TESTING_FAILED_TIPS));
                    } else {
                        timeoutHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                pollTotalSelfTestResult();
                            }
                        }, 1000);
                    }
                } else {
                    onFailure(-500);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {}
        });
    }

    private void showPromptDialog(String promptString, boolean isFirstButton) {
        // Bumping before the dialog shows makes replies to polls already in flight stop. Choosing
        // the other button starts a fresh pollTotalSelfTestResult under the new generation.
        pollGeneration++;
        new PromptDialog(this,
                         ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                         promptString,
                         isFirstButton,
                         new PromptDialog.OnButtonClickListener() {
                             @Override
                             public void onClick(boolean isConfirm, int whichButton) {
                                 if (isConfirm) {
                                     // Confirming writes 0055 to the same item the start screen
                                     // used, and sendSelfTestCommand then closes this screen.
                                     sendSelfTestCommand("意大利自检使能", "0055");
                                 } else {
                                     pollTotalSelfTestResult();
                                 }
                             }
                         }).show();
    }

    private void showFailureDialog(String promptString) {
        // The screen closes only on confirm. No poll is pending here, because the status-4 branch
        // removed all callbacks before calling this.
        new PromptDialog(this,
                         ResourceStrings.getStringById(R.string.I18N_COMMON_WARNING),
                         promptString,
                         true,
                         new PromptDialog.OnButtonClickListener() {
                             @Override
                             public void onClick(boolean isConfirm, int whichButton) {
                                 if (isConfirm) {
                                     finish();
                                     BaseApp.removeActivity(SelfTestingActivity.this);
                                 }
                             }
                         }).show();
    }
}
