/*
 * A form that creates or edits one Item. Callers start it for a result with request code 1. A
 * passed-in Item fills the fields; otherwise the form starts with default value 0 and base value
 * 1. Each watched text change, and each control-type selection, re-runs onTextChanged, which
 * enables Save only when name, address and (except for INPUT) control value are filled. Saving
 * first checks that buildValueDict can parse the control value. saveItem then checks the address
 * range, copies every field onto the item and returns it as the "item" extra with RESULT_OK. The
 * chosen control type decides both the hint shown and how the control value text is parsed.
 */
package com.torverel.libbase.ui.developer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.developer.AddressType;
import com.torverel.libbase.bean.developer.ControlType;
import com.torverel.libbase.bean.developer.DataType;
import com.torverel.libbase.bean.developer.Item;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.crashreport.BuglyLog;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * <p>
 * 修改选项
 * </p>
 **/
public class OptionAddActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {
    private EditText nameEdit;
    private EditText addressEdit;
    private EditText rangeStartEdit;
    private EditText rangeEndEdit;
    private EditText defaultValueEdit;
    private EditText baseValueEdit;
    private EditText unitEdit;
    private Spinner dataTypeSpinner;
    private Spinner addressTypeSpinner;
    private Spinner controlTypeSpinner;
    private EditText controlValueEdit;
    private Button saveButton;
    private View controlValueView;

    /**
     * The object being edited. Fields are written onto it only in saveItem, and the whole object
     * is returned as the result.
     */
    private Item item;

    /**
     * With a null item no extra is added, so the form opens as a new entry.
     */
    public static void start(BaseActivity activity, Item item) {
        Intent intent = new Intent(activity, OptionAddActivity.class);
        if (item != null) {
            intent.putExtra("item", item);
        }
        activity.startActivityForResult(intent, 1);
    }

    /**
     * bindViews has to run before loadItem fills the views. Listeners are attached after loadItem,
     * so the setText calls made while filling the form do not reach onTextChanged.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libblebase_activity_option_add);

        bindViews();
        loadItem();
        setListeners();

        nameEdit.requestFocus();
    }

    private void bindViews() {
        saveButton = findViewById(R.id.btn_save);
        nameEdit = findViewById(R.id.et_name);
        addressEdit = findViewById(R.id.et_address);
        rangeStartEdit = findViewById(R.id.et_range_start);
        rangeEndEdit = findViewById(R.id.et_range_end);
        defaultValueEdit = findViewById(R.id.et_default_value);
        baseValueEdit = findViewById(R.id.et_baseline_value);
        unitEdit = findViewById(R.id.et_unit);
        controlValueEdit = findViewById(R.id.et_control_value);
        dataTypeSpinner = findViewById(R.id.sp_data_type);
        addressTypeSpinner = findViewById(R.id.sp_address_type);
        controlTypeSpinner = findViewById(R.id.sp_control_type);
        controlValueView = findViewById(R.id.view_control_value);
    }

    private void loadItem() {
        if (getIntent().hasExtra("item")) {
            // Read with getSerializableExtra, so the Item sent by start travels as a Serializable.
            item = (Item) getIntent().getSerializableExtra("item");
            fillForm();
        } else {
            item = new Item();
            defaultValueEdit.setText("0");
            baseValueEdit.setText("1");
        }
    }

    private void setListeners() {
        controlTypeSpinner.setOnItemSelectedListener(this);
        saveButton.setOnClickListener(this);
        nameEdit.addTextChangedListener(this);
        addressEdit.addTextChangedListener(this);
        controlValueEdit.addTextChangedListener(this);
    }

    private void fillForm() {
        if (!TextUtils.isEmpty(item.getName())) {
            nameEdit.setText(item.getName());
        }
        // An address of 0 or less counts as unset and leaves the field editable and empty. A
        // positive address is shown and the field is disabled, so this form cannot change an
        // existing item's address.
        if (item.getAddress() > 0) {
            addressEdit.setEnabled(false);
            addressEdit.setText(item.getAddress() + "");
        }
        defaultValueEdit.setText(item.getDefaultValue() + "");
        baseValueEdit.setText(item.getBaseValue());
        if (!TextUtils.isEmpty(item.getUnit())) {
            unitEdit.setText(item.getUnit());
        }
        if (!TextUtils.isEmpty(item.getDataRange())) {
            // The range is stored as "start,end". Only a result with exactly two parts fills both
            // range fields; any other shape leaves them blank.
            String dataRange[] = item.getDataRange().split(",");
            if (dataRange.length == 2) {
                // 有范围限制
                rangeStartEdit.setText(TextUtils.isEmpty(dataRange[0]) ? "" : dataRange[0]);
                rangeEndEdit.setText(TextUtils.isEmpty(dataRange[1]) ? "" : dataRange[1]);
            }
        }

        // selectSpinnerItem looks for the enum's type string among the array entries. If nothing
        // matches, the spinner keeps its current selection.
        selectSpinnerItem(item.getDataType().getType(), R.array.data_type_list, dataTypeSpinner);
        selectSpinnerItem(item.getAddressType().getType(), R.array.address_type_list, addressTypeSpinner);
        // Positions 0 to 3 stand for BUTTON, INPUT, SELECTABLE and SWITCH. onItemSelected and
        // onTextChanged rely on the same order, treating position 1 as INPUT. A null control type
        // leaves the spinner where it is.
        if(item.getControlType()!=null)
            switch (item.getControlType()) {
                case BUTTON:
                default:
                    controlTypeSpinner.setSelection(0);
                    break;
                case INPUT:
                    controlTypeSpinner.setSelection(1);
                    break;
                case SELECTABLE:
                    controlTypeSpinner.setSelection(2);
                    break;
                case SWITCH:
                    controlTypeSpinner.setSelection(3);
                    break;
            }
        if (item.getValueDict() != null && item.getValueDict().size() > 0) {
            controlValueEdit.setText(item.valueDictToText());
        }
    }

    private void selectSpinnerItem(String content, int strRes, Spinner spinner) {
        String types[] = getResources().getStringArray(strRes);
        for (int i = 0; i < types.length; i++) {
            if (types[i].equals(content)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    private void saveItem() {
        item.setName(nameEdit.getText().toString().trim());
        String address = addressEdit.getText().toString().trim();
        // The address is accepted only from 1 to 65535 inclusive. For example, 70000 compares
        // above 65535, so a toast is shown and the method returns without finishing; the name set
        // just above stays on the item.
        BigDecimal bigDecimal = new BigDecimal(address);
        int resultA = bigDecimal.compareTo(new BigDecimal("65535"));
        int resultB = bigDecimal.compareTo(new BigDecimal("1"));
        if (resultA > 0 || resultB < 0) {
            showLongToast(R.string.I18N_COMMON_DIALOG_INPUT_BEYOND);
            return;
        }
        item.setAddress(Integer.parseInt(address));
        // An empty default value becomes 0 and an empty base value becomes "1", the same values
        // loadItem puts into a new form.
        if (TextUtils.isEmpty(defaultValueEdit.getText().toString().trim())) {
            item.setDefaultValue(0);
        } else {
            item.setDefaultValue(Integer.parseInt(defaultValueEdit.getText().toString().trim()));
        }
        if (TextUtils.isEmpty(baseValueEdit.getText().toString().trim())) {
            item.setBaseValue("1");
        } else {
            item.setBaseValue(baseValueEdit.getText().toString().trim());
        }

        // An empty side is written as a single space so that split(",") still returns two parts.
        // "10,".split(",") gives only ["10"], while "10, " gives ["10", " "], which fillForm
        // accepts.
        String rangeStart = TextUtils.isEmpty(rangeStartEdit.getText().toString().trim()) ? " " : rangeStartEdit.getText().toString().trim();
        String rangeEnd = TextUtils.isEmpty(rangeEndEdit.getText().toString().trim()) ? " " : rangeEndEdit.getText().toString().trim();
        item.setDataRange(rangeStart + "," + rangeEnd);
        item.setUnit(unitEdit.getText().toString().trim());
        item.setDataType(DataType.getEnum(dataTypeSpinner.getSelectedItem().toString()));
        item.setAddressType(AddressType.getEnum(addressTypeSpinner.getSelectedItem().toString()));
        // selectedControlType compares the spinner text with localized strings, and any text it
        // does not match becomes SELECTABLE.
        item.setControlType(selectedControlType());
        item.setValueDict(buildValueDict());

        Intent intent = new Intent();
        intent.putExtra("item", item);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Each type gets its own hint. For INPUT (position 1) the control value row is hidden,
        // since that type needs no value.
        switch (position) {
            case 0:  // 文本
                controlValueEdit.setHint(R.string.I18N_COMMON_CONTROL_VALUE_HINT_TEXT);
                controlValueView.setVisibility(View.VISIBLE);
                break;
            case 1:  // 输入
                controlValueEdit.setHint(R.string.I18N_COMMON_CONTROL_VALUE_HINT);
                controlValueView.setVisibility(View.GONE);
                break;
            case 2: // 下拉
                controlValueEdit.setHint(R.string.I18N_COMMON_CONTROL_VALUE_HINT_DROP);
                controlValueView.setVisibility(View.VISIBLE);
                break;
            case 3: // 开关
                controlValueEdit.setHint(R.string.I18N_COMMON_CONTROL_VALUE_HINT_SWITCH);
                controlValueView.setVisibility(View.VISIBLE);
                break;
        }
        // Calling onTextChanged with any non-empty text passes its first check and re-checks the
        // whole form. Switching to or from INPUT therefore updates the Save button at once.
        String s="tttt";
        onTextChanged(s, 0, 0, 0);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty change text disables the save button and returns here.
        if (s.length() <= 0) {
            saveButton.setEnabled(false);
            return;
        }
        // 判断输入情况 名称 地址 控制值
        String name = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            saveButton.setEnabled(false);
            return;
        }
        String address = addressEdit.getText().toString().trim();
        if (TextUtils.isEmpty(address)) {
            saveButton.setEnabled(false);
            return;
        }
        // Position 1 is INPUT, the only type that can be saved with an empty control value.
        if (controlTypeSpinner.getSelectedItemPosition() == 1) {
            // 输入,控制值为非必填
        } else {
            String controlValue = controlValueEdit.getText().toString().trim();
            if (TextUtils.isEmpty(controlValue)) {
                saveButton.setEnabled(false);
                return;
            }
        }
        saveButton.setEnabled(true);
    }

    private ControlType selectedControlType() {
        String type = controlTypeSpinner.getSelectedItem().toString();
        if (ResourceStrings.getStringById(R.string.I18N_COMMON_TEXT_BUTTON).equals(type)) {
            return ControlType.BUTTON;
        }
        if (ResourceStrings.getStringById(R.string.I18N_COMMON_TEXT_SETTING).equals(type)) {
            return ControlType.INPUT;
        }
        if (ResourceStrings.getStringById(R.string.I18N_COMMON_SWITCH_BUTTON).equals(type)) {
            return ControlType.SWITCH;
        }
        return ControlType.SELECTABLE;
    }

    /**
     * Returns null when the control value cannot be parsed, and onClick uses that null to refuse
     * the save. For BUTTON the whole text must be one number, decimal or 0x-prefixed hex, stored
     * with the value "1": "0x10" gives {16:"1"}, while "1,2" fails parseInt and gives null. INPUT
     * always gets an empty map. Other types need key/value pairs: "1:On;0:Off" gives {1:"On",
     * 0:"Off"}. An empty text splits to [""], an odd count, so it returns null.
     */
    private HashMap<Integer, String> buildValueDict() {
        HashMap<Integer, String> valueDict = new HashMap<>();
        String controlValue = controlValueEdit.getText().toString().trim();

        // 同时支持中英文的冒号、分号和逗号作为分隔符
        String controlArray[] = controlValue.split(":|;|：|；|,|，");
        BuglyLog.e(tag, "splitArray.length=" + controlArray.length + ";getControlType()=" + selectedControlType());
        if (selectedControlType() == ControlType.BUTTON) {
            // 直接是数值
            int value = 0;
            BuglyLog.e(tag, "controlValue =" + controlValue);
            try {
                if (controlValue.startsWith("0x") || controlValue.startsWith("0X")) {
                    value = Integer.decode(controlValue);
                    BuglyLog.e(tag, "16 value =" + value);
                } else {
                    value = Integer.parseInt(controlValue);
                    BuglyLog.e(tag, "value =" + value);
                }
                valueDict.put(value, "1");
                return valueDict;
            } catch (NumberFormatException ignored) {
                return null;
            }
        } else if (selectedControlType() == ControlType.INPUT) {
            return new HashMap<>();
        } else if (controlArray.length == 0 || controlArray.length % 2 == 1) {
            return null;
        }

        // 不是空格式，且为键值对，那么转字典
        valueDict = new HashMap<>();
        int key = 0;
        String value;
        for (int i = 0; i < controlArray.length; i += 2) {
            try {
                if (controlArray[i].startsWith("0x") || controlArray[i].startsWith("0X")) {
                    key = Integer.decode(controlArray[i]);
                } else {
                    key = Integer.parseInt(controlArray[i]);
                }
            } catch (NumberFormatException ignored) {
                return null;
            }
            value = controlArray[i + 1];
            // A repeated key overwrites the earlier pair: "1:a;1:b" gives {1:"b"}.
            valueDict.put(key, value);
        }
        return valueDict;
    }

    @Override
    public void onClick(View view) {
        // buildValueDict runs here only as a check and runs again inside saveItem. Both calls read
        // the same field text, so they give the same result.
        if (view.getId() == saveButton.getId()) {
            if (buildValueDict() == null) {
                showLongToast(R.string.I18N_COMMON_CONTROL_VALUE_HINT_FORMAT);
                return;
            }
            saveItem();
        }
    }
}
