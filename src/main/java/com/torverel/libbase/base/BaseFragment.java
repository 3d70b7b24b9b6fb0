/*
 * Base fragment that loads data when it becomes visible to the user and records page statistics
 * from onResume to onPause. A visibility flag decides whether onResume calls loadData.
 * setUserVisibleHint sets the flag from the hint, and onPause clears it. A visible hint also posts
 * loadData to the main thread. The fragment also offers toast helpers and a progress dialog that
 * is built anew on each show.
 */
package com.torverel.libbase.base;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.torverel.libbase.utils.ToastUtils;
import com.torverel.resourcelib.R;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.stat.StatService;

public abstract class BaseFragment extends Fragment {

    protected String tag = getClass().getSimpleName();
    protected ProgressDialog progressDialog;
    /**
     * 判断fragment是否可见
     */
    private boolean userVisible = true;
    /**
     * loadData from setUserVisibleHint is posted through this handler, so it runs on the main
     * thread after the current call returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean isUserVisible() {
        return userVisible;
    }

    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        BuglyLog.e(tag, "setUserVisibleHint");
        super.setUserVisibleHint(isVisibleToUser);
        // Reads the value back from the framework's hint instead of the argument, so the flag and
        // the hint agree.
        setUserVisible(getUserVisibleHint());
        if (isVisibleToUser) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    loadData();
                }
            });
        }
    }

    protected void showToast(int resid) {
        ToastUtils.showToast(resid);
    }

    protected void showCenterToast(String message) {
        ToastUtils.showLongToast(message);
    }


    @Override
    public void onResume() {
        super.onResume();
        StatService.trackBeginPage(getActivity(), tag);
        // The flag starts true, so the first resume loads data. After onPause clears it, a later
        // resume loads again only if setUserVisibleHint(true) ran in between.
        if (isUserVisible()) {
            loadData();
        }
    }

    /**
     * Fragment 可见时加载数据
     */
    protected abstract void loadData();

    /**
     * 显示进度提示对话框
     */
    protected void showProgressDialog(String message) {
        // Any earlier dialog is dismissed and a new one is built on the host activity, so the
        // fragment must be attached when this is called.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(getActivity(), R.style.CustomProgressDialog);
        progressDialog.setMessage(message + "");
        progressDialog.show();
    }

    /**
     * 取消进度提示对话框
     */
    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.trackEndPage(getActivity(), tag);
        setUserVisible(false);
    }
}
