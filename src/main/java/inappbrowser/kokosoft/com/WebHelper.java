/*
 * Static entry points take an activity that implements IWebAdapter and turn an integer id into a
 * WebStyle. They post each request to the UI thread, where onRun maps the command name to the
 * matching adapter method. An id that maps to no style, such as -1, becomes null, and hide,
 * destroy and close then call their no-style adapter variants. Instances keep each style's open
 * state and half/full mode in an array indexed by ordinal. Web views built here share settings and
 * expose a bridge that routes dialog requests to the adapter and sends other messages to
 * UnityBridge.
 */
package inappbrowser.kokosoft.com;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;

public class WebHelper {
    /**
     * Name under which each bridge object is exposed to page JavaScript.
     */
    protected static final String WEB_OBJECT = "UnityInAppBrowser";

    /**
     * Command keys compared by onRun; showDialog is also the message prefix parsed by
     * WebAppInterface.
     */
    protected static final String SEND_JSMESSAGE = "SendJSMessage";
    protected static final String SHOW_DIALOG = "showDialog";

    protected static final String DESTROY_IN_APP_BROWSER = "DestroyInAppBrowser";
    protected static final String CLOSE_IN_APP_BROWSER = "CloseInAppBrowser";
    protected static final String HIDE_IN_APP_BROWSER = "HideInAppBrowser";

    protected static final String COLLAPSE_FLOAT_WEB = "CollapseFloatWeb";
    protected static final String EXPAND_FLOAT_WEB = "ExpandFloatWeb";

    protected static final String SET_HALF_LAYOUT = "setHalfLayout";
    protected static final String SET_FULL_LAYOUT = "setFullLayout";

    protected static final String EVENT_LETS_PLAY = "letsPlay";

    /**
     * Stored in WebInfo.mMode; isHalfMode treats any value other than 0 as not half.
     */
    public static final int WEB_HALF_MODE = 0;
    public static final int WEB_FULL_MODE = 1;

    public enum eWebState {
        kClose,
        kOpen,
    }
    /**
     * Defaults are closed and half mode; the constructor overwrites the style with the slot's own.
     */
    public static class WebInfo {
        eWebState mState = eWebState.kClose;
        WebStyle mStyle = WebStyle.kFull;
        int mMode = WEB_HALF_MODE;
    }

    protected static String resourcePath;

    /**
     * One entry per WebStyle, indexed by ordinal, so every lookup stays in range for any non-null
     * style.
     */
    private WebInfo[] mWebInfo = new WebInfo[WebStyle.values().length];

    public WebHelper() {
        for (int i = 0; i < mWebInfo.length; i++) {
            mWebInfo[i] = new WebInfo();
            mWebInfo[i].mStyle = WebStyle.values()[i];
        }
    }

    public void setWebState(eWebState status, WebStyle webStyle) {
        mWebInfo[webStyle.ordinal()].mState = status;
    }

    public boolean isWebOpen(WebStyle webStyle) {
        return mWebInfo[webStyle.ordinal()].mState == eWebState.kOpen;
    }

    public boolean isHalfMode(WebStyle webStyle) {
        return mWebInfo[webStyle.ordinal()].mMode == WEB_HALF_MODE;
    }

    public void setMode(WebStyle webStyle, int mode) {
        mWebInfo[webStyle.ordinal()].mMode = mode;
    }

    /**
     * Does nothing unless the activity implements IWebAdapter; the adapter receives the raw id
     * rather than a WebStyle.
     */
    public static void ShowDialog(Activity activity, String data, int id) {
        if (activity instanceof IWebAdapter) {
            ((IWebAdapter) activity).ShowDialogOnUIThread(data, id);
        }
    }

    /**
     * The id is converted inside the posted runnable, so an unknown id reaches the adapter as a
     * null style.
     */
    public static void OpenInAppBrowser(Activity activity, String arguments, int id) {
        if (activity instanceof IWebAdapter) {
            OpenBrowser(activity, arguments, id);
        }
    }

    public static void ShowInAppBrowser(Activity activity, String arguments, int id) {
        if (activity instanceof IWebAdapter) {
            ShowBrowser(activity, arguments, id);
        }
    }

    /**
     * -1 converts to a null style, which onRun treats as the no-style destroy.
     */
    public static void DestroyInAppBrowser(Activity activity) {
        executeCommand(DESTROY_IN_APP_BROWSER, activity, null, -1);
    }

    public static void DestroyInAppBrowser(Activity activity, int webId) {
        executeCommand(DESTROY_IN_APP_BROWSER, activity, null, webId);
    }

    public static void CloseInAppBrowser(Activity activity) {
        executeCommand(CLOSE_IN_APP_BROWSER, activity, null, -1);
    }

    public static void CloseInAppBrowser(Activity activity, int webId) {
        executeCommand(CLOSE_IN_APP_BROWSER, activity, null, webId);
    }

    public static void HideInAppBrowser(Activity activity) {
        executeCommand(HIDE_IN_APP_BROWSER, activity, null, -1);
    }

    public static void HideInAppBrowser(Activity activity, int webId) {
        executeCommand(HIDE_IN_APP_BROWSER, activity, null, webId);
    }

    public static void CollapseFloatWeb(Activity activity) {
        executeCommand(COLLAPSE_FLOAT_WEB, activity, null, -1);
    }

    public static void ExpandFloatWeb(Activity activity) {
        // The float ordinal is passed, but onRun calls ExpandFloatWeb without any style.
        executeCommand(EXPAND_FLOAT_WEB, activity, null, WebStyle.kFloat.ordinal());
    }

    public static void SetHalfLayout(Activity activity, int id) {
        executeCommand(SET_HALF_LAYOUT, activity, null, id);
    }

    public static void SetFullLayout(Activity activity, int id) {
        executeCommand(SET_FULL_LAYOUT, activity, null, id);
    }

    public static void SendJSMessage(Activity activity, String arguments, int id) {
        executeCommand(SEND_JSMESSAGE, activity, arguments, id);
    }

    protected static void CloseBrowser(IWebAdapter helper) {
        helper.CloseInAppBrowser();
    }

    protected static void CloseBrowser(IWebAdapter helper, WebStyle style) {
        helper.CloseBrowser(style);
    }

    protected static void HideBrowser(IWebAdapter helper) {
        helper.HideInAppBrowser();
    }

    protected static void HideBrowser(IWebAdapter helper, WebStyle style) {
        helper.HideBrowser(style);
    }

    protected static void CollapseFloatWeb(IWebAdapter helper) {
        helper.CollapseFloatWeb();
    }

    protected static void ExecuteJS(IWebAdapter helper, String arguments, WebStyle webStyle) {
        helper.SendJSMessage(arguments, webStyle);
    }

    protected static boolean IsBrowserOpened(IWebAdapter helper) {
        return helper.IsInAppBrowserOpened();
    }

    private static void OpenBrowser(final Activity activity, final String url, final int id) {
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                ((IWebAdapter) activity).OpenInAppBrowser(url, WebStyle.valueOf(id));
            }
        });
    }

    private static void ShowBrowser(final Activity activity, final String url, final int id) {
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                ((IWebAdapter) activity).ShowInAppBrowser(url, WebStyle.valueOf(id));
            }
        });
    }

    /**
     * Every command is deferred to the UI thread, and the id becomes a WebStyle there.
     */
    private static void executeCommand(final String command, final Activity activity, final String arguments, final int id) {
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                onRun(command, activity, arguments, WebStyle.valueOf(id));
            }
        });
    }

    /**
     * Casts the activity to IWebAdapter without a check; an unmatched action does nothing.
     */
    private static void onRun (String action, Activity activity, String arguments, WebStyle webStyle){
        if (action.equals(SEND_JSMESSAGE)) {
            ExecuteJS((IWebAdapter) activity, arguments, webStyle);
        }else if (action.equals(HIDE_IN_APP_BROWSER)){
            if (webStyle == null)
                HideBrowser((IWebAdapter) activity);
            else
                HideBrowser((IWebAdapter) activity, webStyle);
        }
        else if (action.equals(COLLAPSE_FLOAT_WEB)){
            ((IWebAdapter) activity).CollapseFloatWeb();
        }
        else if (action.equals(EXPAND_FLOAT_WEB)){
            ((IWebAdapter) activity).ExpandFloatWeb();
        }
        else if (action.equals(DESTROY_IN_APP_BROWSER)) {
            if (webStyle == null)
                ((IWebAdapter) activity).DestroyInAppBrowser();
            else
                ((IWebAdapter) activity).DestroyInAppBrowser(webStyle);
        }
        else if (action.equals(CLOSE_IN_APP_BROWSER)) {
            if (webStyle == null)
                CloseBrowser((IWebAdapter) activity);
            else
                CloseBrowser((IWebAdapter) activity, webStyle);
        }
        else if (action.equals(SET_HALF_LAYOUT)){
            ((IWebAdapter) activity).setHalfLayout(webStyle);
        }
        else if (action.equals(SET_FULL_LAYOUT)){
            ((IWebAdapter) activity).setFullscreenLayout(webStyle);
        }
    }

    /**
     * Keeps the adapter weakly and tags every dialog request with the web view's own id.
     */
    public static class WebAppInterface implements IJavascriptInterface {

        WeakReference<IWebAdapter> iWebAdapter;
        int mWebID = -1;

        public WebAppInterface(IWebAdapter helper, int id) {
            this.iWebAdapter = new WeakReference<>(helper);
            mWebID = id;
        }


        @Override
        @JavascriptInterface
        public void sendMessageFromJS(final String msg) {
            if (msg.startsWith(SHOW_DIALOG)) {
                // For showDialog, [X] this skips the 13-character prefix (name plus ", [") and the
                // final "]", leaving X.
                String data = msg.substring(SHOW_DIALOG.length() + 3, msg.length() - 1);
                if (iWebAdapter.get() != null) {
                    iWebAdapter.get().ShowDialogOnUIThread(data, mWebID);
                }
            } else if (msg.startsWith("closeDialog")) {
                if (iWebAdapter.get() != null) {
                    iWebAdapter.get().CloseDialogOnUIThread(mWebID);
                }
            } else
                UnityBridge.sendEvent(UnityBridge.EventType.JSCallback, msg);
        }
    }

    /**
     * Unlike WebAppInterface, this holds the adapter strongly, and a null message goes to
     * UnityBridge rather than failing here.
     */
    public static class PlayListJSInterface implements IJavascriptInterface {

        IWebAdapter iWebAdapter;

        public PlayListJSInterface(IWebAdapter helper) {
            this.iWebAdapter = helper;
        }


        @JavascriptInterface
        @Override
        public void sendMessageFromJS(final String msg) {
            if (msg != null && msg.startsWith(EVENT_LETS_PLAY))
                iWebAdapter.letsPlay();
            else
                UnityBridge.sendEvent(UnityBridge.EventType.JSCallback, msg);
        }
    }

    /**
     * Shared by all callers; it stays null until this is called.
     */
    public static void setResourcePath(String path) {
        resourcePath = path;
    }

    public static String getResourcePath() {
        return resourcePath;
    }

    /**
     * Uses the default bridge, which handles the dialog messages for this id.
     */
    public static SmartWebView createWebView(final Activity activity, final IWebAdapter webAdapter, final int id) {
        WebAppInterface javascriptInterface = new WebAppInterface(webAdapter, id);

        return createWebView(activity, webAdapter, javascriptInterface, id);
    }

    /**
     * The client is given the activity and id, and the bridge is registered under WEB_OBJECT, the
     * name page scripts call.
     */
    public static SmartWebView createWebView(final Activity activity, final IWebAdapter webAdapter,
                                             IJavascriptInterface javascriptInterface, final int id) {
        SmartWebView webView = new SmartWebView(activity, null);
        webView.setWebViewClient(new DefaultWebViewClient(activity, id));
        initSettings(webView);
        webView.addJavascriptInterface(javascriptInterface, WEB_OBJECT);

        return webView;
    }

    public static void initSettings(SmartWebView webView) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // With the wide viewport off, the page lays out at the view's own width, and overview mode
        // is disabled along with it.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);
    }
}
