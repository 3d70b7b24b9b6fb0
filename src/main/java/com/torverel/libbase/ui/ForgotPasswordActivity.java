/*
 * Lets the user set a new six-character login password on the connected device over Modbus and
 * reports success back to the calling activity. Two text watchers enable the confirm row only
 * while both fields hold text. A confirm click passes the fast-click guard, then submitPassword
 * checks the entries and writes the password, and after a successful write verifyPassword reads it
 * back and compares. A match shows the success state, stores the read value as the session key and
 * finishes with RESULT_OK, held until at least one second after the write started.
 */
package com.torverel.libbase.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.UsernameCharFilter;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;

import java.nio.charset.StandardCharsets;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class ForgotPasswordActivity extends BaseActivity implements View.OnClickListener {

    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private LinearLayout confirmLayout;
    private TextView confirmText;
    private ImageView successImage;
    /**
     * Created once in onCreate and reused for both the write request and the read-back request.
     */
    private AES128ModbusClient modbusClient;
    /**
     * Kept between submitPassword and the asynchronous read-back so that verifyPassword can
     * compare against what was written.
     */
    private String password;
    /**
     * Time the write was sent, used to keep the success state on screen for at least one second.
     */
    private long startTime;


    public static void startForResult(BaseActivity activity, int requestCode) {
        Intent intent = new Intent(activity, ForgotPasswordActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libblebase_activity_forgot_pw);
        // bindViews runs before setupListeners because the watchers and click listener attach to
        // the fields it looks up; reversing them would dereference null fields.
        bindViews();
        initModbusClient();
        setupListeners();
    }

    /**
     * 设置监听器
     */
    private void setupListeners() {
        confirmLayout.setOnClickListener(this);

        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String confirmInput = confirmPasswordEditText.getText().toString().trim();
                // The typed password is checked untrimmed but the other field is trimmed, so a
                // confirm field holding only spaces keeps the row disabled.
                if (s.length() != 0 && !TextUtils.isEmpty(confirmInput)) {
                    confirmLayout.setEnabled(true);
                } else {
                    confirmLayout.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        confirmPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String passwordInput = passwordEditText.getText().toString().trim();
                // Mirrors the first watcher: the typed confirmation must be non-empty and the
                // password field must hold non-blank text.
                if (s.length() != 0 && !TextUtils.isEmpty(passwordInput)) {
                    confirmLayout.setEnabled(true);
                } else {
                    confirmLayout.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * 初始化ModbusClient
     */
    private void initModbusClient() {
        modbusClient = new AES128ModbusClient(this);
    }

    /**
     * 绑定控件
     */
    private void bindViews() {
        passwordEditText = (EditText) findViewById(R.id.et_enter_pw);
        // The length filter stops input at six characters, and submitPassword requires at least
        // six, so only exactly six characters are accepted.
        passwordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), new UsernameCharFilter()});

        confirmPasswordEditText = (EditText) findViewById(R.id.et_confirm_pw);
        confirmPasswordEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6), new UsernameCharFilter()});

        confirmLayout = (LinearLayout) findViewById(R.id.ll_confirm);
        // Stays disabled until a watcher sees text in both fields.
        confirmLayout.setEnabled(false);
        confirmText = (TextView) findViewById(R.id.tv_confirm);

        successImage = (ImageView) findViewById(R.id.iv_success);
    }

    private static JoinPoint.StaticPart joinPoint = null;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("ForgotPasswordActivity.java", ForgotPasswordActivity.class);
        joinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick",
                "com.torverel.libbase.ui.ForgotPasswordActivity",
                "android.view.View","v",
                "",
                "void"),128);
    }

    @Override
    public void onClick(View v) {
        JoinPoint clickJoinPoint = Factory.makeJP(joinPoint,this, this,v);
        FastClickFilterAspect aspectOf = FastClickFilterAspect.getInstance();
        this.guardClick(this,v,clickJoinPoint,aspectOf,(ProceedingJoinPoint)clickJoinPoint);
    }

    /**
     * 过滤快速重复点击，"运行系统"按钮不受限制
     */
    private static final void guardClick(ForgotPasswordActivity ctl, View v, JoinPoint clickJoinPoint, FastClickFilterAspect aspect, ProceedingJoinPoint proceedingJoinPoint) {
        try {
            // Uses the same filter as FlashClickListener: a three-child view group whose first
            // child shows the run-system text bypasses the rapid-click check, while any other
            // click runs only if FastClickChecker does not flag it.
            if (proceedingJoinPoint.getArgs()[0] instanceof ViewGroup) {
                ViewGroup vArgs = (ViewGroup)proceedingJoinPoint.getArgs()[0];
                if (vArgs.getChildCount() == 3 && vArgs.getChildAt(0) instanceof TextView) {
                    TextView textView = (TextView) vArgs.getChildAt(0);
                    if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM).equals(textView.getText().toString())) {
                        handleConfirmClick(ctl,v,proceedingJoinPoint);
                        return;
                    }
                }
            }

            if (!FastClickChecker.isFastClick()) {
                handleConfirmClick(ctl,v,proceedingJoinPoint);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 点击事件处理
     *
     * @param v 点击的控件
     */
    private static final void handleConfirmClick(ForgotPasswordActivity ctl,View v,JoinPoint clickJoinPoint) {
        // The id check keeps any view other than the confirm row from triggering a write.
        if (v.getId() == ctl.confirmLayout.getId()) {
            ctl.submitPassword();
        }
    }

    private void submitPassword() {
        //获取输入框的内容
        password = passwordEditText.getText().toString();
        // Either field shorter than six characters gives the length toast, and two six-character
        // entries that differ give the mismatch toast; nothing is sent in any of these cases.
        if (!TextUtils.isEmpty(password) && password.length() >= 6) {
            String confirmPassword = confirmPasswordEditText.getText().toString();
            if (!TextUtils.isEmpty(confirmPassword) && confirmPassword.length() >= 6) {
                if (!password.equals(confirmPassword)) {
                    showLongToast(R.string.I18N_COMMON_PWD_DIFF_ENTER_AGAIN);
                    return;
                }
            } else {
                showLongToast(R.string.I18N_COMMON_PWD_LENGTH_LESS_SIX);
                return;
            }
        } else {
            showLongToast(R.string.I18N_COMMON_PWD_LENGTH_LESS_SIX);
            return;
        }
        //写入密码
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING));
        startTime = System.currentTimeMillis();
        // The password is sent as a fixed 20-byte field: its UTF-8 bytes are copied in and the
        // rest stays zero, so "abc123" fills bytes 0 to 5 followed by 14 zero bytes, and anything
        // longer than 20 bytes would be cut off.
        byte[] dataBuffer = new byte[20];
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, dataBuffer, 0, bytes.length < 20 ? bytes.length : 20);
        byte[] operationBuffer = ModbusUtils.buildOperationWriteFrame(context, "蓝牙APP登录密码", dataBuffer, 10);
        // The read-back starts only from onSuccess, so a failed write never reaches
        // verifyPassword.
        modbusClient.sendCommand(operationBuffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                //校验密码
                verifyPassword();
            }

            @Override
            public void onFailure(int error) {
                //显示“设置失败”，不再重试
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
                // The progress dialog is closed here because this path never goes on to
                // verifyPassword, whose onFinish would otherwise close it.
                dismissProgressDialog();
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void verifyPassword() {
        //校验密码
        byte[] operationBuffer = ModbusUtils.buildOperationReadFrameWithLength(context, "蓝牙APP登录密码", 10);
        modbusClient.sendCommand(operationBuffer, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] buffer) {
                // The read-back must be exactly 20 bytes, the size of the written field; a null
                // reply or any other length is routed to onFailure with code 0.
                if (buffer != null && buffer.length == 20) {
                    String str = new String(buffer, StandardCharsets.UTF_8);
                    if (!TextUtils.isEmpty(str)) {
                        // Compares the first six characters of the decoded reply with the
                        // password, ignoring the zero padding that follows.
                        String substring = str.substring(0, 6);
                        if (substring.equals(password)) {
                            successImage.setVisibility(View.VISIBLE);
                            confirmText.setText(R.string.I18N_COMMON_SUCCESS);
                            //修改成功后记录新的密码到BaseApp
                            BaseApp.getInstance().setSessionKey(str);
                            long currentTimeMillis = System.currentTimeMillis();
                            long duration = currentTimeMillis - startTime;
                            // Keeps the success icon visible until at least a second after the
                            // write: a reply at 1500 ms finishes at once, while one at 300 ms
                            // delays finish by 700 ms.
                            if (duration > 1000) {
                                //通知修改密码成功
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                //延时
                                Handler mHandler = new Handler();
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        //通知修改密码成功
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }, 1000 - duration);
                            }
                        }
                    } else {
                        // A reply that decodes to an empty string is treated like a failed read
                        // and shows the setting-failed toast.
                        onFailure(0);
                    }
                } else {
                    onFailure(0);
                }
            }

            @Override
            public void onFailure(int error) {
                showLongToast(R.string.I18N_COMMON_COMMAND_SETTING_FAILED);
            }

            @Override
            public void onFinish() {
                // The read-back depends on onFinish, not onFailure, to close the progress dialog,
                // so the onFailure calls made from onSuccess only add the toast.
                dismissProgressDialog();
            }
        });
    }
}
