/*
 * Input filter for a numeric text field that limits where the locale's decimal separator and a
 * minus sign may go and how many fractional digits are kept. Returning "" rejects the inserted
 * text, null accepts it as typed, and a subsequence keeps only its leading part.
 */
package com.torverel.libbase.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class DecimalInputFilter implements InputFilter {

	private int decimalDigits = 0;
	
	public DecimalInputFilter(int decimalDigits) {
		
		this.decimalDigits = decimalDigits;
	}
	
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		String decimalSeparator = NumberFormatUtils.getDecimalSeparator();
		
		if (TextUtils.isEmpty(source)) {
			
			return null;
		}
		
		//不允许小数时禁止输入小数点
		if (decimalDigits == 0 && source.toString().contains(decimalSeparator)) {
			
			return "";
		}
		
		//"."在输入框小数点后面再次输入"."
		if (decimalDigits > 0 && dest.toString().contains(decimalSeparator) && source.toString().contains(decimalSeparator)) {
		
			return "";
		}
		
		//插入小数点后小数位数超出限制
		if (decimalDigits > 0 && !dest.toString().contains(decimalSeparator) && source.toString().contains(decimalSeparator) && (dstart + decimalDigits < dest.length())) {
			
			// Rejects a separator inserted where more than decimalDigits characters would follow
			// it. For example, with 2 digits, dest "12345" and dstart 1, the check 1+2<5 holds, so
			// the insert is rejected.
			return "";
		}
		
		//"-"再次输入"-"
		if (dest.toString().contains("-") && source.toString().contains("-")) {
			
			return "";
		}
		
		//"-"只能在开头输入
		if (!dest.toString().contains("-") && source.toString().contains("-") && dstart > 0) {
			
			return "";
		}
		
		// split takes a regular expression, so the separator has to be escaped.
		String regex = "\\.";
		
		//小数点方式为","
		if (",".equals(decimalSeparator)) {
			
			regex = "\\,";
		}
		
		//限制小数部分的位数
		String[] numbers = dest.toString().split(regex);
		
		// Trimming applies only when the cursor is past the integer part of text that already
		// holds a separator.
		if (numbers.length > 1 && dstart > numbers[0].length()) {
			
			String decimalPart = numbers[numbers.length - 1];

			// Counts the excess fractional digits. With 2 digits, dest "1.5" and source "23"
			// (start 0, end 2), the excess is 1+2-2=1, so only "2" is inserted.
			int decimalDigitNum = decimalPart.length() + source.length() - decimalDigits;
			
			if (decimalDigitNum > 0 && decimalDigitNum <= (end - start)) {
				
				return source.subSequence(start, end - decimalDigitNum);
			}
		}
		
		return null;
	}

}
