/*
 * Callback that page scripts invoke to send a string message.
 */
package inappbrowser.kokosoft.com;

import android.webkit.JavascriptInterface;

public interface IJavascriptInterface {
    @JavascriptInterface
    public void sendMessageFromJS(String msg);
}
