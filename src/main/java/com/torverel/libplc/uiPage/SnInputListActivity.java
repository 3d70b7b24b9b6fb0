/*
 * Lists the optimizers of one series from the shared SettingModel and lets the user fill in each
 * serial by scanning. onCreate binds the views, builds one picker title per series, then loads the
 * chosen series into a SnInputAdapter. A scan tap stores the row in optimizerPosition, asks for
 * camera permission and opens ScanOptimizerActivity, and onActivityResult writes the returned
 * serial into that row's bean. The title-bar option opens a series picker that swaps the list and
 * saves the model to cache.
 */
package com.torverel.libplc.uiPage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.torverel.libbase.utils.ContextHolder;
import com.torverel.libbase.utils.ScreenUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libplc.R;
import com.torverel.libplc.adapter.SnInputAdapter;
import com.torverel.libplc.model.OptimizerBean;
import com.torverel.libplc.model.SettingModel;
import com.torverel.libplc.widget.DropdownList;
import com.elmelin.util.resources.ResourceStrings;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 录入优化器编号列表.
 */
public class SnInputListActivity extends PLCBaseActivity implements View.OnClickListener {
  // onClick 的切面连接点信息
  private static JoinPoint.StaticPart onClickJoinPoint = null;
  private ImageView ivBack;
  private TextView titleView;
  private TextView optionView;
  private RecyclerView snList;
  private SettingModel settingModel;

  /**
   * Index of the series being edited, taken from the "position" extra (0 by default) and changed
   * by the picker.
   */
  private int seriesPosition = 0;
  /**
   * Row whose scan is pending: requestScan sets it, and onActivityResult reads it when the serial
   * comes back.
   */
  private int optimizerPosition = 0;
  private List<String> snTitles;
  private List<String> groupTitles;
  private SnInputAdapter adapter;
  private List<OptimizerBean> optimizerBeans;

  static {
    initJoinPoints();
  }

  private static void initJoinPoints() {
    Factory factory = new Factory("SnInputListActivity.java", SnInputListActivity.class);
    onClickJoinPoint = factory.makeSJP("method-execution",
        factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.SnInputListActivity",
            "android.view.View", "v", "", "void"), 204);
  }

  /**
   * 跳转至当前页面
   * @param context 上下文
   * @param position 串数位置
   */
  public static void start(Context context, int position) {
    final Intent intent = new Intent(context, SnInputListActivity.class);
    intent.putExtra("position", position);
    context.startActivity(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before tryConnect looks up views. requestLocationPermission must run
    // before scanForDevice, because loadOptimizers reads the settingModel and seriesPosition that
    // the earlier calls set.
    setContentView(R.layout.libplc_plc_activity_sn_input_list);

    // 初始化布局
    tryConnect();
    // 初始化串标题
    requestLocationPermission();
    // 初始化优化器列表
    scanForDevice();
  }

  private void tryConnect() {
    ivBack = (ImageView) findViewById(R.id.iv_back);
    titleView = (TextView) findViewById(R.id.tv_title);
    optionView = (TextView) findViewById(R.id.tv_option);
    final TextView marqueeTextView = (TextView) findViewById(R.id.marquee_text);
    snList = (RecyclerView) findViewById(R.id.sn_list);
    seriesPosition = this.getIntent().getIntExtra("position", 0);

    // The title is 1-based, so position 0 shows as series 1.
    final String titleDesc =
        ResourceStrings.getFormattedById(R.string.I18N_COMMON_EDIT_SN_TITLE, seriesPosition + 1);
    titleView.setText(titleDesc);
    optionView.setText(R.string.I18N_COMMON_CHANGE_STRING);
    setupMarquee(marqueeTextView);
    // The back icon and the option text share this listener, and onClickImpl tells them apart.
    ivBack.setOnClickListener(this);
    optionView.setOnClickListener(this);
  }

  public void setupMarquee(TextView marqueeTextView) {
    marqueeTextView.setText(R.string.I18N_COMMON_OPTIMIZER_EDIT_TIP);
    // A marquee only scrolls on a single-line TextView that is selected, which is why the
    // following calls are needed.
    marqueeTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    marqueeTextView.setSingleLine(true);
    marqueeTextView.setSelected(true);
    marqueeTextView.setFocusable(true);
    marqueeTextView.setFocusableInTouchMode(true);
  }

  private void requestLocationPermission() {
    settingModel = SettingModel.getInstance();
    snTitles = new ArrayList<>();
    groupTitles = new ArrayList<>();
    // Adds one entry per series in model order, numbered from 1, so a picker index maps straight
    // to seriesPosition.
    for (int i = 0; i < settingModel.getSeriesBeanList().size(); i++) {
      groupTitles.add(ResourceStrings.getFormattedById(R.string.I18N_COMMON_GROUP_BUNCH_TITLE_AND, i + 1));
      snTitles.add(ResourceStrings.getFormattedById(R.string.I18N_COMMON_EDIT_SN_TITLE, i + 1));
    }
  }

  private void scanForDevice() {
    snList.setLayoutManager(new LinearLayoutManager(this));
    adapter = new SnInputAdapter(this.getApplication());
    loadOptimizers();

    // Only scan taps lead anywhere, because the focus callback is empty.
    adapter.setOnSnInputListener(new SnInputAdapter.OnSnInputListener() {
      @Override
      public void onItemFocused(int position) {

      }

      @Override
      public void onScanClick(int position) {
        requestScan(position);
      }
    });
    snList.setAdapter(adapter);
  }

  /**
   * 请求扫描.
   *
   * @param position 选择的优化器位置.
   */
  private void requestScan(int position) {
    // Stored before the permission request so that onActivityResult knows which row the returned
    // serial belongs to.
    optimizerPosition = position;
    ContextHolder.requestPermission(this, android.Manifest.permission.CAMERA,
        new ContextHolder.PermissionCallback() {
      @Override
      public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
        // For seriesPosition 1 and optimizerPosition 2 this gives "2-3", which becomes
        // ScanOptimizerActivity's title.
        final String optimizerCode =
            MessageFormat.format("{0}-{1}", seriesPosition + 1, optimizerPosition + 1);
        ScanOptimizerActivity.start(SnInputListActivity.this,
            optimizerCode,
            getString(R.string.I18N_COMMON_OPTI_SCAN_MSG));
      }

      @Override
      public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful result for request 1001, the code that ScanOptimizerActivity.start uses,
    // is taken, so a cancelled scan changes nothing.
    if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
      final String sn = data.getStringExtra("sn");
      settingModel.getSeriesBeanList().get(seriesPosition)
          .getOptimizerBeans().get(optimizerPosition).setSn(sn);
      adapter.notifyItemChanged(optimizerPosition);
    }
  }

  private void loadOptimizers() {
    // Hands the current series' bean list from SettingModel to the adapter. Before setAdapter no
    // refresh is needed, and showSeriesPicker notifies the adapter itself afterwards.
    optimizerBeans = settingModel.getSeriesBeanList().get(seriesPosition).getOptimizerBeans();
    adapter.setOptimizers(optimizerBeans);
  }

  private void showSeriesPicker() {
    ScreenUtils.hideKeyboard(this);
    // The dropdown is anchored to the title view and built from the two per-series title lists.
    final DropdownList dropdownList = new DropdownList().init(this, titleView)
        .setFilteredItems(snTitles).setItems(groupTitles).build();
    dropdownList.setOnSelectListener(new DropdownList.OnSelectListener() {
        @Override
        public void onSelect(int position) {
          // Picking the series already shown does nothing. Any other pick reloads the list,
          // redraws it in full and saves the model to cache.
          if (seriesPosition == position) {
            return;
          }
          seriesPosition = position;
          loadOptimizers();
          snList.getAdapter().notifyDataSetChanged();
          settingModel.saveToCache(SnInputListActivity.this);
        }
    });
    dropdownList.showDropDown();
  }

  static final void onClickImpl(SnInputListActivity activity, View view, JoinPoint joinPoint) {
    // Back runs the normal back handling, the option text opens the series picker, and any other
    // view is ignored.
    if (view.equals(activity.ivBack)) {
      activity.onBackPressed();
    } else if (view.equals(activity.optionView)) {
      activity.showSeriesPicker();
    }
  }

  @Override
  public void onClick(View view) {
    // 点击事件交由切面处理, 再执行 onClickImpl
    JoinPoint joinPoint = Factory.makeJP(onClickJoinPoint, this, this, view);
    FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
    // The order matches the slots that SnInputListClickClosure.run reads: activity, view,
    // JoinPoint.
    Object[] state = {this, view, joinPoint};
    aspect.filterFastClick(new SnInputListClickClosure(state).linkClosureAndJoinPoint(69648));
  }
}
