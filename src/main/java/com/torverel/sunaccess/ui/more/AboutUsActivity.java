/*
 * Shows the app label and version and a list of rows: the run system, the upgrade status and, when
 * the "stringInverter" preference is set, a help FAQ entry. Every row click goes to onClick, which
 * hands the FastClickFilterAspect advice a closure; if the advice proceeds, handleItemClick finds
 * the row by comparing its name with the localized strings. The version row starts an upgrade
 * check and the FAQ row opens WebViewActivity. Five quick taps on the run-system row turn on a
 * developer option, but only for user level 4 and up with "stringInverter" set.
 */
package com.torverel.sunaccess.ui.more;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torverel.libbase.base.BaseActivity;
import com.torverel.libbase.bean.DividerItemDecoration;
import com.torverel.libbase.utils.AppPreferences;
import com.torverel.libbase.utils.aspect.FastClickFilterAspect;
import com.torverel.sunaccess.R;
import com.torverel.sunaccess.bean.NameValueBean;
import com.torverel.sunaccess.util.BetaStringConfig;
import com.elmelin.util.resources.ResourceStrings;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.UpgradeInfo;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import java.util.ArrayList;
import java.util.List;

/**
 * 关于我们
 */
public class AboutUsActivity extends BaseActivity implements
        View.OnClickListener {
    private TextView versionText;
    private RecyclerView aboutList;
    private ItemAdapter adapter;
    private List<NameValueBean> items;
    /**
     * Read from preferences in initData and compared against 4 in handleItemClick.
     */
    private int userLevel;
    /**
     * Sliding window of the last five tap times on the run-system row, newest in the last slot.
     */
    private long[] clickTimes = new long[5];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_about_us);
        bindViews();
        initData();
    }

    private void bindViews() {
        versionText = (TextView) findViewById(R.id.tv_name_version);
        aboutList = (RecyclerView) findViewById(R.id.rv_about_list);
    }

    private void initData() {
        userLevel = AppPreferences.getInstance(context).getInt("sunaccess_user_level");
        String text = "";
        // Any failure here leaves text empty, so the version label shows blank instead of
        // crashing.
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            // Label and versionName joined by one space, e.g. label "App" with version "1.2.0"
            // gives "App 1.2.0".
            text = packageManager.getApplicationLabel(packageInfo.applicationInfo) + " " + packageInfo.versionName;
        } catch (Exception e) {

        }
        versionText.setText(text);

        // The order of items sets the row positions that bindItemView stores as tags and
        // handleItemClick reads back.
        items = new ArrayList<>();
        NameValueBean nameValueBean = new NameValueBean(ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM),
                ResourceStrings.getStringById(R.string.I18N_COMMON_ABOUT_US_ANDROID));
        items.add(nameValueBean);

        UpgradeInfo upgradeInfo = Beta.getUpgradeInfo();

        // A null result picks the already-latest text; otherwise the detected versionName is put
        // into the new-version message.
        if (upgradeInfo != null) {
            nameValueBean = new NameValueBean(
                    ResourceStrings.getStringById(R.string.I18N_COMMON_VERSION_UPDATE),
                    ResourceStrings.getFormattedById(R.string.I18N_COMMON_NEW_VERSION_DETECTED, upgradeInfo.versionName));
        } else {
            nameValueBean = new NameValueBean(
                    ResourceStrings.getStringById(R.string.I18N_COMMON_VERSION_UPDATE),
                    ResourceStrings.getStringById(R.string.I18N_COMMON_ALREADY_NEW_VERSION));
        }

        items.add(nameValueBean);


        // The FAQ row is added only when this flag is true; its empty value makes the adapter show
        // an arrow instead of text.
        if (AppPreferences.getInstance(context).getBoolean("stringInverter")) {
            nameValueBean = new NameValueBean(
                    ResourceStrings.getStringById(R.string.I18N_COMMON_HELP_FAQ),
                    "");
            items.add(nameValueBean);
        }

        adapter = new ItemAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        aboutList.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                getResources().getDrawable(R.drawable.app_shape_divider_line),
                true, true);
        aboutList.addItemDecoration(itemDecoration);
        // The adapter is attached after items is fully built, so its first count already includes
        // every row.
        aboutList.setAdapter(adapter);
    }

    /**
     * Turns the developer option on after five taps within one second.
     */
    private void unlockDeveloperOption() {
        // Once the option is on, each further tap only shows the toast again.
        if (AppPreferences.getInstance(context).getBoolean("developer_option")) {
            showLongToast(R.string.I18N_COMMON_DEV_OPTOIN);
        } else {
            // Shifts every time one slot left, dropping the oldest tap.
            System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
            clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
            // Unlocks when the oldest of the five taps is within 1000 ms of now; e.g. taps at
            // 10000, 10200, 10400, 10600 and 10800 give 10000 >= 9800, so it unlocks.
            if (clickTimes[0] >= (SystemClock.uptimeMillis() - 1000)) {
                AppPreferences.getInstance(context).putBoolean("developer_option", true);
                showLongToast(R.string.I18N_COMMON_DEV_OPTOIN);
            }
        }
    }

    /**
     * Filled once by the static initializer and shared by every join point that onClick builds.
     */
    private static JoinPoint.StaticPart onClickStaticPart = null;


    /**
     * Reached only through AboutUsClickClosure when the advice proceeds; the tag must be the
     * Integer position that bindItemView set.
     */
    static final void handleItemClick(AboutUsActivity owner, View view, JoinPoint aj) {
        int position = (Integer) view.getTag();
        // Rows are found by name, compared with the localized strings resolved at click time, not
        // by position.
        if (ResourceStrings.getStringById(R.string.I18N_COMMON_RUN_SYSTEM).equals(owner.items.get(position).getName())) {
            if (owner.userLevel >= 4) {
                if (AppPreferences.getInstance(owner.context).getBoolean("stringInverter")) {
                    owner.unlockDeveloperOption();
                }
            }
        } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_VERSION_UPDATE)
                .equals(owner.items.get(position).getName())) {
            // Upgrade strings are configured before the check so the check can use them.
            BetaStringConfig.configureUpgradeStrings(owner);
            Beta.checkUpgrade(true, false);
        } else if (ResourceStrings.getStringById(R.string.I18N_COMMON_HELP_FAQ)
                .equals(owner.items.get(position).getName())) {
            // Passes resource ids, not text; WebViewActivity resolves both itself.
            WebViewActivity.start(owner,R.string.I18N_COMMON_HELP_FAQ,R.string.SUNACCESS_FAQ_URL);
        }
    }

    @Override
    public void onClick(View view) {

        // This activity is both the join point's this and its target, and the clicked view is its
        // single argument.
        JoinPoint aj = Factory.makeJP(onClickStaticPart, this, this, view);

        // ASPECT START
        FastClickFilterAspect aspectOf = FastClickFilterAspect.getInstance();
        // The order must match AboutUsClickClosure's casts: activity, view, join point.
        Object[] args = {this, view, aj};
        // Whether handleItemClick runs is left to the aspect's advice; if it does not proceed, the
        // click does nothing.
        aspectOf.filterRunSystemClick(new AboutUsClickClosure(args).linkClosureAndJoinPoint(69648));
        // ASPECT END

    }


    static {
        // Runs when the class loads, so onClickStaticPart is set before any onClick call.
        initStaticJoinPoints();
    }

    private static void initStaticJoinPoints() {
        Factory factory = new Factory("AboutUsActivity.java", AboutUsActivity.class);
        // Describes public void onClick(View view) on this class as a method-execution join point.
        onClickStaticPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onClick", "com.torverel.sunaccess.ui.more.AboutUsActivity",
                "android.view.View", "view", "", "void"), 131);
    }


    /**
     * Holds a row's name, value and arrow views, found once so binding does not search the layout
     * again.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView valueView;
        private ImageView arrowView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
            valueView = (TextView) itemView.findViewById(R.id.tv_value);
            arrowView = (ImageView) itemView.findViewById(R.id.iv_arrow);
        }
    }

    /**
     * Reads the activity's items list directly, so it shows whatever initData built.
     */
    class ItemAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemView((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false, since RecyclerView attaches the row itself.
            View view = LayoutInflater.from(AboutUsActivity.this).inflate(R.layout.app_adapter_about_us_list_item, parent, false);
            // Every row sends clicks to the activity's onClick, which feeds the aspect.
            view.setOnClickListener(AboutUsActivity.this);
            return new ItemViewHolder(view);
        }

        public void bindItemView(ItemViewHolder holder, int position) {
            // The position stored here is what handleItemClick reads back to find the row.
            holder.itemView.setTag(position);
            holder.nameView.setText(items.get(position).getName());
            holder.valueView.setText(items.get(position).getValue());
            // An empty value shows the arrow and hides the value text; a non-empty value hides the
            // arrow.
            if (TextUtils.isEmpty(items.get(position).getValue())) {
                holder.arrowView.setVisibility(View.VISIBLE);
                holder.valueView.setVisibility(View.GONE);
            } else {
                holder.arrowView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Returns zero when items is null.
            return items == null ? 0 : items.size();
        }
    }

}
