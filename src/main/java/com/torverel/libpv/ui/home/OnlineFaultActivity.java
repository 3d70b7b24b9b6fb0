/*
 * Reads the device's current faults over Bluetooth through an AES128ModbusClient, lists them, and
 * opens FaultDetailActivity when one is tapped. Reads are driven by messages to handler: with the
 * "app_protocol_number" preference set, message 1 reads the fault count into faultCount and then
 * posts message 2 to read that many fault codes; otherwise message 0 reads a single fault together
 * with its time. The SwipeRefreshLayout tag serves as a busy flag: it is true while a read runs,
 * so a pull during that time is ignored, and the read paths set it back to false when they end.
 */
package com.torverel.libpv.ui.home;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libpv.R;
import com.torverel.libpv.adapter.fault.FaultListAdapter;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OnlineFaultActivity extends BaseActivity
{
	private RecyclerView recyclerView;
	private NavigationBar navigationBar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private FaultListAdapter adapter;
	private List<Fault> faults;
	private AES128ModbusClient modbusClient;

	public static void start(Context context)
	{
		context.startActivity(new Intent(context, OnlineFaultActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libpv_activity_online_fault);
		initViews();
		initList();
		setListeners();
		// Marks a read as running before the first one is posted, so a pull during the 300 ms wait
		// or during the read does nothing.
		swipeRefreshLayout.setTag(true);
		swipeRefreshLayout.setRefreshing(true);
		if (AppPreferences.getInstance(context).getBoolean("app_protocol_number"))
		{
			handler.sendEmptyMessageDelayed(1, 300L);
		}
		else
		{
			handler.sendEmptyMessageDelayed(0, 300L);
		}
	}

	private void initViews()
	{
		navigationBar = findViewById(R.id.navigation_title);
		swipeRefreshLayout = findViewById(R.id.swipe_container);
		recyclerView = findViewById(R.id.rv_fault_list);
	}

	private void initList()
	{
		swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color);
		navigationBar.setText(NavigationBar.Position.CENTER, getString(R.string.I18N_COMMON_ACTIVITY_ONLINE_FAULT));
		// One client serves all three reads on this screen.
		modbusClient = new AES128ModbusClient(context);
		adapter = new FaultListAdapter(this, false);
		faults = new ArrayList<>();
		adapter.setItems(faults);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.libpv_shape_divider_line), false, true);
		recyclerView.addItemDecoration(dividerItemDecoration);
		recyclerView.setAdapter(adapter);
	}

	private void setListeners()
	{
		adapter.setOnFaultClickListener(new FaultListAdapter.OnFaultClickListener()
		{
			@Override
			public void onFaultClick(View view, Object data)
			{
				Fault fault = (Fault) data;
				FaultDetailActivity.start(context, fault);
			}
		});
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A true tag means a read is already under way, so this pull is dropped instead of
				// starting a second one.
				if ((Boolean) swipeRefreshLayout.getTag())
					return;
				swipeRefreshLayout.setTag(true);
				if (AppPreferences.getInstance(context).getBoolean("app_protocol_number"))
				{
					handler.sendEmptyMessage(1);
				}
				else
				{
					handler.sendEmptyMessage(0);
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// When the activity is not resumed, no command is sent; the spinner and the busy flag
			// are cleared so that a later pull can start a read.
			if (!isResumed)
			{
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setTag(false);
				return;
			}
			// A lost Bluetooth link gets the same reset, plus a toast.
			if (!BaseApp.getInstance().getBluetooth().isConnected())
			{
				swipeRefreshLayout.setRefreshing(false);
				swipeRefreshLayout.setTag(false);
				showCenterToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
				return;
			}
			switch (msg.what)
			{
			case 1:
				byte[] readFaultNumber = ModbusUtils.buildUnitOperationReadFrame(context, "故障原因个数");
				modbusClient.sendCommand(readFaultNumber, new ModbusClient.OnBufferCompleteCallback()
				{
					@Override
					public void onSuccess(byte[] buffer)
					{
						BuglyLog.e(tag, "readFaultNumber=" + ByteUtils.bytesToInt(buffer));
						// The count reply is one register of two bytes; any other length leaves
						// the list and the title as they were.
						if (buffer != null && buffer.length == 2)
						{
							faultCount = ByteUtils.bytesToInt(buffer);
							// Zero faults need no second read: the list is emptied and the title
							// ends in "(0)".
							if (faultCount == 0)
							{
								faults.clear();
								navigationBar.setText(NavigationBar.Position.CENTER, ResourceStrings.getStringById(R.string.I18N_COMMON_ACTIVITY_ONLINE_FAULT) + "(" + faults.size() + ")");
								adapter.notifyDataSetChanged();
							}
							else
							{
								// faultCount is stored before this post, and message 2 relies on
								// it both to size its request and to parse the reply.
								handler.sendEmptyMessage(2);
							}
						}
					}

					@Override
					public void onFailure(int errorCode)
					{
						showLongToast(ResourceStrings.getStringById(R.string.I18N_COMMON_RECORD_READ_FAILURE));
					}

					@Override
					public void onFinish()
					{
						// Without the list read queued, the read ends here and a later pull may start again.
						if (!handler.hasMessages(2))
						{
							swipeRefreshLayout.setRefreshing(false);
							swipeRefreshLayout.setTag(false);
						}
					}
				});
				break;
			case 0:
				byte[] readDeviceTime = ModbusUtils.buildOperationReadFrameWithLength(context, "故障/告警时间：年", 7);
				modbusClient.sendCommand(readDeviceTime, new ModbusClient.OnBufferCompleteCallback()
				{
					@Override
					public void onSuccess(byte[] buffer)
					{
						BuglyLog.e(tag, "readDeviceTime=" + ByteUtils.bytesToInt(buffer));
						// Expects 7 registers, which is 14 bytes: DateUtil.parseBcdDateTime builds
						// the time from the buffer, and the last two bytes, at offsets 12 and 13,
						// hold the fault code.
						if (buffer != null && buffer.length == 14)
						{
							Calendar time = DateUtil.parseBcdDateTime(buffer);
							byte[] faultBytes = new byte[2];
							System.arraycopy(buffer, 12, faultBytes, 0, 2);
							int value = ByteUtils.bytesToInt(faultBytes);
							Fault fault = ModbusUtils.findFault(value);
							fault.setTime(time);
							// The list is replaced by this one fault rather than appended to, and
							// the title count is left unchanged.
							faults.clear();
							faults.add(fault);
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(int errorCode)
					{
						showLongToast(ResourceStrings.getStringById(R.string.I18N_COMMON_RECORD_READ_FAILURE));
					}

					@Override
					public void onFinish()
					{
						if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
						{
							swipeRefreshLayout.setRefreshing(false);
							swipeRefreshLayout.setTag(false);
						}
					}
				});
				break;
			case 2:
				// Asks for faultCount * 2 registers, so the reply holds four bytes per fault.
				byte[] readFaultReason = ModbusUtils.buildUnitOperationReadFrameWithLength(context, "故障原因", faultCount * 2);
				modbusClient.sendCommand(readFaultReason, new ModbusClient.OnBufferCompleteCallback()
				{
					@Override
					public void onSuccess(byte[] buffer)
					{
						BuglyLog.e(tag, "readFaultReason=" + ByteUtils.bytesToInt(buffer));
						// Each fault fills a 4-byte slot, and only the first two bytes of that
						// slot are read as its code; for example, faultCount 3 gives a 12-byte
						// buffer with codes at offsets 0, 4 and 8. A length that does not match
						// leaves the old list on screen.
						if (buffer != null && buffer.length == 2 * faultCount * 2)
						{
							ArrayList<Integer> faultReason = new ArrayList<>();
							for (int i = 0; i < faultCount; i++)
							{
								byte[] faultReasonBytes = new byte[2];
								System.arraycopy(buffer, i * 4, faultReasonBytes, 0, 2);
								int value = ByteUtils.bytesToInt(faultReasonBytes);
								faultReason.add(value);
							}
							faults.clear();
							for (Integer value : faultReason)
							{
								Fault fault = ModbusUtils.findFault(value);
								faults.add(fault);
							}
							// The title shows how many faults were found, for example "(3)".
							navigationBar.setText(NavigationBar.Position.CENTER, ResourceStrings.getStringById(R.string.I18N_COMMON_ACTIVITY_ONLINE_FAULT) + "(" + faults.size() + ")");
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void onFailure(int errorCode)
					{
						showLongToast(ResourceStrings.getStringById(R.string.I18N_COMMON_RECORD_READ_FAILURE));
					}

					@Override
					public void onFinish()
					{
						if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
						{
							swipeRefreshLayout.setRefreshing(false);
							swipeRefreshLayout.setTag(false);
						}
					}
				});
				break;
			}
		}
	};
	/**
	 * Written by the count read and read by message 2; it keeps its last value between refreshes.
	 */
	private int faultCount;

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops queued read messages so that none starts after the activity is gone; callbacks of
		// a command already sent are not touched by this call.
		handler.removeCallbacksAndMessages(null);
	}
}
