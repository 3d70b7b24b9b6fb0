/*
 * Turns only the exact name SG125KHV into SG125HV; every other value, null included, passes
 * through unchanged.
 */
package com.torverel.libbase.utils;

/**
 * 型号名称处理
 */
public class ModelNameUtils {

    public static String normalizeModel(String modelName){
        if("SG125KHV".equals(modelName)){
            return modelName.replaceAll("K","");
        }
        return modelName;
    }

}
