/*
 * Screen for reading and writing a device's host IP and eight channel addresses over an
 * AES128ModbusClient. onCreate must bind the views and fill ipEditTexts before the input listeners
 * and the channel list are set up. onPostCreate then reads the current IP, retrying up to three
 * times. Four IP fields with auto-advancing focus and an eight-row channel list enable their
 * submit buttons only while their input passes validation. Each submit packs the values as
 * two-byte numbers into a command and reports the result with a toast.
 */
package com.torverel.libplc.uiPage;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.libplc.R;
import com.torverel.libplc.adapter.ChannelListAdapter;
import com.torverel.libplc.util.PlcCommands;
import com.torverel.libplc.model.ChannelBean;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 通道设置界面
 */
public class HostSettingActivity extends PLCBaseActivity implements View.OnClickListener {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libplc_plc_activity_host_set);
		
		// The order matters: the next two calls read ipEditTexts, channelList and
		// setChannelButton, which are only assigned here.
		tryConnect();
		requestLocationPermission();
		scanForDevice();
	}
	
	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// readHostIp dismisses this dialog on a good reply or after its last retry, because its
		// onFinish does nothing.
		showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_LOAD_WAIT) + "...");
		readHostIp();
	}
	
	/**
	 * 初始化控件
	 */
	private void tryConnect() {
		
		this.ipLabel = (TextView) findViewById(R.id.tv_ip);
		this.setIpButton = (Button) findViewById(R.id.btn_set_ip);
		this.setChannelButton = (Button) findViewById(R.id.btn_set_channel);
		this.channelList = (RecyclerView) findViewById(R.id.recyclerView);
		EditText ip1EditText = (EditText) findViewById(R.id.et_ip1);
		EditText ip2EditText = (EditText) findViewById(R.id.et_ip2);
		EditText ip3EditText = (EditText) findViewById(R.id.et_ip3);
		EditText ip4EditText = (EditText) findViewById(R.id.et_ip4);
		
		this.setIpButton.setOnClickListener(this);
		this.setChannelButton.setOnClickListener(this);
		
		// Both buttons start disabled; displayHostIp, the text watcher or the channel listener
		// enable them once the input is usable.
		this.setIpButton.setEnabled(false);
		this.setChannelButton.setEnabled(false);
		
		this.ipLabel.setText(MessageFormat.format("{0}:", getString(R.string.I18N_COMMON_HOST_IP)));
		
		// List order gives each field its index 0 to 3, which moveFocus and displayHostIp rely on.
		this.ipEditTexts = new ArrayList<>();
		this.ipEditTexts.add(ip1EditText);
		this.ipEditTexts.add(ip2EditText);
		this.ipEditTexts.add(ip3EditText);
		this.ipEditTexts.add(ip4EditText);
		
	}
	
	/**
	 * 设置IP输入框的监听
	 */
	private void requestLocationPermission() {
		
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// 选中左侧EditText时 如果输入了[.]， 则跳到下一个EditText
				if (s.toString().endsWith(".")) {
					// 循环所有EditText 找到拥有焦点的 将.移除
					for (EditText editText : ipEditTexts) {
						// Only the focused field is changed, so a dot in one field never alters
						// another.
						if (editText.hasFocus()) {
							String aStr = s.toString();
							// setText below runs this watcher again on the cleaned text, and that
							// second pass updates the IP button.
							String editStr = aStr.replaceAll("\\.", "");
							editText.setText(editStr);
							// Typing a dot into an empty field leaves focus where it is instead of
							// skipping a field.
							if (editStr.length() > 0) {
								moveFocus(ipEditTexts.indexOf(editText), 1);
							}
							return;
						}
					}
				}
				// 选中左侧EditText时 如果输入有三位数，则跳到下一个EditText
				if (s.length() > 3) {
					// 循环所有EditText 找到拥有焦点的 将多余的部分填入下一个
					for (EditText editText : ipEditTexts) {
						if (editText.hasFocus()) {
							// For a focused field holding 1921, the field keeps 192 and the
							// remaining 1 is handed on to the next field; that setText also runs
							// the watcher again.
							editText.setText(s.subSequence(0, 3));
							moveFocusAndFill(ipEditTexts.indexOf(editText), 1, s.subSequence(3, s.length()).toString());
							return;
						}
					}
				}
				// Reached only when neither reformatting branch returned, so the button state
				// reflects the final text.
				setIpButton.setEnabled(isHostIpValid());
			}
		};
		
		TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				// Returning true consumes the Next action on an empty field, so focus cannot leave
				// a blank octet.
				return i == EditorInfo.IME_ACTION_NEXT
						&& textView.getText().length() == 0;
			}
		};
		
		View.OnKeyListener onKeyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_DEL) {
						// Delete on an empty field is consumed and moves left; on a non-empty
						// field it falls through and deletes normally.
						if (((EditText) v).getText().length() == 0) {
							// 右侧EditText中没字符时，点击删除会跳到上一个EditText
							moveFocus(ipEditTexts.indexOf(v), -1);
							return true;
						}
						
					}
					// 键码261：输入框有字符时焦点左移
					if (keyCode == 261) {
						// Key code 261 is handled only on key-down with text present, and then it
						// is consumed after moving focus left.
						if (((EditText) v).getText().length() > 0) {
							moveFocus(ipEditTexts.indexOf(v), -1);
							return true;
						}
					}
				}
				return false;
			}
		};
		
		// All four fields share one instance of each listener, which finds the field through focus
		// or through the view it is given.
		for (EditText editText : ipEditTexts) {
			editText.setOnKeyListener(onKeyListener);
			editText.addTextChangedListener(textWatcher);
			editText.setOnEditorActionListener(onEditorActionListener);
		}
		
	}
	
	@Override
	public void onClick(View v) {
	    // Clicks are handed to FastClickFilterAspect.filterRunSystemClick, packed with the
	    // activity, the view and a join point built from onClickJoinPoint. The per-button
	    // branching lives in onClickImpl.
	    FastClickFilterAspect.getInstance().filterRunSystemClick(new HostSettingClickClosure(new Object[]{this, v, Factory.makeJP(onClickJoinPoint, this, this, v)}).linkClosureAndJoinPoint(69648));
	}

	static final void onClickImpl(HostSettingActivity hostSettingActivity, View v, JoinPoint joinPoint){
	    int id = v.getId();
	    if (id == R.id.iv_back) {
	        hostSettingActivity.finish();
	    } else if (id == R.id.btn_set_ip) {
	        hostSettingActivity.submitHostIp();
	    } else if (id == R.id.btn_set_channel) {
	        hostSettingActivity.submitChannels();
	    }
	}

	/**
	 * 初始化通道列表
	 */
	private void scanForDevice() {
		
		//初始化
		channels = new ArrayList<>();
		
		//最大为8通道
		for (int i = 0; i < 8; i++) {
			// Eight beans are created up front, and submitChannels writes all eight, even empty
			// ones, as address 0.
			ChannelBean bean = new ChannelBean();
			bean.setTitle(ResourceStrings.getFormattedById(R.string.I18N_COMMON_CHANNEL_TITLE, i + 1));
			channels.add(bean);
		}
		
		ChannelListAdapter adapter = new ChannelListAdapter(this);
		adapter.setOnChannelChangeListener(new ChannelListAdapter.OnChannelChangeListener() {
			@Override
			public void onChannelChanged() {
				// Runs the full validation on every edit, so the button tracks the current state
				// of all rows.
				setChannelButton.setEnabled(isChannelAddressValid());
			}
		});
		adapter.setChannels(channels);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		this.channelList.setLayoutManager(layoutManager);
		this.channelList.setAdapter(adapter);
		
	}

	/**
	 * 主机IP
	 */
	private void readHostIp() {
		// A new client is created for every request and replaces the one in modbusClient.
		modbusClient = new AES128ModbusClient(this);
		byte[] command = PlcCommands.readDeviceInfo();
		BuglyLog.e(tag,"readHostIP报文 ="+ByteUtils.bytesToSpacedHex(command));
		modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] buffer) {
				// Only an 8-byte reply counts as success; any other length goes down the failure
				// path and is retried.
				if (buffer.length == 8) {
					BuglyLog.e(tag,"readHostIP ="+ByteUtils.bytesToSpacedHex(buffer));
					retryCount = 0;
					displayHostIp(buffer);
					dismissProgressDialog();
				} else {
					onFailure(-500);
				}
			}
			@Override
			public void onFailure(int errCode) {
				// retryCount is a field shared across attempts, so one read makes at most four
				// sends before it gives up and resets to 0.
				if (retryCount < 3) {
					retryCount++;
					readHostIp();
				} else {
					retryCount = 0;
					dismissProgressDialog();
				}
			}
			@Override
			public void onFinish() {
			}
		});
	}
	
	/**
	 * 显示主机IP
	 */
	private void displayHostIp(byte[] buffer) {
		for (int i = 0; i < 4; i++) {
			byte[] ipBuffer = new byte[2];
			// Pair i is taken from bytes 2i and 2i+1, so an 8-byte buffer fills fields 0 to 3 in
			// order.
			System.arraycopy(buffer, i * 2, ipBuffer, 0, 2);
			int ipNumber = ByteUtils.bytesToInt(ipBuffer);
			ipEditTexts.get(i).setText(String.valueOf(ipNumber));
		}
		// The cursor goes to the end of the first field, so further typing appends to it.
		ipEditTexts.get(0).setSelection(ipEditTexts.get(0).getText().length());
		// The button is enabled without calling isHostIpValid, and the first edit in any field
		// recomputes it.
		setIpButton.setEnabled(true);
	}


	/**
	 * 写入主机IP
	 */
	private void setHostIp(final byte[] command) {
	    BuglyLog.e(tag,"设置IP");
		showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_LOAD_WAIT) + "...");
		modbusClient = new AES128ModbusClient(this);
		// The parameter is the 8 packed IP bytes, which PlcCommands.writeConfig turns into the
		// actual request.
		byte[] readCommand = PlcCommands.writeConfig(command);
		modbusClient.sendCommand(readCommand, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] buffer) {
				BuglyLog.e(tag,"setHostIP = "+ByteUtils.bytesToSpacedHex(buffer));
				// As with the read, only an 8-byte reply is treated as success, and other lengths
				// show the failure toast.
				if (buffer.length == 8) {
					showLongToast(getString(R.string.I18N_COMMON_IP_SETTING_SUCCESS));
				} else {
					onFailure(-500);
				}
			}
			@Override
			public void onFailure(int errCode) {
				showLongToast(getString(R.string.I18N_COMMON_IP_SETTING_FAIL));
			}
			@Override
			public void onFinish() {
				// The dialog is closed here rather than in the branches, so it closes after either
				// toast.
				dismissProgressDialog();
			}
		});
		
	}
	
	/**
	 * 判断是否合法的主机IP
	 *
	 * @return boolean
	 */
	private boolean isHostIpValid() {
		for (EditText et : ipEditTexts) {
			String ipStr = et.getText().toString().trim();
			// A blank field or a value above 255 disables the submit button.
			if (TextUtils.isEmpty(ipStr) || Integer.parseInt(ipStr) > 255) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 提交设备IP
	 */
	private void submitHostIp() {
		byte[] bytes = null;
		for (EditText et : ipEditTexts) {
			// Each octet becomes two bytes, so four fields give an 8-byte payload, matching the
			// size displayHostIp reads.
			byte[] ipNo = ByteUtils.longToBytes(Integer.parseInt(et.getText().toString().trim()), 2);
			if (bytes == null) {
				bytes = ipNo;
			} else {
				bytes = ByteUtils.concat(bytes, ipNo);
			}
		}
		setHostIp(bytes);
	}
	
	/**
	 * 判断是否合法通道
	 *
	 * @return 合法，返回true；否则返回false
	 */
	private boolean isChannelAddressValid() {
		List<Integer> addrList = new ArrayList<>();
		for (ChannelBean channel : channels) {
			int txtAddr;
			String addr = channel.getAddress().trim();
			if (TextUtils.isEmpty(addr)) {
				// A blank address is treated as 0, meaning the channel is unused.
				txtAddr = 0;
			} else {
				txtAddr = Integer.parseInt(addr);
			}
			
			// 通道地址上限为247
			if (txtAddr > 247)
				return false;
			
			// Zero is excluded from the duplicate check, so any number of blank channels is
			// allowed. Addresses 5, blank, 5 fail on the second 5.
			if (txtAddr != 0 && addrList.contains(txtAddr)) {
				//告知是重复的通道地址
				return false;
			}
			addrList.add(txtAddr);
		}
		return true;
	}
	
	/**
	 * 将通道设置写入到设备
	 */
	private void submitChannels() {
		
		byte[] bytes = null;
		
		for (ChannelBean channel : channels) {
			
			String txtAddr = channel.getAddress().trim();
			
			int addr;
			if (TextUtils.isEmpty(txtAddr)) {
				addr = 0;
			} else {
				addr = Integer.parseInt(txtAddr);
			}
			// Eight channels at two bytes each give a 16-byte payload in list order.
			byte[] addrNo = ByteUtils.longToBytes(addr, 2);
			if (bytes == null) {
				bytes = addrNo;
			} else {
				bytes = ByteUtils.concat(bytes, addrNo);
			}
		}
		
		showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_LOAD_WAIT) + "...");
		byte[] command = PlcCommands.writeSettings(bytes);
		BuglyLog.e(tag,"设置通道报文 "+ByteUtils.bytesToSpacedHex(command));
		modbusClient = new AES128ModbusClient(this);
		modbusClient.sendCommand(command, new ModbusClient.OnBufferCompleteCallback() {
			@Override
			public void onSuccess(byte[] buffer) {
				if (buffer.length == 8) {
					showLongToast(getString(R.string.I18N_COMMON_CHANNEL_SETTING_SUCCESS));
				} else {
					onFailure(-500);
				}
			}
			@Override
			public void onFailure(int errCode) {
				showLongToast(getString(R.string.I18N_COMMON_CHANNEL_SETTING_FAIL));
			}
			@Override
			public void onFinish() {
				dismissProgressDialog();
			}
		});
	}
	
	/**
	 * 焦点向左或右移动
	 *
	 * @param index
	 * @param distance distance>0 向右移动 ，否则，向左移动
	 */
	private void moveFocus(int index, int distance) {
		
		EditText editText;
		if (distance > 0) { // 向右移动
			// The index is clamped to the range 0 to 3, so moving right from the last field keeps
			// focus there.
			editText = ipEditTexts.get(Math.min(3, index + 1));
		} else {
			editText = ipEditTexts.get(Math.max(0, index - 1));
		}
		editText.requestFocus();
		editText.setSelection(editText.getText().length());
	}
	
	/**
	 * move focus and fill another EditText
	 *
	 * @param index
	 * @param distance
	 * @param newStr
	 */
	private void moveFocusAndFill(int index, int distance, String newStr) {
		EditText editText;
		if (distance > 0) {
			editText = ipEditTexts.get(Math.min(3, index + 1));
		} else {
			editText = ipEditTexts.get(Math.max(0, index - 1));
		}
		// A target that already has three characters gets nothing appended. At the last field the
		// target is the field just trimmed to three characters, so the overflow is dropped.
		if (editText.getText().length() < 3) {
			editText.setText(MessageFormat.format("{0}{1}", editText.getText().toString(), newStr));
		}
		editText.requestFocus();
		editText.setSelection(editText.getText().length());
	}

	private TextView ipLabel;
	private Button setIpButton;
	private Button setChannelButton;
	private RecyclerView channelList;
	/**
	 * Holds the four octet fields in display order, filled in tryConnect.
	 */
	private ArrayList<EditText> ipEditTexts;
	/**
	 * Eight channel beans shared with ChannelListAdapter, which edits their addresses.
	 */
	private ArrayList<ChannelBean> channels;
	
	/**
	 * Replaced by every read or write, so it always refers to the latest request.
	 */
	private AES128ModbusClient modbusClient;
	/**
	 * Counts retries of readHostIp and is reset to 0 on success or after the last failure.
	 */
	private int retryCount = 0;

	/**
	 * Static description of onClick, built once in initJoinPoints and used when each click is
	 * packed in onClick.
	 */
	private static JoinPoint.StaticPart onClickJoinPoint;

	static {
		// Runs at class load, so onClickJoinPoint is set before any click can arrive.
		initJoinPoints();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("HostSettingActivity.java", HostSettingActivity.class);
		onClickJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onClick", "com.torverel.libplc.uiPage.HostSettingActivity", "android.view.View", "v", "", "void"), 178);
	}
}
