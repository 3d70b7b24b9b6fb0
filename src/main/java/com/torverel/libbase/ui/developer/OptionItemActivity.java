/*
 * Shows the items of one option picked by index from a serialized option list, reads each item's
 * live value from the connected device, and lets the user edit, add, modify or delete items. The
 * read runs as a chain: readItem posts an index to the handler, the handler builds a read frame
 * for that item and sends it through the AES128 Modbus client, and the finish callback posts the
 * next index until the list is exhausted. Edits made through the item dialogs stay in memory,
 * while adds, modifications and deletions write the item list back into the selected option and
 * save the whole option list. The swipe spinner doubles as the "read in progress" flag that blocks
 * taps and long presses.
 */
package com.torverel.libbase.ui.developer;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;

import com.torverel.libbase.adapter.developer.OptionItemListAdapter;
import com.torverel.libbase.app.BaseApp;
import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.AES128ModbusClient;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.bean.ModbusClient;
import com.torverel.libbase.bean.SelectOption;
import com.torverel.libbase.bean.developer.ControlType;
import com.torverel.libbase.bean.developer.DataType;
import com.torverel.libbase.bean.developer.Item;
import com.torverel.libbase.bean.developer.Option;
import com.torverel.libbase.utils.ByteUtils;
import com.torverel.libbase.utils.ModbusUtils;
import com.torverel.libbase.utils.SettingUtils;
import com.torverel.libbase.widget.EditDevelopItemDialog;
import com.torverel.libbase.widget.OptionSelectDialog;
import com.torverel.libbase.widget.PromptDevelopItemDialog;
import com.torverel.libbase.widget.PromptDialog;
import com.torverel.libbase.widget.SelectDevelopItemDialog;
import com.torverel.libbase.widget.VerticalSwipeRefreshLayout;
import com.torverel.resourcelib.R;
import com.elmelin.util.resources.ResourceStrings;
import com.elmelin.widget.NavigationBar;

import java.util.ArrayList;

public class OptionItemActivity extends BaseActivity {
    private NavigationBar navigationBar;
    private RecyclerView recyclerView;
    private VerticalSwipeRefreshLayout swipeRefreshLayout;
    private OptionItemListAdapter adapter;

    /**
     * Working list shown by the adapter and walked by index during reads; every change to it is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<Item> items;
    /**
     * The full option list from the intent, kept so that the whole list can be saved after one
     * option's items change.
     */
    private ArrayList<Option> options;
    private AES128ModbusClient modbusClient;
    /**
     * Index of the displayed option within options; listener parameters named position shadow it,
     * so code that means this field writes OptionItemActivity.this.position.
     */
    private int position = 0;

    /**
     * Opens this screen for result with request code 101; leaving it with back or the left
     * navigation button returns RESULT_OK to the caller.
     */
    public static void start(BaseActivity activity, ArrayList<Option> options, int position) {
        Intent starter = new Intent(activity, OptionItemActivity.class);
        starter.putExtra("position", position);
        starter.putExtra("options", options);
        activity.startActivityForResult(starter, 101);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libblebase_activity_option_item);
        findViews();
        initData();
        setListeners();

        // Starts the read chain at the first item once the views, the list and the listeners are
        // in place.
        readItem(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void findViews() {
        navigationBar = findViewById(R.id.navigation_title);
        recyclerView = findViewById(R.id.rv_options);
        swipeRefreshLayout = findViewById(R.id.swipe_container);
    }

    private void initData() {
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_color);
        modbusClient = new AES128ModbusClient(context);

        navigationBar.setText(NavigationBar.Position.RIGHT, getString(R.string.I18N_COMMON_ADD));
        navigationBar.setType(NavigationBar.Position.RIGHT, NavigationBar.Type.TEXT);
        items = new ArrayList<>();
        options = new ArrayList<>();

        position = getIntent().getIntExtra("position", 0);
        // Replaces the empty list created just above with the list passed in by start.
        options = (ArrayList<Option>) getIntent().getSerializableExtra("options");
        Option option = options.get(position);
        navigationBar.setText(NavigationBar.Position.CENTER, option.getDescription());
        // Items are copied only when the selected option has a non-empty list; otherwise the
        // screen starts empty.
        if (options != null && option.getItems() != null && option.getItems().size() > 0) {
            items.addAll(option.getItems());
        }
        adapter = new OptionItemListAdapter(context, items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration divider = new DividerItemDecoration(getResources().getDrawable(R.drawable.libblebase_shape_divider_line), true, true);
        recyclerView.addItemDecoration(divider);
        recyclerView.setAdapter(adapter);
    }

    private void setListeners() {
        navigationBar.setNavigationListener(new NavigationBar.OnNavigationClickListener() {
            @Override
            public void onNavigationClick(View view, NavigationBar.Position position) {
                if (position == NavigationBar.Position.LEFT) {
                    // Routes the left button through onKeyDown so that it and hardware back both
                    // set RESULT_OK and finish.
                    onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                } else if (position == NavigationBar.Position.RIGHT) {
                    // Opens the add screen with no item; the new item arrives back in
                    // onActivityResult, where it is appended and saved.
                    OptionAddActivity.start(OptionItemActivity.this, null);
                }
            }
        }, new NavigationBar.Position[]{NavigationBar.Position.LEFT, NavigationBar.Position.RIGHT});

        adapter.setCheckedListener(new OptionItemListAdapter.OnItemCheckedListener() {
            @Override
            public void onItemChecked(int position, boolean checked) {
                // The spinner shows while the read chain walks items by index, so taps are refused
                // with a toast until it stops.
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    showLongToast(R.string.I18N_COMMON_PARAM_IS_READING);
                    return;
                }
                showItemEditor(position, checked);
            }
        });

        adapter.setLongClickListener(new OptionItemListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(int position) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    showLongToast(R.string.I18N_COMMON_PARAM_IS_READING);
                    return;
                }
                showItemMenu(position);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                readItem(0);
            }
        });
    }

    /**
     * Chooses the dialog by control type; other control types and positions past the end do
     * nothing. The replaced item is not passed to saveOptions here, so such edits last only as
     * long as this screen.
     */
    private void showItemEditor(final int position, boolean checked) {
        if (items == null || position >= items.size()) {
            return;
        }

        final Item item = items.get(position);
        if (item.getControlType() == ControlType.INPUT) {
            new EditDevelopItemDialog(context, item, item.getDescription(), new EditDevelopItemDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean checked, final Item item) {
                    // Input and selection dialogs replace the row only when confirmed.
                    if (checked) {
                        items.set(position, item);
                        adapter.notifyDataSetChanged();
                    }
                }
            }).show();
        } else if (item.getControlType() == ControlType.SELECTABLE) {
            new SelectDevelopItemDialog(context, item, item.getDescription(), new SelectDevelopItemDialog.OnItemClickListener() {
                @Override
                public void onClick(boolean checked, final Item item) {
                    if (checked) {
                        items.set(position, item);
                        adapter.notifyDataSetChanged();
                    }
                }
            }).show();
        } else if (item.getControlType() == ControlType.SWITCH || item.getControlType() == ControlType.BUTTON) {
            new PromptDevelopItemDialog(context, item, checked, item.getDescription(), null, new PromptDevelopItemDialog.OnButtonClickListener() {
                @Override
                public void onClick(boolean checked, final Item item) {
                    // Switch and button prompts replace the row whatever the dialog reports as
                    // checked.
                    items.set(position, item);
                    adapter.notifyDataSetChanged();
                }
            }).show();
        }
    }

    /**
     * Builds a two-entry menu: index 0 opens the modify screen and any other index asks to delete.
     */
    private void showItemMenu(final int position) {
        ArrayList<SelectOption> listOptions = new ArrayList<>();
        SelectOption modifyOption = new SelectOption();
        modifyOption.setName(ResourceStrings.getStringById(R.string.I18N_COMMON_MODIFY));
        listOptions.add(modifyOption);
        SelectOption deleteOption = new SelectOption();
        deleteOption.setName(ResourceStrings.getStringById(R.string.I18N_COMMON_DELETE));
        listOptions.add(deleteOption);
        new OptionSelectDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT), listOptions, new OptionSelectDialog.OnItemClickListener() {
            @Override
            public void onClick(int position1) {
                if (position1 == 0) {
                    modifyItem(position);
                } else {
                    deleteItem(position);
                }
            }
        }).show();
    }

    private void modifyItem(int position) {
        // The edited item comes back through onActivityResult, where it is matched to the existing
        // row with equals.
        OptionAddActivity.start(this, items.get(position));
    }

    private void deleteItem(final int position) {
        new PromptDialog(context, ResourceStrings.getStringById(R.string.I18N_COMMON_PROMPT), ResourceStrings.getStringById(R.string.I18N_COMMON_DELETE_PARAMETER), new PromptDialog.OnButtonClickListener() {
            @Override
            public void onClick(boolean checked, int tag) {
                if (checked) {
                    // Removes by row index, stores the shortened list in the displayed option, and
                    // saves every option before redrawing.
                    items.remove(position);
                    options.get(OptionItemActivity.this.position).setItems(items);
                    DeveloperOptionActivity.saveOptions(OptionItemActivity.this, options);
                    adapter.notifyDataSetChanged();
                }
            }
        }).show();
    }

    /**
     * Returns true for every key, so all key events stop here; only a back key-down sets the
     * result and finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            setResult(RESULT_OK);
            finish();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from the add and modify screens are handled together, whatever their request
        // code.
        if (resultCode == RESULT_OK && data.getSerializableExtra("item") != null) {
            Item item = (Item) data.getSerializableExtra("item");
            // Matching uses Item.equals: if the item returned for row 3 equals the item there,
            // indexOf gives 3 and that row is replaced; otherwise the item is appended at the end.
            if (items.contains(item)) {
                items.set(items.indexOf(item), item);
            } else {
                items.add(item);
            }
            options.get(position).setItems(items);
            DeveloperOptionActivity.saveOptions(this, options);
            adapter.notifyDataSetChanged();
        }
    }

    private void readItem(int i) {
        // Posting through the handler queues each step instead of calling handleMessage directly,
        // so a new read begins after the current callback returns rather than nesting inside it.
        Message msg = new Message();
        msg.what = 0;
        msg.obj = i;
        handler.sendMessage(msg);
    }

    // Reads the items one at a time; each finished read posts the next index.
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // When the screen is not resumed, the chain stops and the spinner hides; a later swipe
            // restarts it from index 0.
            if (!isResumed) {
                swipeRefreshLayout.setRefreshing(false);
                return;
            }
            // A lost Bluetooth link also ends the chain, with a toast, before any frame is built.
            if (!BaseApp.getInstance().getBluetooth().isConnected()) {
                swipeRefreshLayout.setRefreshing(false);
                showCenterToast(ResourceStrings.getStringById(R.string.I18N_COMMON_TOAST_BLUETOOTH_DISCONNECTED));
                return;
            }
            final int i = (int) msg.obj;
            // The chain ends when the index reaches the list size or finds a null entry; with
            // three items it reads 0, 1 and 2, then readItem(3) lands in the else branch and hides
            // the spinner.
            if (items != null && i < items.size() && items.get(i) != null) {
                swipeRefreshLayout.setRefreshing(true);
                byte[] cmd = ModbusUtils.buildItemReadFrame(items.get(i));
                modbusClient.sendCommand(cmd, new ModbusClient.OnBufferCompleteCallback() {
                    // Set only for this read, it tells onFinish whether the current index now
                    // holds a different item.
                    private boolean removed = false;

                    @Override
                    public void onSuccess(byte[] buffer) {
                        // The size is checked again because the list may have changed while the
                        // command was pending.
                        if (buffer != null && i < items.size()) {
                            // U16 and U32 values use the unsigned conversion, and every other data
                            // type uses the signed one.
                            if (items.get(i).getDataType() == DataType.U16 || items.get(i).getDataType() == DataType.U32) {
                                // A reading of 65535 removes the item from the list.
                                if (ByteUtils.bytesToInt(buffer) == 65535) {
                                    // Removes the first element equal to the item at i, which
                                    // shifts every later item down by one place.
                                    items.remove(items.get(i));
                                    removed = true;
                                } else {
                                    items.get(i).setValue(ByteUtils.bytesToInt(buffer));
                                }
                            } else {
                                // Signed conversion, so buffers for non-U16/U32 types can produce
                                // negative values.
                                items.get(i).setValue(ByteUtils.bytesToIntWithSign(buffer));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        // A failed read shows the item's name with the error code; this callback
                        // does not post the next index.
                        if (i < items.size()) {
                            SettingUtils.showSetFailureToast(context, items.get(i).getName(), errorCode);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // After a removal at index 2 of five items, the former item 3 now sits at
                        // index 2, so the same index is read again instead of skipping it.
                        readItem(removed ? i : i + 1);
                    }
                });
            } else {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };
}
