/*
 * Shows the details of one fault passed in by the caller. start packs the Fault into the launching
 * intent under the key "fault". onCreate looks up the views, fills them from that extra and then
 * wires the back button, in that order because showFault writes into the views that initViews
 * finds.
 */
package com.torverel.sunaccess.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.sunaccess.R;
import com.torverel.sunaccess.util.DateUtils;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.Fault;

public class FaultDetailActivity extends BaseActivity {
    private ImageView backView;
    private TextView titleView;
    private ImageView optionView;
    private TextView levelView;
    private TextView timeView;
    private TextView idView;
    private TextView descView;
    private Fault fault;

    /**
     * The extra key must match the one showFault reads back, or the screen opens with nothing
     * filled in.
     */
    public static void start(Context context, Fault fault) {
        Intent starter = new Intent(context, FaultDetailActivity.class);
        starter.putExtra("fault", fault);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fault_detail);
        initViews();
        showFault();
        initListeners();
    }

    private void initViews() {
        titleView = findViewById(R.id.tv_title);
        backView = findViewById(R.id.iv_back);
        optionView = findViewById(R.id.iv_option);
        levelView = findViewById(R.id.tv_fault_level);
        timeView = findViewById(R.id.tv_fault_time);
        idView = findViewById(R.id.tv_fault_id);
        descView = findViewById(R.id.tv_desc);
    }

    private void showFault() {
        Intent intent = getIntent();
        // A missing extra leaves fault null, and every view then keeps the text the layout gives
        // it.
        fault = (Fault) intent.getSerializableExtra("fault");
        if (fault != null) {
            titleView.setText(fault.getName());
            timeView.setText(context.getString(R.string.I18N_COMMON_START_DATE,
                    DateUtils.formatTime(fault.getTime().getTime(), DateUtils.DATE_FORMAT)));
            // Any positive type is labelled general; a type of zero or below is labelled critical.
            if (fault.getType() > 0) {
                levelView.setText(context.getString(R.string.I18N_COMMON_ALARM_LEVELS, context.getString(R.string.I18N_COMMON_GENERAL)));
            } else {
                levelView.setText(context.getString(R.string.I18N_COMMON_ALARM_LEVELS, context.getString(R.string.I18N_COMMON_CRITICAL)));
            }
            // Prefixing with an empty string turns the value, and the solution below, into text,
            // so a null object prints as null instead of throwing.
            idView.setText(context.getString(R.string.I18N_COMMON_ALARM_ID, "" + fault.getValue()));
            descView.setText("" + fault.getSolution());
        }
    }

    private void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
