/*
 * Shows the fault records kept on a Bluetooth-connected device in a list filtered by a day range,
 * fetching them through a chain of Modbus commands and then a Ymodem file download. Each step of
 * the chain is one handler message. Step 0 writes the data-format register, step 1 reads it back
 * into isNewFormat, step 2 writes the log address into the function-selection register, and step 3
 * downloads and parses the file. The full parsed list stays in faults, so changing a date only
 * filters it again and does not download again. isLoading blocks a refresh while a chain runs, and
 * pendingStep holds a step that arrives while the screen is paused.
 */
package com.torverel.libes.ui.history;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bigkoo.pickerview.TimePickerView;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.bean.LogUpload;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.RecordBean;
import com.torverel.libbase.bean.YmodemClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.FileUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.PickerUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libes.R;
import com.torverel.libes.faults.FaultListAdapter;
import com.torverel.libpv.ui.home.FaultDetailActivity;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 故障记录
 */
public class FaultRecordActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Static description of the onClick join point, built once when the class loads, so each click
	 * only has to combine it with the current view through Factory.makeJP.
	 */
	private static JoinPoint.StaticPart onClickJoinPoint;
	
	private ImageView backButton;
	private View selectDateView;
	private TextView titleView;
	private ImageView optionButton;
	private View emptyView;
	private RecyclerView faultListView;
	private FaultListAdapter faultAdapter;
	private SwipeRefreshLayout refreshLayout; // 下拉更新控件
	private ViewGroup startDateLayout;
	private ViewGroup endDateLayout;
	private TextView emptyHintView;
	
	private TimePickerView startPicker;
	private TimePickerView endPicker;
	private Calendar startCalendar;
	private Calendar endCalendar;
	
	/**
	 * Unfiltered faults from the last successful parse, or null when the download gave no file, no
	 * records or no rows; showRecords filters a copy and never changes this list.
	 */
	private List<Fault> faults;
	/**
	 * Set in step 1 and read in parseRecords to choose between hex parsing and CSV parsing.
	 */
	private boolean isNewFormat = false;
	/**
	 * Set before step 0 is sent and cleared when the download finishes, when step 2 fails, or when
	 * Bluetooth is found disconnected; while it is true a pull-to-refresh does nothing.
	 */
	private boolean isLoading = false;
	private YmodemClient ymodemClient;
	private AES128ModbusClient modbusClient;
	/**
	 * Log descriptor looked up with 16 in initData; step 2 writes its address and parseRecords
	 * reads the file under its save name.
	 */
	private LogUpload logUpload;
	
	// 开始日期监听器
	private TimePickerView.OnTimeSelectListener startDateListener = new TimePickerView.OnTimeSelectListener() {
		@Override
		public void onTimeSelect(Date date, View view) {
			// A start after the current end is rejected with a toast and leaves both the range and
			// the list unchanged.
			if (date.after(endCalendar.getTime())) {
				showLongToast(R.string.I18N_COMMON_EVENT_RECORD_AFTER); // 起始日期要早于终止日期
				return;
			}
			startCalendar.setTime(date);
			// The picked day is moved to 00:00:00.000, so a pick that carries 15:30 still includes
			// every fault from the start of that day.
			startCalendar.set(Calendar.HOUR_OF_DAY, 0);
			startCalendar.set(Calendar.MINUTE, 0);
			startCalendar.set(Calendar.SECOND, 0);
			startCalendar.set(Calendar.MILLISECOND, 0);
			showRecords(faults, startCalendar, endCalendar);
		}
	};
	
	// 结束日期监听器
	private TimePickerView.OnTimeSelectListener endDateListener = new TimePickerView.OnTimeSelectListener() {
		@Override
		public void onTimeSelect(Date date, View view) {
			// Mirrors the start check: an end before the current start is rejected and nothing is
			// filtered again.
			if (date.before(startCalendar.getTime())) {
				showLongToast(R.string.I18N_COMMON_EVENT_RECORD_BEFORE); // 终止日期要晚于起始日期
				return;
			}
			endCalendar.setTime(date);
			// The end is moved to 23:59:59 of the picked day so the whole last day is inside the
			// inclusive filter in showRecords.
			endCalendar.set(Calendar.HOUR_OF_DAY, 23);
			endCalendar.set(Calendar.MINUTE, 59);
			endCalendar.set(Calendar.SECOND, 59);
			endCalendar.set(Calendar.MILLISECOND, 0);
			showRecords(faults, startCalendar, endCalendar);
		}
	};
	
	/** Step held while the activity is not resumed, -1 when none. */
	private int pendingStep = -1;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message that arrives while the activity is not resumed is held and posted again
			// on resume.
			if (!isResumed) {
				// The message has already left the queue, so this field is the only record of the
				// step until onResume sends it again.
				pendingStep = msg.what;
				return;
			}
			// Checked before every step, so a disconnect in the middle of the chain stops it; the
			// read-failure hint replaces the list only when nothing was loaded before.
			if (!BaseApp.getInstance().getBluetooth().isConnected()) {
				showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED)); // 蓝牙连接断开
				isLoading = false;
				dismissProgressDialog();
				if (faults == null || faults.size() == 0) {
					emptyView.setVisibility(View.VISIBLE);
					emptyHintView.setText(R.string.I18N_COMMON_RECORD_READ_FAILURE); // 读取记录失败
				}
				return;
			}
			switch (msg.what) {
				case 0:
					// 设置数据格式
					showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD); // 正在下载记录
					setProgressDialogCancelable(false);
					// Step 0 writes the value 1 into the data-format register, and its callback
					// posts step 1.
					setDataFormat();
					break;
				case 1:
					// 查询数据格式
					queryDataFormat();
					break;
				case 2:
					// 功能选项
					selectFunction();
					break;
				case 3:
					// 下载故障记录
					downloadRecords();
					break;
				default:
					break;
			}
		}
	};
	
	static {
		// Runs once per class load, before any click can reach onClick.
		initClickJoinPoint();
	}
	
	// 创建 onClick 的切点静态信息
	private static void initClickJoinPoint() {
		Factory factory = new Factory("FaultRecordActivity.java", FaultRecordActivity.class);
		onClickJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onClick", "com.torverel.libes.ui.history.FaultRecordActivity",
						"android.view.View", "view", "", "void"), 235);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libes_activity_fault_record);
		initViews();
		initData();
		initListeners();
		isLoading = true;
		handler.sendEmptyMessage(0);
	}
	
	private void initViews() {
		refreshLayout = findViewById(R.id.swipe_container);
		selectDateView = findViewById(R.id.view_select_date);
		titleView = findViewById(R.id.tv_title);
		backButton = findViewById(R.id.iv_back);
		optionButton = findViewById(R.id.iv_option);
		emptyView = findViewById(R.id.empty_view);
		emptyHintView = findViewById(R.id.tv_empty_hint);
		faultListView = findViewById(R.id.rv_fault_list);
		startDateLayout = findViewById(R.id.ll_start_date);
		endDateLayout = findViewById(R.id.ll_end_date);
	}
	
	private void initData() {
		// 判断是否显示日期区域
		boolean isHistory = getIntent().getBooleanExtra("isHistory", true);
		if (!isHistory) {
			selectDateView.setVisibility(View.GONE);
		}
		
		refreshLayout.setColorSchemeResources(R.color.swipe_color);
		
		// Only the year, month and day come from the adjusted calendar; the time fields are set
		// here so the range covers exactly that one day.
		Calendar calendar = BaseApp.getInstance().getAdjustedCalendar();
		startCalendar = Calendar.getInstance();
		startCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		endCalendar = Calendar.getInstance();
		endCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		endCalendar.set(Calendar.MILLISECOND, 0);
		// Both calendars were just created, so these checks always pass and the date labels start
		// at the default day.
		if (startCalendar != null) {
			TextView startDateText = (TextView) startDateLayout.getChildAt(0);
			startDateText.setText(DateUtil.formatDate(startCalendar.getTime(), "yyyy-MM-dd"));
		}
		if (endCalendar != null) {
			TextView endDateText = (TextView) endDateLayout.getChildAt(0);
			endDateText.setText(DateUtil.formatDate(endCalendar.getTime(), "yyyy-MM-dd"));
		}
		// 时间选择器
		boolean[] types = {true, true, true, false, false, false};
		startPicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, types, startDateListener);
		endPicker = PickerUtils.createTimePickerWithRange(context, 2000, 2099, types, endDateListener);
		
		logUpload = ModbusUtils.findLogUpload(16);
		faultAdapter = new FaultListAdapter(this, isHistory);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		faultListView.setLayoutManager(layoutManager);
		DividerItemDecoration divider = new DividerItemDecoration(
				getResources().getDrawable(R.drawable.libes_shape_divider_line), true, true);
		faultListView.addItemDecoration(divider);
		faultListView.setAdapter(faultAdapter);
		// The title shows the item count, which is 0 until records are parsed.
		titleView.setText(
				ResourceStrings.getStringById(R.string.I18N_COMMON_FAULT_RECORD) + "(" + faultAdapter
						.getItemCount() + ")");
	}
	
	private void initListeners() {
		optionButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		startDateLayout.setOnClickListener(this);
		endDateLayout.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The swipe spinner is hidden at once because the progress dialog shows the
				// download instead.
				refreshLayout.setRefreshing(false);
				if (isLoading) return;
				isLoading = true;
				handler.sendEmptyMessage(0);
			}
		});
		faultAdapter.setOnItemClickListener(new FaultListAdapter.FaultClickListener() {
			@Override
			public void onItemClick(View v, Object object) {
				FaultDetailActivity.start(context, (Fault) object);
			}
		});
	}
	
	// 点击事件先经切面过滤，再执行 handleClick
    @Override
    public void onClick(View v) {
        // Each click is wrapped with the activity, the view and a new join point and passed to
        // FastClickFilterAspect, which decides whether handleClick runs.
        FastClickFilterAspect.getInstance().filterRunSystemClick(new FaultRecordClickClosure(new Object[]{this,v,Factory.makeJP(onClickJoinPoint,this,this,v)}).linkClosureAndJoinPoint(69648));
    }

    /**
     * Static, so it reaches the activity's fields through fRA; each picker opens on the date its
     * calendar currently holds.
     */
    final static void handleClick(FaultRecordActivity fRA,View v,JoinPoint joinPoint){
        if(v.getId() == fRA.backButton.getId()){
            fRA.finish();
        }else if(v.getId() == fRA.startDateLayout.getId()){
            fRA.startPicker.setDate(fRA.startCalendar);// 设置当前日期
            fRA.startPicker.show();// 显示选择器
        }else if(v.getId() == fRA.endDateLayout.getId()){
            fRA.endPicker.setDate(fRA.endCalendar);// 设置当前日期
            fRA.endPicker.show();// 显示选择器
        }
    }
	
	/**
	 * 设置数据格式
	 */
	private void setDataFormat() {
		modbusClient = new AES128ModbusClient(context);
		// The value 1 is encoded into 2 bytes as the register payload.
		byte[] b = ByteUtils.longToBytes(1L, 2);
		byte[] data = ModbusUtils.buildOperationWriteFrame(context, "数据格式", b, 1);
		// Step 1 is posted from onFinish and both result callbacks are empty, so the chain goes on
		// without checking whether this write succeeded.
		modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] result) {
			}
			
			@Override
			public void onFinish() {
				handler.sendEmptyMessage(1);
			}
			
			@Override
			public void onFailure(int status) {
			}
		});
	}
	
	/**
	 * 查询数据格式
	 */
	private void queryDataFormat() {
		modbusClient = new AES128ModbusClient(context);
		byte[] buffer = ModbusUtils.buildOperationReadFrame(context, "数据格式");
		modbusClient.sendCommand(buffer, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] result) {
				// Only a reply that decodes to exactly 1 selects the new format; a null reply, any
				// other value or a failure keeps the CSV format.
				if (result != null && ByteUtils.bytesToInt(result) == 1) {
					isNewFormat = true;
				} else {
					isNewFormat = false;
				}
			}
			
			@Override
			public void onFinish() {
				// Step 2 follows from onFinish whatever the query returned.
				handler.sendEmptyMessage(2);
			}
			
			@Override
			public void onFailure(int status) {
				isNewFormat = false;
			}
		});
	}
	
	/**
	 * 功能选项，向功能选择寄存器中写入日志记录的地址
	 */
	private void selectFunction() {
		modbusClient = new AES128ModbusClient(context);
		showProgressDialog(R.string.I18N_COMMON_MESSAGE_DOWNLOAD_RECORD); // 正在下载记录
		setProgressDialogCancelable(false);
		// The log address is encoded into 2 bytes and written as the function choice.
		byte[] b = ByteUtils.longToBytes(logUpload.getAddress(), 2);
		byte[] data = ModbusUtils.buildOperationWriteFrame(context, "功能选择", b, 1);
		modbusClient.sendCommand(data, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] result) {
				// Step 3 is only scheduled on success, 200 ms later; on failure the chain ends
				// here and the loading state is reset.
				handler.sendEmptyMessageDelayed(3, 200);
			}
			
			@Override
			public void onFinish() {
			}
			
			@Override
			public void onFailure(int status) {
				isLoading = false;
				dismissProgressDialog();
				showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE); // 读取记录失败
			}
		});
	}
	
	/**
	 * 下载故障记录
	 */
	private void downloadRecords() {
		ymodemClient = new YmodemClient(this);
		ymodemClient.download(logUpload, new YmodemClient.OnFileCompleteCallback() {
			@Override
			public void onLoading(long progress, long total) {
				// The fraction is shown as a whole percent, so 512 of 2048 gives 0.25 and appears
				// as "25%"; a total of 0 gives NaN or Infinity from the double division instead of
				// an exception.
				NumberFormat format = NumberFormat.getPercentInstance();
				format.setMinimumFractionDigits(0);
				double percent = (double) progress / total;
				BuglyLog.e(tag, "progress = " + progress + ";total=" + total + ";percent =" + percent);
				showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_MESSAGE_HAS_DOWNLOAD) + format
						.format(percent) + "...");
			}
			
			@Override
			public void onSuccess(File file) {
				// A missing or empty file clears the list through parseRecords(null), which shows
				// the empty view with a no-data hint.
				if (file == null || !file.exists() || file.length() <= 0) {
					parseRecords(null);
					showLongToast(R.string.I18N_COMMON_NO_DATA); // 没有数据
					emptyHintView.setText(R.string.I18N_COMMON_NO_DATA); // 没有数据
				} else {
					// Parsing opens the file by the descriptor's save name, not by the returned
					// File object.
					parseRecords(logUpload.getSaveName());
					showLongToast(R.string.I18N_COMMON_RECORD_READ_SUCCESS); // 读取记录成功
				}
			}
			
			@Override
			public void onFailure() {
				// A failed download leaves faults and the shown list as they were.
				showLongToast(R.string.I18N_COMMON_RECORD_READ_FAILURE); // 读取记录失败
			}
			
			@Override
			public void onFinish() {
				// Runs after success or failure and is the only place where a completed download
				// clears isLoading.
				isLoading = false;
				dismissProgressDialog();
			}
		});
	}
	
	/**
	 * 解析故障记录
	 *
	 * @param fileName 下载后生成的文件名
	 */
	private void parseRecords(String fileName) {
		// An empty or null name skips parsing and ends with faults set to null.
		if (!TextUtils.isEmpty(fileName)) {
			List<RecordBean> records;
			if (isNewFormat) {
				records = FileUtils.readHexRecords(context, fileName, "yyyy-MM-dd HH:mm:ss", 6, 2);
			} else {
				records = FileUtils.readCsvRecords(context, fileName, "yyyy-MM-dd HH:mm:ss");
			}
			if (records != null && records.size() > 0) {
				List<Fault> list = new ArrayList<>();
				for (RecordBean bean : records) {
					// Rows with no data columns are skipped; the first column holds the fault
					// code.
					if (bean.getDatas() != null && bean.getDatas().size() > 0) {
						// A code that cannot be parsed stays -1 and is still looked up, so the row
						// is kept rather than dropped.
						int faultCode = -1;
						try {
							faultCode = Integer.parseInt(bean.getDatas().get(0));
						} catch (NumberFormatException e) {
						}
						Fault fault = ModbusUtils.findFault(faultCode);
						fault.setTime(bean.getTime());
						list.add(fault);
					}
				}
				faults = list;
			} else {
				faults = null;
			}
		} else {
			faults = null;
		}
		// Filtering by the current range also refreshes the count and the empty view.
		showRecords(faults, startCalendar, endCalendar);
	}
	
	/**
	 * 显示故障列表
	 *
	 * @param faults        要显示的数据
	 * @param startCalendar 开始时间
	 * @param endCalendar   结束时间
	 */
	private void showRecords(List<Fault> faults, Calendar startCalendar, Calendar endCalendar) {
		// Date labels are rewritten on every call, so a rejected pick never reaches them but an
		// accepted one does.
		if (startCalendar != null) {
			TextView startDateText = (TextView) startDateLayout.getChildAt(0);
			startDateText.setText(DateUtil.formatDate(startCalendar.getTime(), "yyyy-MM-dd"));
		}
		if (endCalendar != null) {
			TextView endDateText = (TextView) endDateLayout.getChildAt(0);
			endDateText.setText(DateUtil.formatDate(endCalendar.getTime(), "yyyy-MM-dd"));
		}
		if (faults != null && faults.size() > 0) {
			List<Fault> list = new ArrayList<>();
			for (Fault fault : faults) {
				// 起止时间均包含在内
				if (!fault.getTime().after(endCalendar) && !fault.getTime().before(startCalendar)) {
					list.add(fault);
				}
			}
			// Sorts only the filtered copy, by the natural ordering of Fault.
			Collections.sort(list);
			faultAdapter.setItems(list);
		} else {
			faultAdapter.setItems((List<Fault>) null);
		}
		faultAdapter.notifyDataSetChanged();
		titleView.setText(
				ResourceStrings.getStringById(R.string.I18N_COMMON_FAULT_RECORD) + "(" + faultAdapter
						.getItemCount() + ")");
		// The empty view depends on the filtered count, so records that exist but fall outside the
		// range still show it.
		if (faultAdapter.getItemCount() > 0) {
			emptyView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sends again the single step held while paused, after clearing it so it cannot be sent
		// twice.
		if (pendingStep >= 0) {
			int step = pendingStep;
			pendingStep = -1;
			handler.sendEmptyMessage(step);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes queued steps, including a step 3 still waiting out its 200 ms delay, so none
		// runs after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		// Stops a Ymodem transfer that is still running when the activity is destroyed.
		if (ymodemClient != null && ymodemClient.isDownloading()) {
			ymodemClient.cancel();
		}
	}
}
