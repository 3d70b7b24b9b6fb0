/*
 * Shows one fault handed over by start as an intent extra under the key "fault": its name in the
 * title bar, its time, alarm level, numeric ID and solution text. onCreate binds the views in
 * initViews before showFault fills them, so that order must hold.
 */
package com.torverel.libpv.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.Fault;
import com.torverel.libbase.utils.DateUtil;
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;

public class FaultDetailActivity extends BaseActivity
{
	private NavigationBar navigationBar;
	private TextView faultLevelView;
	private TextView faultTimeView;
	private TextView faultIdView;
	private TextView descView;

	/**
	 * The extra key "fault" must match the one showFault reads back with getSerializableExtra.
	 */
	public static void start(Context context, Fault fault)
	{
		Intent intent = new Intent(context, FaultDetailActivity.class);
		intent.putExtra("fault", fault);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.libpv_activity_fault_detail);
		initViews();
		showFault();
	}

	private void initViews()
	{
		navigationBar = findViewById(R.id.navigation_title);
		faultLevelView = findViewById(R.id.tv_fault_level);
		faultTimeView = findViewById(R.id.tv_fault_time);
		faultIdView = findViewById(R.id.tv_fault_id);
		descView = findViewById(R.id.tv_desc);
	}

	private Fault fault;

	private void showFault()
	{
		fault = (Fault) getIntent().getSerializableExtra("fault");
		// With no extra, the title and text views keep whatever the layout gives them.
		if (fault == null){
			return;
		}
		navigationBar.setText(NavigationBar.Position.CENTER, fault.getName());
		// With no time, the time row is set to GONE, so it takes no space, rather than left blank.
		if (fault.getTime() != null)
		{
			String s = ResourceStrings.getStringById(R.string.I18N_COMMON_OCCERRENCE__TIME) + ":" + DateUtil.formatDate(fault.getTime().getTime(), "yyyy-MM-dd HH:mm:ss");
			faultTimeView.setText(s);
		}
		else
		{
			faultTimeView.setVisibility(View.GONE);
		}
		// Any type above zero is labelled general; zero and any negative type are labelled
		// critical.
		if (fault.getType() > 0)
		{
			String s = ResourceStrings.getStringById(R.string.I18N_COMMON_ALARM_LEVEL) + ":"
					+ ResourceStrings.getStringById(R.string.I18N_COMMON_GENERAL);
			faultLevelView.setText(s);
		}
		else
		{
			String s = ResourceStrings.getStringById(R.string.I18N_COMMON_ALARM_LEVEL) + ":"
					+ ResourceStrings.getStringById(R.string.I18N_COMMON_CRITICAL);
			faultLevelView.setText(s);
		}
		String s = ResourceStrings.getStringById(R.string.I18N_COMMON_ALARM_ID) + ":" + String.valueOf(fault.getValue());
		faultIdView.setText(s);
		// The solution text depends on the context passed in here.
		descView.setText(fault.getSolution(context));

	}

}
