/*
 * WebView that resolves scheme-less URLs against a resource folder and keeps the last URL for
 * reloads. It tracks whether the main frame failed, so reloadError only reloads a failed page and
 * onPageFinished makes the view visible only after a load without a main-frame error; whoever owns
 * the web client must call these hooks.
 */
package inappbrowser.kokosoft.com;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

public class SmartWebView extends WebView {
    protected static final String ASSET_PATH = "file:///android_asset/";

    private String mUrl;
    private boolean mMainFrameFailed = false;

    public SmartWebView(Context context, ActivityLauncher launcher) {
        super(context);
    }

    public void startLoadingContent(String url) {
        // A relative path such as page.html has no scheme, so it becomes the base plus page.html,
        // with a slash added only when the base lacks one.
        if (Uri.parse(url).getScheme() == null) {
            String base = WebHelper.getResourcePath() != null ? WebHelper.getResourcePath() : ASSET_PATH;
            url = base.endsWith("/") ? base + url : base + "/" + url;
        }
        mUrl = url;
        loadUrl(url);
    }

    public void executeJSCommand(String js) {
        evaluateJavascript(js, null);
    }

    public void onReceivedError(boolean forMainFrame) {
        // Sub-resource errors are ignored; only a main-frame failure marks the page.
        if (forMainFrame)
            mMainFrameFailed = true;
    }

    public void reloadError() {
        if (mMainFrameFailed)
            forceReload();
    }

    public void forceReload() {
        // Cleared first so the new attempt can show the view when it finishes.
        mMainFrameFailed = false;
        loadUrl(mUrl);
    }

    public void onPageFinished() {
        if (!mMainFrameFailed)
            setVisibility(VISIBLE);
    }
}
