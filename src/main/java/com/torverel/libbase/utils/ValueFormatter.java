/*
 * Turns raw register bytes into display text. With no Operation and no name it prints bytesToInt,
 * and otherwise it looks the Operation up by name. It then decodes the bytes as signed when the
 * data type starts with "S", as long when it contains "U32", and plainly otherwise, and scales the
 * result with the base value and accuracy.
 */
package com.torverel.libbase.utils;

import android.text.TextUtils;

import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.bean.Operation;

public class ValueFormatter {

	public static String formatValue(Operation operation, String opName, byte[] data) {
		
		if (operation == null && TextUtils.isEmpty(opName)) {
			
			return "" + ByteUtils.bytesToInt(data);
		}
		else if (operation == null) {
			
			operation = ModbusUtils.findOperation(BaseApp.getApplication(), opName); 
		}
		
		if (operation != null) {
			
			long value;
			
			if (operation.getDateType().toUpperCase().startsWith("S")) {
				
				value = ByteUtils.bytesToIntWithSign(data);
			}
			else if (operation.getDateType().toUpperCase().contains("U32")) {
				
				value = ByteUtils.bytesToLong(data);
			}
			else {
				
				value = ByteUtils.bytesToInt(data);
			}
			
			return NumberConverter.formatValue(value, operation.getBaseValue(), operation.getAccuracy());
		}
		else {
			
			return "" + ByteUtils.bytesToInt(data);
		}
	}
}
