/*
 * Hosts a bundled dialog page in a rounded-corner web view inside a borderless, full-screen,
 * transparent dialog. initWebView must run before the dialog is shown. The page's buttons call
 * back through the JavaScript bridge with "sure" or "cancel" messages. sendMessageFromJS handles
 * these on the activity's UI thread. In kInvokeByWeb mode it forwards a JS call to the owning
 * activity's web view; otherwise it cancels the dialog, calls the sure listener, or dismisses it.
 * Dismissing also destroys the web view.
 */
package inappbrowser.kokosoft.com;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

public class WebDialog extends Dialog {

    /**
     * Selects how sendMessageFromJS routes a button press: kInvokeByWeb forwards it to the
     * activity, and any other mode closes the dialog locally.
     */
    public enum eMode {
        kInvokeByWeb,
        kReceivedError,
    }
    public interface OnSureListener {
        void onSure(DialogInterface dialog);
    }

    /**
     * Spliced verbatim into "contentData(...)" once the page loads, so it must already be a valid
     * JavaScript expression.
     */
    protected String mData;
    /**
     * Used as an ordinal into WebStyle.values() to pick which activity web view receives forwarded
     * calls in kInvokeByWeb mode.
     */
    protected int mWebId = -1;
    protected eMode mMode;
    protected OnSureListener mOnSureListener;
    protected boolean mCancelClicked = false;
    protected boolean mSureClicked = false;

    protected CornersWebView mWebView;
    protected RelativeLayout mWebRoot;
    /**
     * Held weakly so the dialog does not keep a finished activity alive; every use checks or
     * dereferences get().
     */
    WeakReference<Activity> mActivity;

    public WebDialog(@NonNull Context context) {
        super(context);
    }

    public void initWebView(Activity activity, float cornerRadius, int corner, String data, int webId, eMode mode) {
        mActivity = new WeakReference<>(activity);
        mData = data;
        mWebId = webId;
        mMode = mode;

        RelativeLayout layout = new RelativeLayout(activity);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        mWebView = new CornersWebView(getContext(), null);
        mWebView.setRadius(cornerRadius);
        mWebView.setCorner(corner);
        mWebView.setWebViewClient(new DialogWebViewClient());
        WebHelper.initSettings(mWebView);
        mWebView.addJavascriptInterface(new JavascriptImplement(this), WebHelper.WEB_OBJECT);
        mWebView.startLoadingContent("web/dialog/dialog.html");

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the system bars, which suits a window that hides them.
        display.getRealSize(size);

        int width;
        int height;
        // Portrait 1080x2340 gives a 907x468 box (0.84 and 0.2 of each side); landscape 2340x1080
        // gives 1170x432 (0.5 and 0.4).
        if (size.x < size.y) {
            width = (int)(size.x * 0.84);
            height = (int)(size.y * 0.2);
        } else {
            width = (int)(size.x * 0.5);
            height = (int)(size.y * 0.4);
        }

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                width, height);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mWebView.setLayoutParams(lp);
        // Kept hidden until onPageFinished so no blank box appears while the page loads.
        mWebView.setVisibility(View.INVISIBLE);

        layout.addView(mWebView);
        mWebRoot = layout;

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    public SmartWebView getWebView() {
        return mWebView;
    }

    public boolean cancelClicked() {
        return mCancelClicked;
    }

    public boolean sureClicked() {
        return mSureClicked;
    }

    /**
     * Removes the view from its parent before destroying it; the null check covers a dialog whose
     * initWebView never ran.
     */
    public void destroy() {
        if (mWebView != null) {
            mWebRoot.removeView(mWebView);
            mWebView.destroy();
        }
    }

    @Override
    public void dismiss() {
        destroy();
        super.dismiss();
    }

    public void setOnSureListener(OnSureListener listener) {
        mOnSureListener = listener;
    }

    /**
     * Bridge calls arrive on a WebView background thread, so the work is posted to the activity's
     * UI thread; nothing happens once the activity is gone.
     */
    public void sendMessageFromJS(final String jsMessage) {
        if (mActivity == null || mActivity.get() == null)
            return;

        mActivity.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = null;
                // For the message sure, ["onOk"], the 8-character prefix and the trailing two
                // characters are stripped, giving "onOk()"; the cancel prefix is 10 characters.
                if (jsMessage.startsWith("sure, [\"")) {
                    mSureClicked = true;
                    msg = jsMessage.substring(8, jsMessage.length() - 2) + "()";
                } else if (jsMessage.startsWith("cancel, [\"")) {
                    mCancelClicked = true;
                    msg = jsMessage.substring(10, jsMessage.length() - 2) + "()";
                }

                // An unrecognised message leaves msg null, so nothing is forwarded in this mode.
                if (mMode == eMode.kInvokeByWeb) {
                    if (mActivity.get() instanceof IWebAdapter && msg != null) {
                        try {
                            ((IWebAdapter) mActivity.get()).SendJSMessage(msg, WebStyle.values()[mWebId]);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Cancel wins over sure, and any other message simply dismisses the dialog.
                    if (mCancelClicked)
                        WebDialog.this.cancel();
                    else if (mSureClicked) {
                        if (mOnSureListener != null)
                            mOnSureListener.onSure(WebDialog.this);
                        else
                            WebDialog.this.dismiss();
                    } else
                        WebDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Both error callbacks make the dialog closable by back press or an outside touch; the second
     * overload is the one used from API 23.
     */
    class DialogWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }
        @Override
        @TargetApi(android.os.Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            setCancelable(true);
            setCanceledOnTouchOutside(true);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            // Reveals the view hidden in initWebView, then pushes the optional data into the
            // loaded page.
            mWebView.setVisibility(View.VISIBLE);

            if (mData != null)
                mWebView.executeJSCommand("contentData(" + mData + ")");
        }
    }

    /**
     * Holds the dialog weakly so the bridge registered on the web view does not keep the dialog
     * reachable.
     */
    static class JavascriptImplement implements IJavascriptInterface {
        WeakReference<WebDialog> mWebDialog;

        public JavascriptImplement(WebDialog dialog) {
            mWebDialog = new WeakReference<WebDialog>(dialog);
        }

        @JavascriptInterface
        @Override
        public void sendMessageFromJS(String message) {
            if (mWebDialog.get() != null)
                mWebDialog.get().sendMessageFromJS(message);
        }
    }

}
