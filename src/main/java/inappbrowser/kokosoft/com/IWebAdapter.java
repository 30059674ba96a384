/*
 * Operations a hosting activity offers for in-app browsers described by WebStyle: open, show,
 * hide, close and destroy them, switch between full, half and floating layouts, and show dialogs.
 * It also receives page-finished and error callbacks. DefaultWebViewClient calls those callbacks
 * only when its activity implements this interface.
 */
package inappbrowser.kokosoft.com;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

public interface IWebAdapter {
    void OpenInAppBrowser(String url, WebStyle style);

    void ShowInAppBrowser(String url, WebStyle style);

    /**
     * webID identifies which web view raised the error, so the matching dialog can be shown or
     * closed.
     */
    void OnReceivedError(WebView view, int errorCode, final String description, final String failingUrl, int webID);

    void OnReceivedError(WebView view, WebResourceRequest request,
                         WebResourceError error, int webID);

    void ShowDialogOnUIThread(String msg, int webID);

    void SendJSMessage(String msg, WebStyle style);

    void HideInAppBrowser();

    void DestroyInAppBrowser();

    void DestroyInAppBrowser(WebStyle webStyle);

    void CloseInAppBrowser();

    boolean IsInAppBrowserOpened();

    void letsPlay();

    void CloseDialogOnUIThread(int webID);

    void onPageFinished(WebView view, String url);

    void setFullscreenLayout(WebStyle webStyle);

    void setHalfLayout(WebStyle webStyle);

    void ExpandFloatWeb();

    void CollapseFloatWeb();

    void HideBrowser(WebStyle webStyle);

    void CloseBrowser(WebStyle style);
}
