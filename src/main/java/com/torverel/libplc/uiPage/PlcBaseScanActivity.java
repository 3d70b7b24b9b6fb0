/*
 * Scans QR codes with a ZXingScannerView added to the layout's container, and offers a
 * manual-input dialog, a flash button and light-sensor flash. The scanner view's tag is a Boolean
 * gate shared by these steps: while it is true, handleResult passes codes on. showInputDialog sets
 * it false, and resumeScanning sets it true and restarts the preview. onResume starts the camera
 * and light sensor after a short delay, and onPause cancels that and releases both. Clicks are
 * wrapped in an AspectJ join point and handed to FastClickFilterAspect, and handleClick dispatches
 * them by view.
 */
package com.torverel.libplc.uiPage;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torverel.libbase.utils.ScreenUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.utils.light.LightSensorManager;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libplc.R;
import com.torverel.libplc.dialog.InputDialogBuilder;
import com.torverel.libplc.dialog.InputDialogConfig;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.Arrays;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * 通用扫码页面基类 - 处理扫码和手动输入
 * 
 * 封装了公共的UI和逻辑，子类只需实现：
 * - getInputHint() 返回输入框提示文字
 * - validateInput(String) 验证输入内容
 * - onCodeResult(String, boolean) 处理扫码或输入结果
 */
public abstract class PlcBaseScanActivity extends AppCompatActivity implements View.OnClickListener, ZXingScannerView.ResultHandler {

    protected FrameLayout scanContainer;
    protected TextView titleView;
    protected TextView messageView;
    protected TextView manualInputView;
    protected ImageView finishButton;
    protected ImageView lightButton;
    protected EditText inputEditText;
    protected ZXingScannerView scannerView;

    private LightSensorManager lightSensor;
    /**
     * Kept so onPause can remove the delayed start if it has not run yet.
     */
    private Runnable startCameraTask;
    /**
     * Set only when the user turns the flash off, and never cleared here. After that, the light
     * sensor no longer switches the flash on for this activity instance.
     */
    private boolean flashManuallyOff = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 设置从底部入栈的转场动画
        overridePendingTransition(R.anim.libplc_bottom_in, R.anim.libplc_no_anim);
        
        setupStatusBar();
        setContentView(getLayoutId());
        initViews();
        // initScanner adds the scanner to scanContainer, so it must run after initViews has found
        // that view.
        initScanner();
    }

    protected void setupStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // With a translucent status bar, the content root's child is told not to fit system
        // windows, so the layout draws beneath the status bar.
        ViewGroup mContentView = (ViewGroup) findViewById(Window.ID_ANDROID_CONTENT);
        View mChildView = mContentView.getChildAt(0);
        if (mChildView != null) {
            ViewCompat.setFitsSystemWindows(mChildView, false);
        }
    }

    /**
     * A subclass returning another layout must still provide every id that initViews looks up.
     */
    protected int getLayoutId() {
        return R.layout.libplc_plc_activity_base_scan;
    }

    protected void initViews() {
        scanContainer = (FrameLayout) findViewById(R.id.main);
        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_msg);
        manualInputView = (TextView) findViewById(R.id.tv_handle_input);
        finishButton = (ImageView) findViewById(R.id.iv_finish);
        lightButton = (ImageView) findViewById(R.id.iv_light);

        finishButton.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        manualInputView.setOnClickListener(this);
    }

    protected void initScanner() {
        scannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                // The view finder comes from createViewFinder, so subclasses can replace the
                // framing view.
                return PlcBaseScanActivity.this.createViewFinder();
            }
        };
        scannerView.setSquareViewFinder(true);
        scannerView.setBorderColor(getResources().getColor(R.color.brand_color));
        scannerView.setLaserColor(getResources().getColor(R.color.brand_color));  // 扫描线颜色
        scannerView.setBorderStrokeWidth(3);  // 边框线宽
        scannerView.setBorderLineLength(40);  // 边框线段长度
        scannerView.setLaserEnabled(true);  // 开启扫描动画
        // Opens the result gate. handleResult casts the tag to boolean, so the tag must always
        // hold a Boolean.
        scannerView.setTag(true);
        BarcodeFormat[] formats = {
            BarcodeFormat.QR_CODE
        };
        scannerView.setFormats(Arrays.asList(formats));
        scanContainer.addView(scannerView);
    }

    protected ViewFinderView createViewFinder() {
        return new ScanFrameViewFinder(this);
    }

    class ScanFrameViewFinder extends ViewFinderView {

        public ScanFrameViewFinder(Context context) {
            super(context);
        }

        @Override
        public Rect getFramingRect() {
            // If dp2px gives 720 for 240 dp and 90 for 30 dp, a 1080 by 1920 view gets left 180
            // and top 600 - 90 = 510, so the rect is 180, 510, 900, 1230.
            int frameWidth = ScreenUtils.dp2px(getApplication(), 240);
            int frameHeight = ScreenUtils.dp2px(getApplication(), 240);
            // The frame is clamped to the view size, so it never extends past the view on a small
            // view.
            if (frameWidth > getWidth()) {
                frameWidth = getWidth();
            }
            if (frameHeight > getHeight()) {
                frameHeight = getHeight();
            }
            int leftOffset = (getWidth() - frameWidth) / 2;
            int topOffset = (getHeight() - frameHeight) / 2;
            int offsetY = ScreenUtils.dp2px(getApplication(), 30);
            topOffset = topOffset - offsetY;
            return new Rect(leftOffset, topOffset, leftOffset + frameWidth, topOffset + frameHeight);
        }
    }

    @Override
    public void handleResult(Result result) {
        // Results are dropped while the gate is closed, such as while the input dialog is open.
        if (!(boolean) scannerView.getTag()) {
            return;
        }
        // A 200 ms vibration; a null vibrator service is caught and ignored.
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        } catch (NullPointerException e) {
            // ignore
        }
        // Scanned codes are trimmed and validated just like typed input, and only valid ones reach
        // onCodeResult with isFromScan true.
        String code = result.getText().trim();
        if (validateInput(code)) {
            onCodeResult(code, true);
        }
    }

    protected void resumeScanning() {
        scannerView.setTag(true);
        // Reopens the gate and resumes the preview, with this activity as the result handler.
        scannerView.resumeCameraPreview(this);
    }

    protected void dismissDialogAndResume(AlertDialog dialog) {
        dialog.dismiss();
        resumeScanning();
    }

    /**
     * 显示提示对话框
     */
    protected void showPromptDialog(String message, String title) {
        new PromptDialog(this, title, message, new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean confirmed, int index) {
                if (confirmed) {
                    // Only confirming resumes scanning; the dialog offers no cancel.
                    resumeScanning();
                }
            }
        }).withoutCancel().show();
    }

    protected abstract CharSequence getInputHint();

    protected abstract boolean validateInput(String input);

    protected abstract void onCodeResult(String code, boolean isFromScan);

    private void initLightSensor() {
        if (lightSensor == null) {
            lightSensor = LightSensorManager.getInstance();
        }
        // Starts the shared LightSensorManager instance on each camera start and replaces its
        // listener each time.
        lightSensor.start(this);
        lightSensor.setLightListener(new LightSensorManager.LightListener() {
            @Override
            public void onLuxChanged(float lux) {
                // Example: a lux of 8 is below 10, so if the flash is off and was not turned off
                // by hand, it is switched on. The sensor never switches it off.
                if (!flashManuallyOff && lux < 10 && !scannerView.getFlash()) {
                    scannerView.setFlash(true);
                    lightButton.setImageResource(R.drawable.libplc_icon_light_open);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        startCameraTask = new Runnable() {
            @Override
            public void run() {
                scannerView.startCamera();
                initLightSensor();
            }
        };
        // The camera starts 200 ms after resume, posted on the scanner view.
        scannerView.postDelayed(startCameraTask, 200);
    }

    @Override
    protected void onPause() {
        // Removes a pending start so the camera and sensor are not started after pause.
        scannerView.removeCallbacks(startCameraTask);
        // the sensor is only created by the delayed task started in onResume
        if (lightSensor != null) {
            lightSensor.stop();
        }
        // The icon is reset because the flash is switched off below.
        lightButton.setImageResource(R.drawable.libplc_icon_light_close);
        // Camera errors while stopping are swallowed so that super.onPause still runs.
        try {
            scannerView.stopCamera();
            scannerView.setFlash(false);
        } catch (RuntimeException e) {
            // 相机异常
        }
        super.onPause();
    }

    /**
     * Dispatches by view identity. Manual input opens the dialog without input filters.
     */
    static final void handleClick(final PlcBaseScanActivity act, final View v, final JoinPoint p) {
        if (v.equals(act.finishButton)) {
            act.finish();
        } else if (v.equals(act.manualInputView)) {
            act.showInputDialog((android.text.InputFilter[]) null);
        } else if (v.equals(act.lightButton)) {
            act.toggleFlash();
        }
    }

    protected void toggleFlash() {
        if (!scannerView.getFlash()) {
            scannerView.setFlash(true);
            lightButton.setImageResource(R.drawable.libplc_icon_light_open);
        } else {
            flashManuallyOff = true;
            scannerView.setFlash(false);
            lightButton.setImageResource(R.drawable.libplc_icon_light_close);
        }
    }

    /**
     * Package-private so ManualInputConfirmClickListener can dismiss it. Replaced each time
     * showInputDialog runs.
     */
    AlertDialog inputDialog;

    @Override
    public void onClick(View v) {
        PlcBaseScanClickClosure clickClosure = new PlcBaseScanClickClosure(
                new Object[]{PlcBaseScanActivity.this, v, Factory.makeJP(onClickJoinPoint, PlcBaseScanActivity.this, PlcBaseScanActivity.this, v)});
        FastClickFilterAspect.getInstance().filterRunSystemClick(clickClosure.linkClosureAndJoinPoint(69648));
    }

    private static JoinPoint.StaticPart onClickJoinPoint;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("PlcBaseScanActivity.java", PlcBaseScanActivity.class);
        onClickJoinPoint = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.PlcBaseScanActivity", "android.view.View", "view", "", "void"),
                224);
    }

    protected void showInputDialog(android.text.InputFilter[] filters) {
        // Closes the result gate while the dialog is open. On the confirm path,
        // dismissDialogAndResume reopens it.
        scannerView.setTag(false);
        inputDialog = InputDialogBuilder.create(this,
                new InputDialogConfig()
                        .setCancelColor(getResources().getColor(R.color.text_dark))
                        .setTouchOutsideCancelable(false)
                        .setCancelable(false)
                        .setTitle(getString(R.string.I18N_COMMON_INPUT_HANDLE))
        );
        // inputEditText is replaced for each dialog, and the confirm listener reads whichever
        // field is current.
        inputEditText = (EditText) inputDialog.findViewById(R.id.et_input);
        inputEditText.setHint(getInputHint());
        if (filters != null) {
            inputEditText.setFilters(filters);
        }
        TextView cancelBtn = (TextView) inputDialog.findViewById(R.id.cancel);
        final TextView confirmBtn = (TextView) inputDialog.findViewById(R.id.confirm);
        // Confirm stays disabled until the trimmed text is non-empty; for example, "  " trims to
        // an empty string and keeps the button disabled.
        confirmBtn.setEnabled(false);

        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    confirmBtn.setEnabled(true);
                } else {
                    confirmBtn.setEnabled(false);
                }
            }
        });

        cancelBtn.setOnClickListener(new ManualInputCancelClickListener(this));
        confirmBtn.setOnClickListener(new ManualInputConfirmClickListener(this));
    }

    @Override
    public void finish() {
        super.finish();
        // The exit animation pairs with the bottom-in transition set in onCreate.
        overridePendingTransition(R.anim.libplc_no_anim, R.anim.libplc_bottom_out);
    }
}
