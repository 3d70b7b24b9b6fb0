/*
 * Shows a dialog listing the selectable values of one device parameter and writes a tapped value
 * to the device through an AES128ModbusClient. A click is packed into an AdviceClosure and handed
 * to FastClickFilterAspect. When the closure runs, three chained commands follow: write, confirm
 * and read-back, each started from the previous one's onSuccess. ResultCallback gets the outcome,
 * and dismissDialogs closes the progress and selection dialogs on failure and when the read-back
 * ends.
 */
package com.torverel.libes.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torverel.libbase.adapter.SelectOptionAdapter;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.elmelin.util.resources.ResourceStrings;
import com.torverel.libes.R;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import java.util.List;

public class SelectCommunicationDialog2 implements AdapterView.OnItemClickListener {

	/**
	 * Built once when the class loads and reused for every click's join point.
	 */
	private static JoinPoint.StaticPart itemClickJoinPoint;

	private String tag = getClass().getSimpleName();

	private AlertDialog dialog;
	private SelectOptionAdapter optionAdapter;
	private ResultCallback resultCallback;
	private List<SelectOption> options;
	private String title;
	private Context context;

	private String deviceKey;
	private ProgressDialog progressDialog;
	private final AES128ModbusClient modbusClient;

	static {
		initJoinPoints();
	}

	// static join point describing onItemClick, used by the click aspect
	private static void initJoinPoints() {
		Factory factory = new Factory("SelectCommunicationDialog.java", SelectCommunicationDialog2.class);
		itemClickJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onItemClick", "com.torverel.libes.widget.SelectCommunicationDialog",
						"android.widget.AdapterView:android.view.View:int:long", "adapterView:view:i:l", "", "void"), 101);
	}

	public SelectCommunicationDialog2(Context context, String deviceKey, int selected,
									  String title, ResultCallback resultCallback) {
		this.context = context;
		this.deviceKey = deviceKey;
		this.title = title;
		this.resultCallback = resultCallback;
		this.modbusClient = new AES128ModbusClient(context);
		//查找选项
		options = ModbusUtils.findSelectOptions(context, deviceKey);
		// With no options the dialog and adapter are never built; show() checks the same null and
		// shows a toast instead.
		if (options == null) {
			return;
		}

		// Stays -1 when no option carries the selected value; with duplicate values the first
		// match wins.
		int selectedIndex = -1;
		for (int i = 0; i < options.size(); i++) {
			if (selected == options.get(i).getValue()) {
				selectedIndex = i;
				break;
			}
		}

		View view = LayoutInflater.from(context).inflate(R.layout.libblebase_dialog_select_param, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		ListView lv_list = (ListView) view.findViewById(R.id.lv_list);
		optionAdapter = new SelectOptionAdapter(context, selectedIndex);
		optionAdapter.setItems(options);
		lv_list.setAdapter(optionAdapter);
		tv_title.setText(title);
		lv_list.setOnItemClickListener(this);

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setView(view);
		dialog = builder.create();
	}

	// body of onItemClick, run by the click aspect through AdviceClosure
	static final void onItemClickBody(SelectCommunicationDialog2 dialog, AdapterView adapterView, View view, int i, long l,
									  JoinPoint joinPoint) {
		//写入参数
		dialog.writeOptionValue(i);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		JoinPoint joinPoint = Factory.makeJP(itemClickJoinPoint, this, this,
				new Object[]{adapterView, view, Conversions.intObject(i), Conversions.longObject(l)});
		FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
		// The order of this array must match the indexes AdviceClosure.run casts, and the position
		// and id are boxed because the array holds objects.
		Object[] state = {this, adapterView, view, Conversions.intObject(i), Conversions.longObject(l), joinPoint};
		aspect.filterFastClick(new AdviceClosure(state).linkClosureAndJoinPoint(69648));
	}


	/**
	 * Opens a progress dialog, then sends the option value packed into two bytes by
	 * ByteUtils.longToBytes. The progress dialog stays open after this step succeeds, because
	 * onFinish here does nothing; only a later failure or the end of the read-back closes it.
	 */
	private void writeOptionValue(final int index) {
		//显示进度
		showProgress(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + title);

		//参数修改
		byte[] value = ByteUtils.longToBytes(options.get(index).getValue(), 2);
		int addLength = ModbusUtils.findOperation(context, deviceKey).getAddLength();
		byte[] frame = ModbusUtils.buildOperationWriteFrame(context, deviceKey, value, addLength);


		modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] buffer) {
				confirmModify(index);
			}

			@Override
			public void onFailure(int code) {
				dismissDialogs();
				resultCallback.onResult(ResourceStrings.getStringById(R.string.I18N_COMMON_SET_FAILED), code, false);
			}

			@Override
			public void onFinish() {

			}
		});
	}


	private void confirmModify(final int index) {
		// Sends a fixed confirm frame, with its own fixed key and an address length of 1 rather
		// than the parameter's, and moves to the read-back only on success.
		byte[] frame = ModbusUtils.buildOperationWriteFrame(context, "修改确认", ByteUtils.hexStringToBytes("00AA"), 1);
		modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] buffer) {
				verifyOption(index);
			}

			@Override
			public void onFailure(int code) {
				dismissDialogs();
				resultCallback.onResult(ResourceStrings.getStringById(R.string.I18N_COMMON_SET_FAILED), code, false);
			}

			@Override
			public void onFinish() {
			}
		});
	}

	private void verifyOption(final int index) {
		byte[] frame = ModbusUtils.buildOperationReadFrame(context, deviceKey);
		modbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] buffer) {
				// Success needs a reply whose decoded int equals the chosen value, for example
				// writing option value 3 and reading back 3. Any other reply, or none, is reported
				// as a failure with code 100.
				if (buffer != null && options.get(index).getValue() == ByteUtils.bytesToInt(buffer)) {
					resultCallback.onResult(options.get(index).getName(), options.get(index).getValue(), true);
					return;
				}
				resultCallback.onResult(ResourceStrings.getStringById(R.string.I18N_COMMON_SET_FAILED), 100, false);
			}

			@Override
			public void onFailure(int code) {
				// Unlike the earlier steps, this step does not close the dialogs in onFailure;
				// onFinish does that.
				resultCallback.onResult(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED), code, false);
			}

			@Override
			public void onFinish() {
				dismissDialogs();
			}
		});
	}

	public void show() {
		if (options == null) {
			ToastUtils.showToast(R.string.I18N_COMMON_NO_DATA);
			return;
		}

		dialog.show();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenW = dm.widthPixels;
		// The dialog is five sixths of the screen width, for example 1080 - 180 = 900 px, and the
		// width is set on the window after show().
		int dialog_w = screenW - (screenW / 6);

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.width = dialog_w;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.CENTER;
		dialog.getWindow().setAttributes(lp);
	}

	private void showProgress(String msg) {
		// Each write creates a new progress dialog and replaces the field, so dismissDialogs only
		// reaches the latest one.
		progressDialog = new ProgressDialog(context, R.style.CustomProgressDialog);
		progressDialog.setMessage("" + msg);
		progressDialog.show();
	}

	private void dismissDialogs() {
		// The progress dialog is null until the first write starts.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Receives the outcome of writing the selected option.
	 */
	public interface ResultCallback {
		/**
		 * name is the option name after a verified write and error text otherwise; value is the
		 * option value, a failure code, or 100 on a read-back mismatch; flag is true only on
		 * verified success.
		 */
		void onResult(String name, int value, boolean flag);
	}
}
