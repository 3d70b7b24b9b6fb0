/*
 * Shows the selectable values for a named device parameter and writes the chosen one over a Modbus
 * client. A click on a list item is routed through FastClickFilterAspect by way of a closure. When
 * the aspect proceeds, onItemClickBody starts writeValue. The write is a chain of three commands:
 * write the value, send a confirmation frame, then read the parameter back, each started from the
 * previous step's onSuccess while a progress dialog is shown. The caller's OnItemClickListener
 * gets the option's name and value on a matching read-back, or failure text and an error code
 * otherwise.
 */
package com.torverel.libpv.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;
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
import com.torverel.libpv.R;
import com.elmelin.util.resources.ResourceStrings;

import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

/**
 * 选择通信参数并写入设备的对话框
 */
public class SelectCommunicationDialog implements AdapterView.OnItemClickListener {
    // onItemClick 的切入点静态信息
    private static JoinPoint.StaticPart onItemClickStaticPart;

    static {
        // The join-point description must exist before any click reaches onItemClick.
        initStaticParts();
    }

    private static void initStaticParts() {
        Factory factory = new Factory("SelectCommunicationDialog.java", SelectCommunicationDialog.class);
        // Describes onItemClick by its declaring type, parameter types, parameter names and void
        // return. onItemClick reuses this for the join point of every click.
        onItemClickStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onItemClick", "com.torverel.libpv.widget.SelectCommunicationDialog",
                        "android.widget.AdapterView:android.view.View:int:long", "adapterView:view:i:l", "", "void"), 101);
    }

    // Field
    private String TAG = this.getClass().getSimpleName();
    private Context mContext;
    /**
     * A single client per dialog. All three commands of a write go through it.
     */
    private final AES128ModbusClient mModbusClient;
    private String mTitle;// 对话框标题
    private String mName;// 参数名称
    private List<SelectOption> mList;// 可选项列表
    private SelectOptionAdapter mAdapter;// 可选项适配器
    private OnItemClickListener mListener;// 点击回调
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;

    public interface OnItemClickListener {
        /**
         * 点击监听
         *
         * @param text      选项名称或失败提示
         * @param value     选项值或错误码
         * @param isSuccess 是否设置成功
         */
        void onClick(String text, int value, boolean isSuccess);
    }

    /**
     * currentValue only chooses which row starts highlighted.
     */
    public SelectCommunicationDialog(Context context, String name, int currentValue, String title, OnItemClickListener listener) {
        this.mContext = context;
        this.mName = name;
        this.mTitle = title;
        this.mListener = listener;
        mModbusClient = new AES128ModbusClient(context);
        mList = com.torverel.libbase.utils.ModbusUtils.findSelectOptions(context, name);// 查询参数选择列表
        // If no options are found, the view and mAlertDialog are never built. show() checks mList
        // first, so it stops before using them.
        if (mList == null) return;
        // Stays -1 when no option's value equals currentValue. With option values 0, 1, 2 and
        // currentValue 2, it becomes 2.
        int currentOption = -1;
        for (int i = 0; i < mList.size(); i++) {// 查询当前选择项索引
            if (currentValue == mList.get(i).getValue()) {
                currentOption = i;
                break;
            }
        }
        // 初始化 Dialog 视图层
        View view = LayoutInflater.from(context).inflate(R.layout.libblebase_dialog_select_param, null);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        ListView lvList = (ListView) view.findViewById(R.id.lv_list);
        mAdapter = new SelectOptionAdapter(context, currentOption);
        mAdapter.setItems(mList);
        lvList.setAdapter(mAdapter);
        tvTitle.setText(title);
        lvList.setOnItemClickListener(this);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setView(view);
        mAlertDialog = alertDialog.create();
    }

    /**
     * The actual click handling, reached through the closure once the aspect lets the click
     * through. The position indexes mList.
     */
    static final void onItemClickBody(SelectCommunicationDialog dialog, AdapterView parent, View view, int position,
            long id, JoinPoint joinPoint) {
        dialog.writeValue(position);// 写入新数据，并确认
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The join point records this dialog and the boxed click arguments for the aspect.
        JoinPoint joinPoint = Factory.makeJP(onItemClickStaticPart, this, this,
                new Object[]{parent, view, Conversions.intObject(position), Conversions.longObject(id)});
        FastClickFilterAspect aspect = FastClickFilterAspect.getInstance();
        // The order here (dialog, parent, view, position, id, join point) is the order the
        // closure's run reads back.
        Object[] args = {this, parent, view, Conversions.intObject(position), Conversions.longObject(id), joinPoint};
        // 点击经由防重复点击切面执行
        aspect.filterFastClick(new SelectCommunicationDialog$OnItemClickClosure(args).linkClosureAndJoinPoint(69648));
    }

    /**************************************************** 业务层 ********************************************************/

    private void writeValue(final int position) {
        // 设置参数
        showProgressDialog(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_SETTING) + mTitle);
        // The option's value is encoded into two bytes for the write frame.
        byte[] value = ByteUtils.longToBytes(mList.get(position).getValue(), 2);// 转二进制
        // The operation's address length for mName is looked up and passed to the frame builder.
        int addLength = ModbusUtils.findOperation(mContext, mName).getAddLength();// 获取长度，计算二进制长度
        byte[] frame = ModbusUtils.buildOperationWriteFrame(mContext, mName, value, addLength);// 构建 Modbus 数据
        // On success the same position moves on to the confirmation step. On failure the chain
        // stops.
        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                confirmValue(position);
            }

            @Override
            public void onFailure(int error) {
                // Closes both the progress dialog and the option list before reporting the
                // client's error code.
                dismissProgressDialog();
                mListener.onClick(ResourceStrings.getStringById(R.string.I18N_COMMON_SET_FAILED), error, false);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void confirmValue(final int position) {
        // Fixed payload sent to the confirmation operation with a length of 1. The chain continues
        // only if the device accepts it.
        byte[] bytes = ByteUtils.hexStringToBytes("00AA");
        byte[] frame = ModbusUtils.buildOperationWriteFrame(mContext, "修改确认", bytes, 1);
        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The value is read back only after the confirmation succeeds.
                readValue(position);
            }

            @Override
            public void onFailure(int error) {
                dismissProgressDialog();
                mListener.onClick(ResourceStrings.getStringById(R.string.I18N_COMMON_SET_FAILED), error, false);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void readValue(final int position) {
        byte[] frame = ModbusUtils.buildOperationReadFrame(mContext, mName);// 构建 Modbus 数据
        mModbusClient.sendCommand(frame, new ModbusClient.OnBufferCompleteCallback() {
            @Override
            public void onSuccess(byte[] bytes) {
                // The read-back must equal the chosen option's value. For example, choosing 3
                // while the device returns bytes that convert to 1 reports failure with code 100.
                if (bytes == null || mList.get(position).getValue() != ByteUtils.bytesToInt(bytes)) {
                    mListener.onClick(ResourceStrings.getStringById(R.string.I18N_COMMON_SET_FAILED), 100, false);
                    return;
                }
                mListener.onClick(mList.get(position).getName(), mList.get(position).getValue(), true);
            }

            @Override
            public void onFailure(int error) {
                // A failed read is reported with the uninitialized-parameter text instead of the
                // set-failed text.
                mListener.onClick(ResourceStrings.getStringById(R.string.I18N_COMMON_PARAM_UNINITIALIZED), error, false);
            }

            @Override
            public void onFinish() {
                // In this step the dialogs are closed only here, in onFinish, and not in onSuccess
                // or onFailure.
                dismissProgressDialog();
            }
        });
    }


    public void show() {
        // A null mList means the constructor returned before creating mAlertDialog.
        if (mList == null) {
            ToastUtils.showToast(R.string.I18N_COMMON_NO_DATA);
            return;
        }
        mAlertDialog.show();
        // 设置对话框大小
        int width = mContext.getResources().getDisplayMetrics().widthPixels;
        WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
        // The dialog takes five sixths of the screen width: 1080 pixels gives 1080 - 180 = 900.
        lp.width = width - width / 6; // 设置宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 设置高度
        lp.gravity = Gravity.CENTER;
        mAlertDialog.getWindow().setAttributes(lp);
    }

    private void showProgressDialog(String msg) {
        // A new ProgressDialog replaces the field on each write, so dismissProgressDialog only
        // acts on the latest one.
        mProgressDialog = new ProgressDialog(mContext, R.style.CustomProgressDialog);
        String message = "" + msg;
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // The option list is closed together with the progress dialog, so every path that ends
        // here also closes the selection dialog.
        if (mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

}
