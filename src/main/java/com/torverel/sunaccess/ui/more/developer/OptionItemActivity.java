/*
 * Shows the items of one option, picked by index from an option list passed in the launching
 * intent, and reads each item's current value over Modbus, one item at a time. A read pass starts
 * on create and on every pull-to-refresh. scheduleRead posts an item index to the handler, the
 * handler sends that item's command, and the reply's onFinish queues the next index until the
 * index runs past the list. A tap edits a value through a dialog chosen by the item's control
 * type. A long press offers modify or delete, and both the add button and modify open
 * OptionAddActivity, whose returned item is merged into the list. Each add, modify or delete
 * writes the list back into the option and saves the whole option list.
 */
package com.torverel.sunaccess.ui.more.developer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.sunaccess.R;
import com.torverel.sunaccess.adapter.developer.item.ItemAdapter;
import com.torverel.sunaccess.application.MainApplication;
import com.torverel.sunaccess.util.ByteUtils;
import com.torverel.sunaccess.util.CommandFactory;
import com.torverel.sunaccess.util.ResultNotifier;
import com.torverel.sunaccess.base.BaseActivity;
import com.torverel.sunaccess.bean.DividerItemDecoration;
import com.torverel.sunaccess.bean.ModbusClient;
import com.torverel.sunaccess.bean.SelectOption;
import com.torverel.sunaccess.bean.developer.ControlType;
import com.torverel.sunaccess.bean.developer.DataType;
import com.torverel.sunaccess.bean.developer.Item;
import com.torverel.sunaccess.bean.developer.Option;
import com.torverel.sunaccess.widget.EditDevelopItemDialog;
import com.torverel.sunaccess.widget.OptionSelectDialog;
import com.torverel.sunaccess.widget.PromptDevelopItemDialog;
import com.torverel.sunaccess.widget.PromptDialog;
import com.torverel.sunaccess.widget.SelectDevelopItemDialog;
import com.torverel.sunaccess.widget.VerticalSwipeRefreshLayout;

import java.util.ArrayList;

public class OptionItemActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView optionButton;
    private TextView titleView;
    /**
     * Index of the shown option inside options; it is read from the intent and used to write the
     * edited item list back into the right option.
     */
    private int position = 0;
    private RecyclerView optionsList;
    private ItemAdapter adapter;
    /**
     * Working list of the shown option's items; it backs the adapter and is the list passed to
     * setItems before each save.
     */
    private ArrayList<Item> items;
    private VerticalSwipeRefreshLayout refreshLayout;
    /**
     * The whole option list from the intent; it is saved in full after every add, modify or
     * delete, so the other options are kept.
     */
    private ArrayList<Option> options;
    private ModbusClient client;

    /**
     * initData reads the extras "position" and "options"; the caller gets RESULT_OK when this
     * screen is left with back.
     */
    public static void start(BaseActivity activity, ArrayList<Option> infos, int position) {
        Intent intent = new Intent(activity, OptionItemActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("options", infos);
        activity.startActivityForResult(intent, 101);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_option_item);

        initViews();
        initData();
        bindListeners();
        // Starts the first read pass at item 0; it must follow initData, which fills items and
        // creates the client that the handler uses.
        scheduleRead(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);

        optionButton = (TextView) findViewById(R.id.tv_option);
        optionsList = (RecyclerView) findViewById(R.id.rv_options);
        refreshLayout = (VerticalSwipeRefreshLayout) findViewById(R.id.swipe_container);

    }

    private void initData() {
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        client = new ModbusClient(context);

        optionButton.setText(R.string.I18N_COMMON_ADD);
        optionButton.setVisibility(View.VISIBLE);

        items = new ArrayList<>();
        options = new ArrayList<>();

        position = getIntent().getIntExtra("position", 0);
        options = (ArrayList<Option>) getIntent().getSerializableExtra("options");

        // The position selects the option whose title and items are shown, e.g. position 2 shows
        // the third option.
        Option option = options.get(position);
        titleView.setText(option.getTitle());

        // The option's items are added to the separate working list, and the adapter and later
        // edits act on that list.
        if (options != null && option.getItems() != null && option.getItems().size() > 0) {
            items.addAll(option.getItems());
        }
        adapter = new ItemAdapter(context, items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        optionsList.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.shape_divider_line), true, true);
        optionsList.addItemDecoration(itemDecoration);
        optionsList.setAdapter(adapter);
    }


    private void bindListeners() {
        backButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        adapter.setOnItemClickListener(new ItemAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index, boolean enable) {
                // While the refresh spinner shows, a read pass is still walking the list, so a tap
                // only shows a toast instead of opening an editor.
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    showToast(R.string.I18N_COMMON_PARAM_IS_READING);
                } else {
                    editItem(index, enable);
                }
            }
        });
        adapter.setOnItemLongClickListener(new ItemAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int index) {
                if (refreshLayout != null && refreshLayout.isRefreshing()) {
                    showToast(R.string.I18N_COMMON_PARAM_IS_READING);
                } else {
                    showItemMenu(index);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull restarts reading from the first item.
                scheduleRead(0);
            }
        });
    }

    /**
     * The parameter position is a row index and hides the field of the same name. Each dialog
     * hands back an item that replaces the row. An index past the end returns quietly, and control
     * types other than the four tested here open nothing.
     */
    private void editItem(final int position, boolean enable) {
        if (items == null || position >= items.size()) {
            return;
        }
        Item item = items.get(position);
        if (item.getControlType() == ControlType.INPUT) {
            new EditDevelopItemDialog(context, item, item.getName(), new EditDevelopItemDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean isSuccess, Item bean) {
                    if (isSuccess) {
                        items.set(position, bean);
                        adapter.notifyDataSetChanged();
                    }
                }
            }).show();
        } else if (item.getControlType() == ControlType.SELECTABLE) {
            new SelectDevelopItemDialog(context, item, item.getName(), new SelectDevelopItemDialog.OnItemClickListener() {
                @Override
                public void onClick(boolean isSuccess, Item item) {
                    if (isSuccess) {
                        items.set(position, item);
                        adapter.notifyDataSetChanged();
                    }
                }
            }).show();
        } else if (item.getControlType() == ControlType.SWITCH || item.getControlType() == ControlType.BUTTON) {
            // Switch and button items share one prompt dialog, which also gets the enable flag
            // from the row click.
            new PromptDevelopItemDialog(context, item, enable, item.getName(), null, new PromptDevelopItemDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean isSuccess, Item item) {
                    items.set(position, item);
                    adapter.notifyDataSetChanged();
                }
            }).show();
        }
    }

    private void showItemMenu(final int position) {
        // This local list of menu entries hides the items field; entry 0 is modify and entry 1 is
        // delete, matching the index test below.
        ArrayList<SelectOption> items = new ArrayList<>();
        SelectOption modifyOption = new SelectOption();
        modifyOption.setName(getString(R.string.I18N_COMMON_MODIFY));
        items.add(modifyOption);

        SelectOption deleteOption = new SelectOption();
        deleteOption.setName(getString(R.string.delete_desc));
        items.add(deleteOption);

        OptionSelectDialog dialog = new OptionSelectDialog(context, getString(R.string.title_prompt_desc), items, new OptionSelectDialog.OnItemClickListener() {
            @Override
            public void onClick(int index) {
                // Any index other than 0 is treated as delete.
                if (index == 0) {
                    modifyItem(position);
                } else {
                    deleteItem(position);
                }
            }
        });
        dialog.show();
    }


    /**
     * Opens the add screen with the existing item; the edited item comes back through
     * onActivityResult, where it replaces the entry it equals.
     */
    private void modifyItem(int position) {
        Item item = items.get(position);
        OptionAddActivity.start(this, item);
    }

    private void deleteItem(final int position) {
        PromptDialog dialog = new PromptDialog(context, getString(R.string.title_prompt_desc), getString(R.string.I18N_COMMON_DELETE_PARAMETER), new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean confirm, int deleteFrom) {
                // Only a confirmed delete changes anything: the row is removed, the list is
                // written back into the current option, and all options are saved before the
                // adapter refreshes.
                if (confirm) {
                    items.remove(position);
                    // OptionItemActivity.this.position is the shown option's index, not the
                    // deleted row, which the parameter of the same name holds.
                    options.get(OptionItemActivity.this.position).setItems(items);
                    DeveloperOptionActivity.saveOptions(OptionItemActivity.this, options);

                    adapter.notifyDataSetChanged();
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == backButton.getId()) {
            // The back button builds a back key-down event and passes it to onKeyDown, so both
            // ways of leaving set the same result and finish.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
            onKeyDown(KeyEvent.KEYCODE_BACK, event);
        } else if (view.getId() == optionButton.getId()) {
            OptionAddActivity.start(this, null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(RESULT_OK);
            finish();
        }
        // Returning true reports every key as handled, including keys other than back, and none of
        // them reach the superclass.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both OptionAddActivity launches end here; a result without an "item" extra changes
        // nothing.
        if (resultCode == RESULT_OK && data.getSerializableExtra("item") != null) {
            Item option = (Item) data.getSerializableExtra("item");
            // contains and indexOf use Item.equals, so a modified item replaces the entry it
            // equals and an item that equals none is appended, e.g. adding to a list of 3 gives 4
            // rows.
            if (items.contains(option)) {
                int index = items.indexOf(option);
                items.set(index, option);
            } else {
                items.add(option);
            }

            // The merged list is written back into the shown option before all options are saved.
            options.get(position).setItems(items);
            DeveloperOptionActivity.saveOptions(this, options);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 处理读取Modbus地址的消息队列
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Each message carries one item index in obj. The pass stops and clears the spinner
            // when resumed is false, when Bluetooth is disconnected (with a toast), or when the
            // index is past the end or names a null item. With 3 items, indexes 0, 1 and 2 are
            // read and index 3 ends the pass.
            if (!resumed) {
                refreshLayout.setRefreshing(false);
                return;
            }
            if (!MainApplication.getInstance().getBluetooth().isConnected()) {
                refreshLayout.setRefreshing(false);
                showLongToast(getString(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            final int index = (int) msg.obj;

            if (items == null || index >= items.size() || items.get(index) == null) {
                refreshLayout.setRefreshing(false);
                return;
            }
            // The spinner stays on for the whole pass, and the click handlers test it to block
            // editing.
            refreshLayout.setRefreshing(true);

            byte[] cmd = CommandFactory.buildItemCommand(items.get(index));
            client.send(cmd, new ModbusClient.OnBufferCompleteCallback() {

                @Override
                public void onSuccess(byte[] buffer) {

                    // The bound is checked again here because the list can change between sending
                    // the command and getting the reply.
                    if (buffer != null && index < items.size()) {

                        // U16 and U32 items take the unsigned conversion; every other data type is
                        // read as signed.
                        if (items.get(index).getDataType() == DataType.U16
                                || items.get(index).getDataType() == DataType.U32) {
                            items.get(index).setValue(ByteUtils.toUnsignedValue(buffer));
                        } else {
                            items.get(index).setValue(ByteUtils.toSignedValue(buffer));
                        }
                        adapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    if (index < items.size()) {
                        ResultNotifier.notifyFailure(context, items.get(index).getName(), errorCode);
                    }
                }

                @Override
                public void onFinish() {
                    // The next index is queued from onFinish, not from onSuccess or onFailure, so
                    // reads run one after another in list order.
                    scheduleRead(index + 1);
                }
            });
        }
    };

    /**
     * 计划读取命令, i为待读取参数在列表中的位置
     */
    private void scheduleRead(int i) {
        // The index is boxed into obj and cast back in handleMessage; what is always 0 and is not
        // read there.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = i;
        handler.sendMessage(msg);
    }
}
