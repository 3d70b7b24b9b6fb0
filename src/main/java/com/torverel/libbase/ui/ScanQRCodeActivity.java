/*
 * Scans a QR code with the camera and returns the device serial and type it carries to the caller
 * through the activity result. onResume starts the camera and light sensor, and the scanner hands
 * each decoded text to handleResult. handleQrCode then either finishes with sn and type extras or
 * shows a prompt whose button resumes scanning. A light listener turns the torch on automatically
 * in the dark until the user switches it off by hand, and the flash icon toggles the torch through
 * FlashClickListener.
 */
package com.torverel.libbase.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.utils.light.LightSensorManager;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.resourcelib.R;

import java.util.Arrays;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * 扫描二维码界面
 */
@Route(path = "/LibBleBase/ScanQRCodeActivity")
public class ScanQRCodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {

    private ImageView flashImage;
    private ViewGroup container;
    private ZXingScannerView scannerView;
    /**
     * Once true it stays true for this activity instance, so the light sensor never again turns
     * the torch on after a manual switch-off.
     */
    private boolean flashTurnedOff = false;//判断用户手动关闭过手电筒

    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ScanQRCodeActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Keeps the display on while the camera is aiming, so the screen does not dim mid-scan.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.libblebase_activity_scan_qr_code);
        initViews();
        initScanner();
        setupFlashButton();
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        container = (ViewGroup) findViewById(R.id.view_container);
        flashImage = (ImageView) findViewById(R.id.capture_flash);
    }

    /**
     * 初始化扫描控件
     */
    private void initScanner() {
        // Subclassing the scanner view is what lets the branded finder below replace the library's
        // default overlay.
        scannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new BrandViewFinderView(context);
            }
        };
        BarcodeFormat[] barcode = new BarcodeFormat[]{BarcodeFormat.QR_CODE};
        // Limits decoding to QR codes, so other barcode formats are ignored.
        scannerView.setFormats(Arrays.asList(barcode));
        container.addView(scannerView);
    }

    /**
     * 设置闪光等处理
     */
    private void setupFlashButton() {
        flashImage.setOnClickListener(new FlashClickListener(this));
    }

    class BrandViewFinderView extends ViewFinderView {

        public BrandViewFinderView(Context context) {
            super(context);
            setBorderColor(getResources().getColor(R.color.brand_color));
            setLaserColor(getResources().getColor(R.color.brand_color));
        }

        @Override
        public Rect getFramingRect() {

            int decodeWidth = getResources().getDimensionPixelOffset(R.dimen.px600);
            int decodeHeight = getResources().getDimensionPixelOffset(R.dimen.px600);

            // The square from the px600 dimension is clamped to the view size and centred; for
            // example, a 600-pixel square in a 500×1000 view becomes 500×600 with offsets 0 and
            // 200, giving the rect (0, 200, 500, 800).
            if (decodeWidth > getWidth()) {
                decodeWidth = getWidth();
            }
            if (decodeHeight > getHeight()) {
                decodeHeight = getHeight();
            }
            // Center the framing rect inside the view
            int leftOffset = (getWidth() - decodeWidth) / 2;
            int topOffset = (getHeight() - decodeHeight) / 2;

            return new Rect(leftOffset, topOffset,
                    decodeWidth + leftOffset, decodeHeight + topOffset);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera and light sensor start on every resume, and onPause stops both.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
        startLightSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerView.stopCamera();
        // lightSensor is not null here because onResume, which runs before every onPause, creates
        // it.
        lightSensor.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    private LightSensorManager lightSensor;

    /**
     * 打开摄像头自动扫描时监听光感，满足某些条件后自动打开手电筒
     */
    private void startLightSensor() {
        if (lightSensor == null) {
            // Fetches the shared manager once and keeps it in the field for later resumes and for
            // onPause.
            lightSensor = LightSensorManager.getInstance();
        }

        lightSensor.start(this);
        lightSensor.setLightListener(new LightSensorManager.LightListener() {

            @Override
            public void onLuxChanged(float lux) {
                // Auto-on needs all three conditions: the user has not turned the torch off, the
                // reading is below 10 lux, and the flash is not already on; this path only ever
                // turns the torch on.
                if (!flashTurnedOff && lux < 10 && !scannerView.getFlash()) {
                    scannerView.setFlash(true);
                    flashImage.setImageResource(R.mipmap.libblebase_icon_flashlight_on);
                }
            }
        });
    }

    protected void toggleFlash() {
        // A manual switch-off also sets flashTurnedOff, which stops the light sensor from turning
        // the torch back on.
        if (!scannerView.getFlash()) {
            scannerView.setFlash(true);
            flashImage.setImageResource(R.mipmap.libblebase_icon_flashlight_on);
        } else {
            flashTurnedOff = true;
            scannerView.setFlash(false);
            flashImage.setImageResource(R.mipmap.libblebase_icon_flashlight_off);
        }
    }

    /**
     * 处理二维码内结果
     *
     * @param qrCode 结果
     */
    private void handleQrCode(String qrCode) {
        // An empty decode restarts the preview quietly instead of showing an error dialog.
        if (TextUtils.isEmpty(qrCode)) {
            scannerView.resumeCameraPreview(this);
            return;
        }
        try {
            Uri uri = Uri.parse(qrCode);
            String scheme = uri.getScheme();
            String sn;
            // The serial comes from the "sn" parameter, falling back to "SN", and when a parameter
            // repeats the last value wins, so "?sn=A&sn=B" yields "B".
            if (uri.getQueryParameters("sn") != null && uri.getQueryParameters("sn").size() > 0) {
                sn = uri.getQueryParameters("sn").get(uri.getQueryParameters("sn").size() - 1);
            } else if (uri.getQueryParameters("SN") != null && uri.getQueryParameters("SN").size() > 0) {
                sn = uri.getQueryParameters("SN").get(uri.getQueryParameters("SN").size() - 1);
            } else {
                sn = "";
            }

            // Serial and type must each be 1 to 16 characters; a missing parameter becomes "" and
            // fails the same way as an over-long one.
            if (TextUtils.isEmpty(sn)) {
                showInvalidQrDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));
            } else if (sn.length() > 16 || sn.length() < 1) {
                showInvalidQrDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));
            } else {
                String type;
                // The type is looked up under "type", then "TYPE", then "Type", again keeping the
                // last repeated value.
                if (uri.getQueryParameters("type") != null && uri.getQueryParameters("type").size() > 0) {
                    type = uri.getQueryParameters("type").get(uri.getQueryParameters("type").size() - 1);
                } else if (uri.getQueryParameters("TYPE") != null && uri.getQueryParameters("TYPE").size() > 0) {
                    type = uri.getQueryParameters("TYPE").get(uri.getQueryParameters("TYPE").size() - 1);
                } else if (uri.getQueryParameters("Type") != null && uri.getQueryParameters("Type").size() > 0) {
                    type = uri.getQueryParameters("Type").get(uri.getQueryParameters("Type").size() - 1);
                } else {
                    type = "";
                }
                if (TextUtils.isEmpty(type)) {
                    showInvalidQrDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));
                } else if (type.length() > 16 || type.length() < 1) {

                    showInvalidQrDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));
                } else {
                    // The scheme check comes after the parameter checks, and only http or https
                    // written in lowercase passes.
                    if (!"http".equals(scheme) && !"https".equals(scheme)) {
                        showInvalidQrDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("sn", sn);
                        intent.putExtra("type", type);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        } catch (Exception e) {
            // Parsing errors land here as well, such as getQueryParameters throwing
            // UnsupportedOperationException for non-hierarchical text like "tel:123".
            showInvalidQrDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));
        }
    }

    private void showInvalidQrDialog(String message) {
        PromptDialog promptDialog = new PromptDialog(this, getString(R.string.I18N_COMMON_PROMPT), message, true, new PromptDialog.OnButtonClickListener() {

            @Override
            public void onClick(boolean isConfirm, int which) {
                // Either button resumes the camera preview, so the user can scan again after any
                // rejected code.
                scannerView.resumeCameraPreview(ScanQRCodeActivity.this);
            }
        });
        promptDialog.show();
    }

    @Override
    public void handleResult(Result result) {
        // Every decoded result goes through handleQrCode, which decides whether to finish or to
        // resume scanning.
        handleQrCode(result.getText());
    }

}
