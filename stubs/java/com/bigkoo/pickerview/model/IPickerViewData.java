package com.bigkoo.pickerview.model;

/**
 * Stand-in for Android-PickerView's IPickerViewData (the library is not served): an item that
 * gives OptionsPickerView the text to show for it.
 */
public interface IPickerViewData {
    String getPickerViewText();
}
