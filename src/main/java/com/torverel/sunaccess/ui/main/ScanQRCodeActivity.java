/*
 * Runs a camera screen that decodes only QR codes and hands a serial number and type back to the
 * activity that launched it. The caller starts it through start(), and onCreate builds the views
 * and adds a ZXingScannerView that uses the custom QRViewFinder. onResume registers this activity
 * as the result handler and starts the camera, and onPause stops it, so decoding happens only
 * while the screen is in front. Each decode goes from handleResult to handleScanResult, which
 * either finishes with RESULT_OK plus "sn" and "type" extras or shows a prompt whose button
 * resumes scanning.
 */
package com.torverel.sunaccess.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.widget.PromptDialog;

import java.util.Arrays;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanQRCodeActivity extends BaseActivity implements ZXingScannerView.ResultHandler {


    private ViewGroup scannerContainer;
    private ImageView backButton;
    private TextView titleView;
    private ImageView flashButton;
    private ZXingScannerView scannerView;

    /**
     * Uses startActivityForResult so the caller receives the "sn" and "type" extras in
     * onActivityResult under the requestCode it passed.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ScanQRCodeActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//屏幕常亮
        setContentView(R.layout.activity_scan_qr_code);
        initViews();
        setupScanner();
        setupListeners();
    }

    private void initViews() {
        scannerContainer = (ViewGroup) findViewById(R.id.view_container);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        flashButton = (ImageView) findViewById(R.id.capture_flash);
    }

    private void setupScanner() {
        titleView.setText(R.string.scan_qr_code_title);
        // The anonymous subclass replaces the library's default viewfinder with QRViewFinder, so
        // the centered square frame and orange colors apply to this scanner.
        scannerView = new ZXingScannerView(this) {
            @Override
            protected IViewFinder createViewFinderView(Context context) {
                return new QRViewFinder(context);
            }
        };
        // With only QR_CODE in the format list, other barcode types never reach handleResult.
        BarcodeFormat[] formats = {BarcodeFormat.QR_CODE};
        scannerView.setFormats(Arrays.asList(formats));
        scannerContainer.addView(scannerView);
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanQRCodeActivity.this.finish();
            }
        });
        flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The handler is registered again on every resume, so decodes are delivered to this
        // activity whenever the camera is running.
        scannerView.setResultHandler(this);

        // Start camera on resume
        scannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop camera on pause
        scannerView.stopCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the scanner's current flash state and flips it, then switches the button icon to match
     * the new state.
     */
    protected void toggleFlash() {
        if (!scannerView.getFlash()) {
            scannerView.setFlash(true);
            flashButton.setImageResource(R.mipmap.icon_flashlight_on);
        } else {
            scannerView.setFlash(false);
            flashButton.setImageResource(R.mipmap.icon_flashlight_off);
        }
    }


    class QRViewFinder extends ViewFinderView {
        public QRViewFinder(Context context) {
            super(context);
            setBorderColor(getResources().getColor(R.color.torverel_orange));
            setLaserColor(getResources().getColor(R.color.torverel_orange));
        }

        /**
         * Builds a px600-sized frame and clamps each side to the view separately, so it stays
         * square only when the view is large enough. For example, if px600 resolves to 600 on a
         * 1080x1920 view, left is (1080-600)/2=240 and top is (1920-600)/2=660, giving
         * (240,660,840,1260). If the view is only 500 wide, pX becomes 500 and left becomes 0.
         */
        @Override
        public Rect getFramingRect() {
            int pX = getResources().getDimensionPixelOffset(R.dimen.px600);
            int pY = getResources().getDimensionPixelOffset(R.dimen.px600);
            if (pX > getWidth()) {
                pX = getWidth();
            }
            if (pY > getHeight()) {
                pY = getHeight();
            }

            int leftOffset = (getWidth() - pX) / 2;
            int topOffset = (getHeight() - pY) / 2;

            return new Rect(leftOffset, topOffset, leftOffset + pX, topOffset + pY);
        }

    }


    /**
     * An empty decode resumes the preview at once without a dialog, so scanning simply continues.
     */
    private void handleScanResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            scannerView.resumeCameraPreview(this);
            return;
        }

        try {
            Uri uri = Uri.parse(rawResult);
            String scheme = uri.getScheme();
            String sn;
            if (uri.getQueryParameters("sn") != null && uri.getQueryParameters("sn").size() > 0) {
                sn = uri.getQueryParameters("sn").get(0);
            } else {
                sn = uri.getQueryParameters("SN").get(0);
            }


            String type;
            // Uses the same lookup for the type, so a code that has sn but no type or TYPE
            // parameter still fails the whole scan.
            if (uri.getQueryParameters("type") != null && uri.getQueryParameters("type").size() > 0) {
                type = uri.getQueryParameters("type").get(0);
            } else {
                type = uri.getQueryParameters("TYPE").get(0);
            }


            // Only http and https links succeed, and the match is case-sensitive, so a code whose
            // scheme is "HTTPS" is rejected. Plain text with no scheme also ends up here or in the
            // catch.
            if ("http".equals(scheme) || "https".equals(scheme)) {
                if (!TextUtils.isEmpty(sn)) {

                    Intent intent = new Intent();
                    intent.putExtra("sn", sn);
                    intent.putExtra("type", type);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    showErrorDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));

                }
            } else {
                showErrorDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));
            }
        } catch (Exception e) {
            // Any parsing failure, such as a URI without query access, is shown with the same
            // message as a wrong code.
            showErrorDialog(getString(R.string.I18N_COMMON_QR_CODE_INCORRECT));
        }
    }


    private void showErrorDialog(String message) {
        PromptDialog promptDialog = new PromptDialog(this, getString(R.string.title_prompt_desc)
                , message, true,
                new PromptDialog.OnButtonClickListener() {

                    @Override
                    public void onClick(boolean isPositiveBtn, int which) {
                        // This callback ignores which button was pressed, so any button press
                        // resumes the preview that stayed paused while the dialog was open.
                        scannerView.resumeCameraPreview(ScanQRCodeActivity.this);
                    }
                });

        promptDialog.show();
    }


    @Override
    public void handleResult(Result rawResult) {
        // Bridges the library callback to the text-based handler.
        handleScanResult(rawResult.getText());
    }


}
