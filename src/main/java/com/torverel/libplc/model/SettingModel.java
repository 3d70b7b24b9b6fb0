/*
 * Holds one shared setup for a confluence box: its serial number, name, Modbus address, optimizer
 * type and voltage, and a list of series that each hold optimizers. A single static instance is
 * created, replaced or cleared through newInstance, getInstance, setInstance and destroy, and
 * callers share it through those methods. Checks report whether every series has optimizers with
 * serial numbers. The resize methods keep each series' amount and list in step, and recompute its
 * state flag when shrinking. saveToCache writes the formatted model to a cache file.
 */
package com.torverel.libplc.model;

import android.app.Activity;
import android.text.TextUtils;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libplc.util.PlcCommands;
import com.torverel.libplc.util.PlcUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 汇流箱连接设置model
 *
 */
public class SettingModel implements Serializable {

    /**
     * 汇流箱的SN
     */
    private String mConfluenceBoxSn;
    /**
     * 汇流箱名称
     */
    private String mConfluenceBoxName = "";
    /**
     * 设置地址
     */
    private String mModbusAddress;

    /**
     * 设置的串数
     */
    private List<SeriesBean> mSeriesBeanList = new ArrayList<>();

    /**
     * 设置的优化器型号
     */
    private int mOptimizerType = 1;

    /**
     * 设置的优化器电压
     */
    private String mVoltage = "1000V";

    //    设备实例
    private static SettingModel instance;

    /**
     * Private, so instances come only from the static methods below.
     */
    private SettingModel() {
    }

    /**
     * Always replaces the shared instance, dropping whatever the earlier one held.
     */
    public static SettingModel newInstance() {
        instance = new SettingModel();
        return instance;
    }

    /**
     * Creates the instance on first use and returns that same object until it is replaced or
     * destroyed.
     */
    public static SettingModel getInstance() {
        if (instance == null) {
            instance = new SettingModel();
        }
        return instance;
    }

    /**
     * Null is turned into a fresh empty model, so getInstance never has to rebuild after this
     * call.
     */
    public static void setInstance(SettingModel instance2) {
        if (instance2 == null) {
            instance = new SettingModel();
        } else {
            instance = instance2;
        }
    }

    /**
     * After this the next getInstance builds a new empty model; System.gc is only a request to the
     * runtime.
     */
    public static void destroy() {
        instance = null;
        System.gc();
    }

    /**
     * Counts only series, so a model with a box serial but no series is still empty.
     */
    public boolean isEmpty() {
        return mSeriesBeanList.isEmpty();
    }

    public String getConfluenceBoxSn() {
        return mConfluenceBoxSn;
    }

    public void setConfluenceBoxSn(String mConfluenceBoxSn) {
        this.mConfluenceBoxSn = mConfluenceBoxSn;
    }

    public String getConfluenceBoxName() {
        return mConfluenceBoxName;
    }

    public void setConfluenceBoxName(String mConfluenceBoxName) {
        this.mConfluenceBoxName = mConfluenceBoxName;
    }

    public String getModbusAddress() {
        return mModbusAddress;
    }

    public void setModbusAddress(String mModbusAddress) {
        this.mModbusAddress = mModbusAddress;
    }

    public List<SeriesBean> getSeriesBeanList() {
        return mSeriesBeanList;
    }

    public void setSeriesBeanList(List<SeriesBean> mSeriesBeanList) {
        this.mSeriesBeanList = mSeriesBeanList;
    }

    public int getOptimizerType() {
        return mOptimizerType;
    }

    public void setOptimizerType(int optimizerType) {
        this.mOptimizerType = optimizerType;
    }

    public String getVoltage() {
        return mVoltage;
    }

    public void setVoltage(String mVoltage) {
        this.mVoltage = mVoltage;
    }

    /**
     * 是否已经录入到数量
     */
    public boolean isSeriesFull() {
        // Complete means a non-blank box name, at least one series, at least one optimizer in
        // every series, and a non-blank serial on every optimizer. The amount field is not
        // compared. For example, two series where the second holds one optimizer with serial "  "
        // gives false.
        if (TextUtils.isEmpty(mConfluenceBoxName)) {
            return false;
        }
        if (mSeriesBeanList != null && !mSeriesBeanList.isEmpty()) {
            for (SeriesBean seriseBean : mSeriesBeanList) {
                List<OptimizerBean> optimizerBeans = seriseBean.getOptimizerBeans();
                if (optimizerBeans.size() == 0){
                    return false;
                }
                for (OptimizerBean bean : optimizerBeans) {
                    // Relies on serials never being null, since trim is called on them directly.
                    if (TextUtils.isEmpty(bean.getSn().trim())) {
                        return false;
                    }
                }
            }
        } else {
            return false;
        }
        return true; // 数量正常
    }

    /**
     * 查看串序号为i的串是否已经录入
     */
    public boolean isSeriesFull(int i) {
        // Here i is a position in the list, not the series' string_index; a position out of range
        // throws. Unlike the no-argument check, the box name is not tested.
        if (mSeriesBeanList != null && !mSeriesBeanList.isEmpty()) {
            List<OptimizerBean> optimizerBeans = mSeriesBeanList.get(i).getOptimizerBeans();
            if (optimizerBeans.size() == 0) {
                return false;
            }
            for (OptimizerBean bean : optimizerBeans) {
                if (TextUtils.isEmpty(bean.getSn().trim())) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 减少串中优化器数量
     */
    public void reduceSize(final int amount) {
        // Applies the same upper limit to every series in turn.
        for (int i = 0; i < mSeriesBeanList.size(); i++) {
            reduceSize(i, amount);
        }
    }
    /**
     * 减少串index中优化器数量至amount
     */
    public void reduceSize(final int index, final int amount) {

        final SeriesBean seriesBean = mSeriesBeanList.get(index);

        // The amount can only go down here; a larger argument leaves it unchanged.
        seriesBean.setAmount(Math.min(amount, seriesBean.getAmount()));

        List<OptimizerBean> optimizerModels = seriesBean.getOptimizerBeans();

        // With 5 optimizers and an amount of 3, the loop removes 2 from the end. An amount at or
        // above the list size gives zero or less, and nothing is removed.
        int amountTemp = optimizerModels.size() - amount;

        for (int i = 0; i < amountTemp; i++) {
            optimizerModels.remove(optimizerModels.size() - 1);
        }
        // The removed optimizers may have been the ones not ok, so the series flag is recomputed.
        resetStateOk(index);
    }

    /**
     * 设置串index中优化器数量为amount，不足时补充
     */
    public void increaseSize(final int index, final int amount) {
        final SeriesBean seriesBean = mSeriesBeanList.get(index);

        // The amount is set as given even when it is below the list size. In that case the loop
        // below adds nothing and the list is not trimmed.
        seriesBean.setAmount(amount);

        List<OptimizerBean> optimizerModels = seriesBean.getOptimizerBeans();

        int amountTemp = optimizerModels.size();
        // With a list of 2 and an amount of 4, two new optimizers are added, each with serial ""
        // and an ok state.
        for (int i = 0; i < amount - amountTemp; i++) {
            optimizerModels.add(new OptimizerBean());
        }
    }

    public void resetStateOk() {
        for (int i = 0; i < mSeriesBeanList.size(); i++) {
            resetStateOk(i);
        }
    }

    /**
     * A series is marked ok only if no optimizer in its list reports a bad state, and an empty
     * list counts as ok.
     */
    private void resetStateOk(final int index) {
        final SeriesBean seriesBean = mSeriesBeanList.get(index);
        List<OptimizerBean> optimizerModels = seriesBean.getOptimizerBeans();
        boolean isStateOk = true;
        for (OptimizerBean bean : optimizerModels) {
            if (bean.isStateOk() == false) {
                seriesBean.setStateOk(false);
                isStateOk = false;
                break;
            }
        }
        if (isStateOk) {
            seriesBean.setStateOk(true);
        }
    }

    public void saveToCache(Activity activity) {
        // The file name joins the device name and the current command sequence, for example
        // "<device>_<sequence>.txt".
        final String fileName = BaseApp.getInstance().getDeviceName() + "_" + PlcCommands.getSequence() + ".txt";
        // The formatted text is turned into bytes with the platform default charset.
        PlcUtils.saveAndTrimCache(activity, PlcUtils.formatSettingModel(SettingModel.this).getBytes(), fileName);
    }
}
