/*
 * Shows a web page whose title and URL arrive as string resource ids in intent extras. JavaScript
 * is enabled, caching is off, and a bridge named "Android" lets the page ask for a reload through
 * refresh. When the device is offline, or the main frame fails to load, a bundled error page
 * replaces the content. A receiver registered in onCreate and removed in onDestroy reloads the
 * same URL when the locale changes.
 */
package com.torverel.sunaccess.ui.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torverel.libbase.base.BaseActivity;
import com.torverel.sunaccess.R;
import com.elmelin.widget.NavigationBar;

public class WebViewActivity extends BaseActivity {

    private NavigationBar navigationBar;

    private WebView webView;

    /**
     * Resolved once in loadContent and reused by every reload path: the bridge's refresh and the
     * locale receiver.
     */
    private String url;

    /**
     * @param activity  上下文
     * @param titleResId 标题
     * @param url       链接地址
     */
    public static void start(Context activity, int titleResId, int url) {
        // Both extras carry int resource ids, not text; loadContent turns them into strings.
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("title", titleResId);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_activity_webview);
        bindViews();
        // Views must be bound before loadContent, which uses navigationBar and webView.
        loadContent();

        setupWebViewClient();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // Must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(localeReceiver, intentFilter);
    }

    private void bindViews() {
        navigationBar = (NavigationBar)findViewById(R.id.title);
        webView = (WebView)findViewById(R.id.web_view);
    }

    private void loadContent() {
        // The url extra is required, since it is read as a string resource id and resolved to text
        // here.
        url=getString(getIntent().getIntExtra("url",0));
        int titleResId = getIntent().getIntExtra("title",0);
        // A title id of 0 leaves the navigation bar's own text unchanged.
        if(titleResId!=0){
            navigationBar.setText(NavigationBar.Position.CENTER,getString(titleResId));
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Page scripts can call Android.refresh() to reload the stored URL.
        webView.addJavascriptInterface(new WebViewJsBridge(this), "Android");
        // When offline, the error page is shown, but url is already stored, so refresh can load it
        // later.
        if (!isNetworkAvailable(this)) {
            showErrorPage();
            return;
        }
        if(!TextUtils.isEmpty(url)){
            webView.loadUrl(url);
        }
    }

    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failed sub-resources are ignored; only a main frame failure replaces the page.
                // This overload is only called on API 23 and later.
                if (!request.isForMainFrame()) {
                    return;
                }
                // Loading stops first so the failing page does not keep running behind the error
                // page.
                webView.stopLoading();
                showErrorPage();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

            }
        });
    }

    /**
     * Treats a missing connectivity service as available; no active network counts as unavailable.
     */
    private static boolean isNetworkAvailable(Context context){
        boolean available;
        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            // The catch covers a null service, counted as available; a null active network means offline.
            available = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable();
        }catch(NullPointerException eNPE){
            available=true;
        }
        return available;
    }

    private void showErrorPage() {
        // Loads error.html from the app's res/raw folder through the android_res file URL.
        webView.loadUrl("file:///android_res/raw/error.html");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(localeReceiver);
    }

    public class WebViewJsBridge{

        private Context context;

        WebViewJsBridge(Context context){
            this.context = context;
        }

        /**
         * WebView calls interface methods off the UI thread, so the reload is posted to the UI
         * thread.
         */
        @JavascriptInterface
        public void refresh(){

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An empty url makes refresh do nothing.
                    if(!TextUtils.isEmpty(url)){
                        webView.loadUrl(url);
                    }
                }
            });
        }
    }

    /**
     * Set by the field initializer, so it already exists when onCreate registers it.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Reloads the stored url without resolving the resource again, so the address does not
            // change with the locale.
            if(intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
                if(!TextUtils.isEmpty(url)){
                   webView.loadUrl(url);
                }
            }
        }
    };


}
