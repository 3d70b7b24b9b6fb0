/*
 * A form that creates or edits one Item and hands it back to the caller through the activity
 * result rather than storing it. start sends an existing item as the "item" extra, or no extra for
 * a new one. initData then either fills the fields from that item or sets a default value of 0 and
 * a base value of 1. Text watchers on name, address and control value, together with the control
 * type spinner, keep the save button enabled only while the required fields are filled. Saving
 * first checks the control value format, then copies every field into the same Item and finishes
 * with RESULT_OK and the item under the "item" extra.
 */
package com.torverel.sunaccess.ui.more.developer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.torverel.sunaccess.R;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.developer.AddressType;
import com.torverel.sunaccess.bean.developer.ControlType;
import com.torverel.sunaccess.bean.developer.DataType;
import com.torverel.sunaccess.bean.developer.Item;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.HashMap;

public class OptionAddActivity extends BaseActivity implements TextWatcher, View.OnClickListener, AdapterView.OnItemSelectedListener {

    private TextView titleView;

    private ImageView backButton;

    private Button saveButton;

    private EditText nameEdit;
    private EditText addressEdit;
    private EditText rangeStartEdit;
    private EditText rangeEndEdit;
    private EditText defaultValueEdit;
    private EditText baseValueEdit;
    private EditText unitEdit;
    private EditText controlValueEdit;

    private Spinner dataTypeSpinner;
    private Spinner addressTypeSpinner;
    private Spinner controlTypeSpinner;

    private View controlValueLayout;

    /**
     * The object being edited. In edit mode it is the deserialised copy from the intent. saveItem
     * writes into it and sends it back, so the caller must take the returned extra to see the
     * changes.
     */
    private Item item;

    public static void start(BaseActivity baseActivity, Item item) {
        Intent intent = new Intent(baseActivity, OptionAddActivity.class);

        if (item != null) {
            intent.putExtra("item", item);
        }

        // Uses request code 1. With no extra, initData creates a fresh Item.
        baseActivity.startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_option_add);

        initViews();
        initData();
        bindListeners();

        nameEdit.requestFocus();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        saveButton = (Button) findViewById(R.id.btn_save);

        nameEdit = (EditText) findViewById(R.id.et_name);
        addressEdit = (EditText) findViewById(R.id.et_address);
        rangeStartEdit = (EditText) findViewById(R.id.et_range_start);
        rangeEndEdit = (EditText) findViewById(R.id.et_range_end);
        defaultValueEdit = (EditText) findViewById(R.id.et_default_value);
        baseValueEdit = (EditText) findViewById(R.id.et_baseline_value);
        unitEdit = (EditText) findViewById(R.id.et_unit);
        controlValueEdit = (EditText) findViewById(R.id.et_control_value);

        dataTypeSpinner = (Spinner) findViewById(R.id.sp_data_type);
        addressTypeSpinner = (Spinner) findViewById(R.id.sp_address_type);
        controlTypeSpinner = (Spinner) findViewById(R.id.sp_control_type);

        controlValueLayout = (View) findViewById(R.id.view_control_value);
    }

    private void initData() {
        titleView.setText(R.string.I18N_COMMON_PARAMETER_INFO);

        // The presence of the extra, not its contents, picks edit mode over create mode.
        if (getIntent().hasExtra("item")) {
            item = (Item) getIntent().getSerializableExtra("item");
            fillFromItem();
        } else {
            item = new Item();
            defaultValueEdit.setText("0");
            baseValueEdit.setText("1");
        }
    }

    private void bindListeners() {
        controlTypeSpinner.setOnItemSelectedListener(this);
        backButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        nameEdit.addTextChangedListener(this);
        addressEdit.addTextChangedListener(this);
        controlValueEdit.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == backButton.getId()) {
            finish();
        } else if (v.getId() == saveButton.getId()) {
            // This call only validates the control value; saveItem parses it again. A null result
            // means the text has the wrong format, so the save is stopped and the item is left
            // unchanged.
            HashMap<Integer, String> valueDict = parseValueDict();
            if (valueDict == null) {
                showToast(R.string.I18N_COMMON_CONTROL_VALUE_HINT_FORMAT);
                return;
            }

            saveItem();
        }
    }

    private void fillFromItem() {
        if (!TextUtils.isEmpty(item.getName())) {
            nameEdit.setText(item.getName());
        }

        // An existing item with an address above 0 has its address locked. An address of 0 or less
        // leaves the field empty and editable.
        if (item.getAddress() > 0) {
            addressEdit.setEnabled(false);
            addressEdit.setText("" + item.getAddress());
        }

        defaultValueEdit.setText("" + item.getDefaultValue());
        baseValueEdit.setText(item.getBaseValue());

        if (!TextUtils.isEmpty(item.getUnit())) {
            unitEdit.setText(item.getUnit());
        }

        // The range is stored as "start,end". split drops trailing empty parts, so "10," gives a
        // single part and neither field is filled. saveItem avoids this by writing a space for an
        // empty bound, for example "10, ".
        if (!TextUtils.isEmpty(item.getDataRange())) {
            String[] strings = item.getDataRange().split(",");
            if (strings.length == 2) {
                rangeStartEdit.setText(TextUtils.isEmpty(strings[0]) ? "" : strings[0]);
                rangeEndEdit.setText(TextUtils.isEmpty(strings[1]) ? "" : strings[1]);
            }
        }

        // Matches the enum's type string against the spinner's array entries. If nothing matches,
        // the spinner keeps its current selection.
        selectSpinnerItem(item.getDataType().getType(), R.array.data_type_list, dataTypeSpinner);
        selectSpinnerItem(item.getAddressType().getType(), R.array.address_type_list, addressTypeSpinner);
        if (item.getControlType() != null) {
            int index = 0;
            // These indexes must follow the order of the control type spinner entries.
            // onItemSelected and onTextChanged also treat position 1 as INPUT, while
            // getControlType2 maps by label text instead.
            switch (item.getControlType()) {
                case BUTTON:
                    index = 0;
                    break;
                case INPUT:
                    index = 1;
                    break;
                case SELECTABLE:
                    index = 2;
                    break;
                case SWITCH:
                    index = 3;
                    break;
            }

            controlTypeSpinner.setSelection(index);
        }

        if (item.getValueDict() != null && item.getValueDict().size() > 0) {
            controlValueEdit.setText(item.valueDictToText());
        }
    }

    private void selectSpinnerItem(String type, int dataTypeList, Spinner spinner) {
        String[] array = getResources().getStringArray(dataTypeList);
        for (int j = 0; j < array.length; j++) {
            if (array[j].equals(type)) {
                spinner.setSelection(j);
                break;
            }
        }
    }

    private void saveItem() {
        item.setName(nameEdit.getText().toString().trim());
        // The save-button checks guarantee only that the address text is non-empty before this
        // runs.
        item.setAddress(Integer.parseInt(addressEdit.getText().toString().trim()));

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

        // A single space stands in for an empty bound, so the joined string always has two
        // non-empty halves. For example, start 5 with no end gives "5, ", which fillFromItem
        // splits back into two parts; the end field then shows a space, and saving trims it away.
        String rangeStart = TextUtils.isEmpty(rangeStartEdit.getText().toString().trim()) ? " " : rangeStartEdit.getText().toString().trim();
        String rangeEnd = TextUtils.isEmpty(rangeEndEdit.getText().toString().trim()) ? " " : rangeEndEdit.getText().toString().trim();
        item.setDataRange(rangeStart + "," + rangeEnd);
        item.setUnit(unitEdit.getText().toString().trim());
        item.setDataType(DataType.getEnum(dataTypeSpinner.getSelectedItem().toString()));
        item.setAddressType(AddressType.getEnum(addressTypeSpinner.getSelectedItem().toString()));
        item.setControlType(getControlType2());
        // Parsed again rather than reusing the map from onClick; for the same text it gives the
        // same non-null result.
        item.setValueDict(parseValueDict());

        Intent intent = new Intent();
        intent.putExtra("item", item);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 1, the input type, needs no control value, so its layout is hidden. The other
        // positions show it with a hint that describes the format they expect.
        switch (position) {
            case 0:
                controlValueEdit.setHint(R.string.I18N_COMMON_CONTROL_VALUE_HINT_TEXT);
                controlValueLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                controlValueEdit.setHint(R.string.I18N_COMMON_CONTROL_VALUE_HINT);
                controlValueLayout.setVisibility(View.GONE);
                break;
            case 2:
                controlValueEdit.setHint(R.string.I18N_COMMON_CONTROL_VALUE_HINT_DROP);
                controlValueLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                controlValueEdit.setHint(R.string.I18N_COMMON_CONTROL_VALUE_HINT_SWITCH);
                controlValueLayout.setVisibility(View.VISIBLE);
                break;
        }

        // Re-evaluate the save button state for the new control type.
        onTextChanged("tttt", 0, 0, 0);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The checks read the fields directly, so they run for every change, including text that
        // is cleared. onItemSelected passes a dummy string to run them.
        if (s != null) {
            if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
                saveButton.setEnabled(false);
                return;
            }

            if (TextUtils.isEmpty(addressEdit.getText().toString().trim())) {
                saveButton.setEnabled(false);
                return;
            }

            // The control value is required for every control type except the one at position 1.
            // This matches parseValueDict, which returns an empty map for INPUT whatever the text
            // is.
            if (controlTypeSpinner.getSelectedItemPosition() != 1 && TextUtils.isEmpty(controlValueEdit.getText().toString().trim())) {
                saveButton.setEnabled(false);
                return;
            }

            saveButton.setEnabled(true);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Compares the selected label text with string resources. Any label other than button, setting
     * or switch becomes SELECTABLE, so the result depends on the labels in the spinner array
     * matching those resources.
     */
    private ControlType getControlType2() {
        String string = controlTypeSpinner.getSelectedItem().toString();
        ControlType controlType = null;
        if (getString(R.string.I18N_COMMON_TEXT_BUTTON).equals(string)) {
            controlType = ControlType.BUTTON;
        } else if (getString(R.string.I18N_COMMON_TEXT_SETTING).equals(string)) {
            controlType = ControlType.INPUT;
        } else if (getString(R.string.I18N_COMMON_SWITCH_BUTTON).equals(string)) {
            controlType = ControlType.SWITCH;
        } else {
            controlType = ControlType.SELECTABLE;
        }
        return controlType;
    }

    /**
     * BUTTON reads the whole text as one integer, decimal or 0x hex, and maps it to "1"; for
     * example, "0x10" gives {16: "1"}. INPUT always gives an empty map. Other types need key and
     * value pairs separated by ASCII or full-width colon, semicolon or comma; for example,
     * "0:Off;1:On" gives {0: "Off", 1: "On"}. Returns null on bad input.
     */
    private HashMap<Integer, String> parseValueDict() {
        HashMap<Integer, String> map = new HashMap<>();
        String controlValue = controlValueEdit.getText().toString().trim();
        // Parts are not trimmed. In "0:Off; 1:On" the key " 1" fails parseInt, so the whole text
        // is rejected, and a value such as " Off" keeps its leading space.
        String[] splitArray = controlValue.split(":|;|：|；|,|，");

        BuglyLog.e(tag, "splitArray.length=" + splitArray.length + ";getControlType()=" + getControlType2());

        if (getControlType2() == ControlType.BUTTON) {
            BuglyLog.e(tag, "controlValue =" + controlValue);
            try {
                int value = 0;
                // Integer.decode is used for the 0x or 0X prefix, which parseInt does not accept.
                if (controlValue.startsWith("0x") || controlValue.startsWith("0X")) {
                    value = Integer.decode(controlValue);
                    BuglyLog.e(tag, "16 value =" + value);
                } else {
                    value = Integer.parseInt(controlValue);
                    BuglyLog.e(tag, "value =" + value);
                }
                map.put(value, "1");
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (getControlType2() == ControlType.INPUT) {
            map = new HashMap<>();
        } else if (splitArray.length == 0 || splitArray.length % 2 == 1) {
            return null;
        } else {
            map = new HashMap<>();
            for (int index = 0; index < splitArray.length; index += 2) {
                try {
                    int key;
                    if (splitArray[index].startsWith("0x") || splitArray[index].startsWith("0X")) {
                        key = Integer.decode(splitArray[index]);
                    } else {
                        key = Integer.parseInt(splitArray[index]);
                    }
                    String value = splitArray[index + 1];
                    // A repeated key replaces the earlier value, so only the last pair for that
                    // key is kept.
                    map.put(key, value);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return map;
    }

}
