package com.torverel.libbase.base;

public class AppConstant {
    /**
     * 模块类型
     */
    public enum MODULE_TYPE {
        PLC_HOST,//PLC 主机
        PLC_SLAVE,//PLC 子机
        INVERTER,//光伏逆变器
        STORAGE_ENERGY_INVERTER//储能逆变器
    }
}
