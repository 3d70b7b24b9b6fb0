/*
 * Shows a list of SelectOption entries in an AlertDialog and reports the tapped row's position to
 * a caller callback. The constructor inflates the layout, fills the adapter and builds the dialog.
 * show() then displays it at five sixths of the screen width. A tap dismisses the dialog before
 * the listener runs, and fast repeated taps are dropped. When the list is null no dialog is built,
 * and show() only toasts a no-data message.
 */
package com.torverel.libbase.widget;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.torverel.libbase.adapter.SelectOptionAdapter;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.utils.ToastUtils;
import com.torverel.libbase.utils.aspect.FastClickChecker;
import com.torverel.resourcelib.R;

import java.util.List;

public class OptionSelectDialog implements AdapterView.OnItemClickListener {

    private String TAG = this.getClass().getSimpleName();

    private Context mContext;
    private OnItemClickListener mListener;
    private AlertDialog mAlertDialog;
    private SelectOptionAdapter mAdapter;
    private List<SelectOption> mList;

    /**
     * A null list returns early and leaves mAdapter and mAlertDialog null. show() tests mList
     * again so that the null dialog is never used. An empty but non-null list still builds a
     * dialog with no rows.
     */
    public OptionSelectDialog(final Context context, String title, final List<SelectOption> list,
                             final OnItemClickListener listener){
        mList = list;
        this.mContext = context;
        this.mListener = listener;

        if(mList == null){
            return;
        }

        LayoutInflater factory = LayoutInflater.from(mContext);
        View view = factory.inflate(R.layout.libblebase_dialog_select_param,null);
        TextView textView = view.findViewById(R.id.tv_title);
        ListView listView = view.findViewById(R.id.lv_list);

        mAdapter = new SelectOptionAdapter(context,-1);
        mAdapter.setItems(mList);
        listView.setAdapter(mAdapter);

        textView.setText(title);
        listView.setOnItemClickListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        mAlertDialog = builder.create();

    }

    /**
     * The adapter position i is passed to the listener unchanged. Any Throwable, including one
     * thrown by the listener, is caught and printed so that it does not escape the click handler.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // ignore repeated fast clicks
        try {
            if (!FastClickChecker.isFastClick()) {
                mAlertDialog.dismiss();
                if(mListener != null){
                    mListener.onClick(i);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The window attributes are changed after show(). Width uses integer division, so a 1080 px
     * wide screen gives 1080 - 180 = 900 px, and the height wraps the content.
     */
    public void show() {

        if(mList == null){
            ToastUtils.showToast(R.string.I18N_COMMON_NO_DATA);
            return;
        }

        mAlertDialog.show();
        //设置对话框的宽高
        DisplayMetrics d = mContext.getResources().getDisplayMetrics(); // 获取屏幕宽、高用
        WindowManager.LayoutParams params = mAlertDialog.getWindow().getAttributes(); //获取dialog窗口的属性
        params.width = d.widthPixels - d.widthPixels / 6;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER; //设置对话框居中
        mAlertDialog.getWindow().setAttributes(params);
    }

    /**
     * position is the index of the tapped row in the list given to the constructor.
     */
    public interface OnItemClickListener {
        void onClick(int position);
    }

}
