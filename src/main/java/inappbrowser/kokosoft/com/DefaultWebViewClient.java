/*
 * Decides which URLs the web view loads itself and which go to other apps or back to the game, and
 * reports page start, finish and errors. shouldOverrideUrlLoading checks URLs in a fixed order:
 * phone and messaging links, intent links, store links, the bridge scheme, then mail links.
 * Returning false lets the view load anything else. Loading events go out through UnityBridge. The
 * hosting activity, held weakly and used only if it implements IWebAdapter, also receives finish
 * and error callbacks tagged with mWebID.
 */
package inappbrowser.kokosoft.com;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

public class DefaultWebViewClient extends WebViewClient {
    final String TAG = DefaultWebViewClient.class.getSimpleName();
    /**
     * A weak reference does not keep the activity alive, and get() returns null once the activity
     * has been collected.
     */
    WeakReference<Activity> m_activity;
    /**
     * Passed back with each error callback so the adapter can tell which web view failed.
     */
    int mWebID;
    public DefaultWebViewClient(Activity activity, int webID) {
        m_activity = new WeakReference<>(activity);
        mWebID = webID;
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // A URL with no scheme yields null, which is replaced so the equals checks below cannot
        // throw.
        if (scheme == null)
            scheme = "";

        // These links open in an external app. true is returned even when no app handles them, so
        // the web view never tries to load them itself.
        if (url.startsWith("tel:") ||
                url.startsWith("sms:") ||
                url.startsWith("smsto:") ||
                url.startsWith("mms:") ||
                url.startsWith("mmsto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
            try {
                m_activity.get().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("InAppBrowser", "No app for " + url, e);
            }

            return true;
        }


        if (url.startsWith("intent://")) {
            try {
                Context context = view.getContext();
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    view.stopLoading();

                    PackageManager packageManager = context.getPackageManager();
                    ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    // If an activity resolves, it is started. Otherwise the page's
                    // browser_fallback_url extra is loaded in this view instead.
                    if (info != null) {
                        context.startActivity(intent);
                    } else {
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        view.loadUrl(fallbackUrl);
                    }
                    return true;
                }
            } catch (URISyntaxException e) {
                // A malformed intent URL is logged and falls through to the checks below. These
                // end in false, so the view tries to load the URL itself.
                Log.e("InAppBrowser", "Can't resolve intent://", e);
            }
        }

        if (scheme.equals("market")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                view.loadUrl("http://play.google.com/store/apps/" + uri.getHost() + "?" + uri.getQuery());
                return true;
            }
        } else if (scheme.equals("inappbrowserbridge")) {
            try {
                String command = URLDecoder.decode(url, "UTF-8");
                UnityBridge.sendEvent(UnityBridge.EventType.JSCallback, command.replaceFirst(Pattern.quote("inappbrowserbridge://"), ""));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            // ACTION_SENDTO hands a mailto link to a mail app.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            try {
                m_activity.get().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.e("InAppBrowser", "No app for " + url, e);
            }
            return true;
        }

        // Any other URL stays in this web view.
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        System.out.println(TAG + " onPageStarted:" + url);
        super.onPageStarted(view, url, favicon);

        UnityBridge.sendEvent(UnityBridge.EventType.StartedLoading, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        System.out.println(TAG + " onPageFinished:" + url);
        super.onPageFinished(view, url);
        // The adapter hears about the finished page before the game does.
        if (m_activity.get() != null && m_activity.get() instanceof IWebAdapter) {
            ((IWebAdapter) m_activity.get()).onPageFinished(view, url);
        }

        UnityBridge.sendEvent(UnityBridge.EventType.FinishedLoading, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        System.out.println(TAG + " Web onReceivedError: O.errorCode:" + errorCode + ",des:" + description  + ",url=" + failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);

        UnityBridge.sendLoadingErrorEvent(failingUrl, description);
        if (m_activity.get() != null && m_activity.get() instanceof IWebAdapter) {
            ((IWebAdapter) m_activity.get()).OnReceivedError(view, errorCode, description, failingUrl, mWebID);
        }
    }

    /**
     * Newer error callback, which also fires for subresources. SmartWebView is told whether the
     * main frame failed before the error is reported.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request,
                                WebResourceError error) {
        System.out.println(TAG + " Web onReceivedError: n.errorCode:" + error.getErrorCode() + ",des:" + error.getDescription() + ",isForMainFrame=" + request.isForMainFrame() + ",url=" + request.getUrl());
        super.onReceivedError(view, request, error);

        if (view instanceof SmartWebView) {
            ((SmartWebView)view).onReceivedError(request.isForMainFrame()) ;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            UnityBridge.sendLoadingErrorEvent(request.getUrl().toString(), error.getDescription().toString());
        } else {
            UnityBridge.sendLoadingErrorEvent(request.getUrl().toString(), "");
        }
        if (m_activity.get() != null && m_activity.get() instanceof IWebAdapter) {
            ((IWebAdapter) m_activity.get()).OnReceivedError(view, request, error, mWebID);
        }
    }
}
