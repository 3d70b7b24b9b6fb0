/*
 * ORM row of the MBLogItemModel table for one log item, holding its address, file name, one-key
 * flag, sign bit, name key, suffix and description. isChecked has no column annotation and is set
 * through setChecked. getName turns the stored key into display text, and getSaveName builds a
 * file name prefixed with the connected device's name.
 */
package com.torverel.libbase.bean;

import android.text.TextUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;
import com.torverel.libbase.app.BaseApp;
import com.elmelin.util.resources.ResourceStrings;

@Table("MBLogItemModel")
public class LogUpload {
    @Column("address")
    private int address;
    @Column("filename")
    private String filename;
    @Column("isOneKey")
    private int isOneKey;
    @Column("signbit")
    private int signbit;
    @Column("suffix")
    private String suffix;
    @Column("name")
    private String name;
    @Column("description")
    private String description;
    private boolean isChecked = false;
    public boolean isChecked() {
        return isChecked;
    }
    public static final String COL_NAME = "name";
    public static final String COL_DESCRIPTION = "description";
    public static final String IS_ONE_KEY = "isOneKey";
    public static final String COL_ADDRESS = "address";

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public String getName() {
        // The stored name is a resource key resolved through ResourceStrings, and the suffix is
        // appended unchanged.
        return ResourceStrings.getStringByName(name) + getSuffix();
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSignbit() {
        return signbit;
    }

    public void setSignbit(int signbit) {
        this.signbit = signbit;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public boolean getIsOneKey() {
        // Only the stored value 1 counts as true; 0 or any other number reads as false.
        return isOneKey == 1;
    }

    public void setOneKey(int oneKey) {
        isOneKey = oneKey;
    }


    /**
     * 获取保存用的文件名
     */
    public String getSaveName() {
        // Example with filename "log.txt": a connected device named "ABC" gives "ABC_log.txt", a
        // device with an empty name or "NO SN" gives "_log.txt", and no connected device gives
        // just "log.txt".
        String saveName;
        MyBluetoothDevice packageDevice = BaseApp.getInstance().getConnectedDevice();
        if (packageDevice != null) {
            if (!TextUtils.isEmpty(packageDevice.getDeviceName())
                    && !"NO SN".equals(packageDevice.getDeviceName())) {
                saveName = packageDevice.getDeviceName() + "_" + filename;
            } else {
                saveName = "_" + filename;
            }
        } else {
            saveName = filename;
        }
        return saveName;
    }

}
