/*
 * Takes an optimizer serial by camera scan or by typing, and hands its last 10 characters back to
 * the caller as an activity result. start opens the page for a result with request code 1001.
 * initViews fills the inherited title and message views from the extras, and validateInput checks
 * the code's pattern. returnSn sets RESULT_OK with an "sn" extra and finishes. Clicks go to
 * FastClickFilterAspect inside a ScanOptimizerClickClosure, which calls back into onClickImpl.
 */
package com.torverel.libplc.uiPage;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.view.View;

import com.torverel.libbase.utils.PatternLoginFilter;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libplc.R;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.regex.Pattern;

/**
 * 扫码录入优化器编号.
 */
public class ScanOptimizerActivity extends PlcBaseScanActivity {
  // onClick 的切面连接点信息
  private static JoinPoint.StaticPart onClickJoinPoint = null;

  static {
    // onClickJoinPoint must be built here, before any onClick call, because onClick passes it to
    // Factory.makeJP.
    initJoinPoints();
  }

  private static void initJoinPoints() {
    Factory factory = new Factory("ScanOptimizerActivity.java", ScanOptimizerActivity.class);
    onClickJoinPoint = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.ScanOptimizerActivity",
            "android.view.View", "view", "", "void"), 95);
  }

  /**
   * 跳转到当前页面的方法.
   *
   * @param activity 当前Activity
   * @param title    标题
   * @param message  提示信息
   */
  public static void start(Activity activity, String title, String message) {
    Intent intent = new Intent();
    intent.putExtra("title", title);
    intent.putExtra("msg", message);
    intent.setClass(activity, ScanOptimizerActivity.class);
    // SnInputListActivity.onActivityResult checks for request code 1001 before it reads the "sn"
    // extra.
    activity.startActivityForResult(intent, 1001);
  }

  @Override
  protected void initViews() {
    super.initViews();
    Intent intent = getIntent();
    // Each extra is applied only when present, so an absent one leaves whatever the base class put
    // in that view.
    if (intent.hasExtra("title")) {
      titleView.setText(intent.getStringExtra("title"));
    }
    if (intent.hasExtra("msg")) {
      messageView.setText(intent.getStringExtra("msg"));
    }
  }

  @Override
  protected boolean validateInput(String snCode) {
    snCode = snCode.trim();
    // Accepts 10 or 11 letters and digits whose last 10 start with a digit. "1ABCDEFGHI" and
    // "A1BCDEFGHIJ" pass, while "ABCDEFGHIJ" fails because its first character is not a digit.
    if (!Pattern.matches("[0-9a-zA-Z]?[0-9][0-9a-zA-Z]{9}", snCode)) {
      showPromptDialog(snCode, getString(R.string.I18N_COMMON_OPTIMIZER_SN_RULES));
      return false;
    }
    return true;
  }

  @Override
  protected void onCodeResult(String result, boolean isScanner) {
    result = result.trim();
    // Keeps the last 10 characters, so "A1BCDEFGHIJ" becomes "1BCDEFGHIJ". A trimmed result
    // shorter than 10 characters makes substring throw.
    final String sn = result.substring(result.length() - 10, result.length());
    // Typed entries return at once, while scanned codes must first be confirmed in a dialog.
    if (!isScanner) {
      returnSn(sn);
    } else {
      new PromptDialog(this, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT),
          ResourceStrings.getFormattedById(R.string.I18N_COMMON_ADD_SN_TIP, sn),
          new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean isPositive, int which) {
              if (isPositive) {
                returnSn(sn);
              } else {
                // Declining resumes the camera preview so that another code can be scanned.
                scannerView.resumeCameraPreview(ScanOptimizerActivity.this);
              }
            }
          }).show();
    }
  }

  /**
   * 返回优化器编号.
   *
   * @param sn 优化器编号.
   */
  private void returnSn(String sn) {
    final Intent intent = new Intent();
    intent.putExtra("sn", sn);
    setResult(Activity.RESULT_OK, intent);
    finish();
  }

  static final void onClickImpl(final ScanOptimizerActivity activity, View view, JoinPoint joinPoint) {
    if (view.equals(activity.finishButton)) {
      activity.finish();
    } else if (view.equals(activity.manualInputView)) {
      activity.showInputDialog(null);
      // 首位只允许输入数字
      final PatternLoginFilter filter = new PatternLoginFilter("[0-9a-zA-Z]") {
        @Override
        public boolean isAllowed(char inputChar) {
          // While the field is empty the next character must be a digit, which matches the leading
          // digit that validateInput requires of a 10-character code. Otherwise the check defers
          // to PatternLoginFilter with the alphanumeric pattern.
          if (activity.inputEditText.getText().toString().trim().length() == 0) {
            return inputChar >= '0' && inputChar <= '9';
          }
          return super.isAllowed(inputChar);
        }
      };
      // The length filter caps typed input at 10 characters, so typed codes always take the
      // 10-character form.
      activity.inputEditText.setFilters(new InputFilter[] {
          filter, new InputFilter.LengthFilter(10),
      });
    } else if (view.equals(activity.lightButton)) {
      activity.toggleFlash();
    }
  }

  @Override
  public void onClick(View view) {
    // 点击事件交由切面处理, 再执行 onClickImpl
    JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, view);
    FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
    // The order this, view, joinPoint matches the slots that ScanOptimizerClickClosure.run reads.
    Object[] state = {this, view, joinPoint};
    aspect.filterFastClick(new ScanOptimizerClickClosure(state).linkClosureAndJoinPoint(69648));
  }

  @Override
  protected CharSequence getInputHint() {
    return this.getString(R.string.I18N_COMMON_OPTIMIZER_SCAN_INPUT_HINT);
  }
}
