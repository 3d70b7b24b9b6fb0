/*
 * Builds a picker whose wheels are platform NumberPickers. The Builder sets the styling fields and
 * the cyclic flags, and setPicker or setNPicker stores up to three lists. fillWheels turns each
 * non-empty list into a wheel of its items' picker text or string value, with the saved selection
 * clamped into range. onSubmit reads back each wheel's position, using 0 for a missing wheel,
 * before calling the listener.
 */
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.model.IPickerViewData;
import com.bigkoo.pickerview.view.BasePickerView;

import java.util.List;

/**
 * Stand-in for Android-PickerView's OptionsPickerView (the library is not served): a dialog with
 * up to three wheels of choices; submit hands the picked positions to the listener.
 */
public class OptionsPickerView extends BasePickerView {
    private final OnOptionsSelectListener optionsSelectListener;
    private final List<?>[] options = new List<?>[3];
    private final boolean[] cyclic = new boolean[3];
    private final int[] selected = new int[3];
    private final NumberPicker[] wheels = new NumberPicker[3];

    private OptionsPickerView(Context context, OnOptionsSelectListener optionsSelectListener) {
        super(context);
        this.optionsSelectListener = optionsSelectListener;
    }

    public void setPicker(List<?> optionsItems) {
        setNPicker(optionsItems, null, null);
    }

    /** Three lists that do not depend on each other; a null or empty list shows no wheel. */
    public void setNPicker(List<?> options1Items, List<?> options2Items, List<?> options3Items) {
        options[0] = options1Items;
        options[1] = options2Items;
        options[2] = options3Items;
    }

    public void setSelectOptions(int option1) {
        selected[0] = option1;
    }

    @Override
    protected void fillWheels(LinearLayout row) {
        for (int i = 0; i < options.length; i++) {
            wheels[i] = null;
            if (options[i] == null || options[i].isEmpty()) {
                continue;
            }
            String[] texts = new String[options[i].size()];
            for (int j = 0; j < texts.length; j++) {
                Object item = options[i].get(j);
                texts[j] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
            }
            wheels[i] = addWheel(row);
            wheels[i].setMinValue(0);
            wheels[i].setMaxValue(texts.length - 1);
            wheels[i].setDisplayedValues(texts);
            wheels[i].setWrapSelectorWheel(cyclic[i]);
            wheels[i].setValue(Math.max(0, Math.min(selected[i], texts.length - 1)));
        }
    }

    @Override
    protected void onSubmit(View v) {
        for (int i = 0; i < wheels.length; i++) {
            selected[i] = wheels[i] == null ? 0 : wheels[i].getValue();
        }
        if (optionsSelectListener != null) {
            optionsSelectListener.onOptionsSelect(selected[0], selected[1], selected[2], v);
        }
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final OptionsPickerView picker;

        public Builder(Context context, OnOptionsSelectListener listener) {
            picker = new OptionsPickerView(context, listener);
        }

        public Builder setSubmitText(String submitText) {
            picker.submitText = submitText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            picker.cancelText = cancelText;
            return this;
        }

        public Builder setSubCalSize(int subCalSize) {
            picker.subCalSize = subCalSize;
            return this;
        }

        public Builder setTitleSize(int titleSize) {
            picker.titleSize = titleSize;
            return this;
        }

        public Builder setSubmitColor(int submitColor) {
            picker.submitColor = submitColor;
            return this;
        }

        public Builder setCancelColor(int cancelColor) {
            picker.cancelColor = cancelColor;
            return this;
        }

        public Builder setTitleBgColor(int titleBgColor) {
            picker.titleBgColor = titleBgColor;
            return this;
        }

        public Builder setBgColor(int bgColor) {
            picker.bgColor = bgColor;
            return this;
        }

        public Builder setContentTextSize(int contentTextSize) {
            picker.contentSize = contentTextSize;
            return this;
        }

        public Builder setOutSideCancelable(boolean outSideCancelable) {
            picker.outSideCancelable = outSideCancelable;
            return this;
        }

        public Builder setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
            picker.cyclic[0] = cyclic1;
            picker.cyclic[1] = cyclic2;
            picker.cyclic[2] = cyclic3;
            return this;
        }

        /** The wheels here carry no unit labels, so this changes nothing. */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public Builder setTextColorCenter(int textColorCenter) {
            picker.textColorCenter = textColorCenter;
            return this;
        }

        /** The NumberPicker wheels keep their own spacing, so this changes nothing here. */
        public Builder setLineSpacingMultiplier(float lineSpacingMultiplier) {
            return this;
        }

        public OptionsPickerView build() {
            return picker;
        }
    }
}
