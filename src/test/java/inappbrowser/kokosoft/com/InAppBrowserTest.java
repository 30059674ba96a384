/*
 * Drives the in-app browser through WebHelper's static calls on a launched activity. It checks the
 * web views, their containers, and what reaches the game or the page. The tests open id 0 as the
 * floating panel, 1 as the full page, 2 as the right panel and 3 as the main-city view. The
 * helpers find a browser by the URL it was last told to load, feed script-interface messages in as
 * a page would, and advance virtual time so timed steps finish before asserting. Messages to the
 * game arrive prefixed with the bridge name.
 */
package inappbrowser.kokosoft.com;

import static com.galnotra.development.avatarlibrary.TestHost.idle;
import static com.galnotra.development.avatarlibrary.TestHost.sentToGame;
import static com.galnotra.development.avatarlibrary.TestHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.galnotra.development.avatarlibrary.AvatarUnityPlayerActivity;
import com.galnotra.development.avatarlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InAppBrowserTest
{
    static final String FLOAT = "https://example.com/float";
    static final String FULL = "https://example.com/full";
    static final String RIGHT = "https://example.com/right";
    static final String CITY = "https://example.com/city";
    /**
     * Prefix of every browser callback the game receives, as in the expected messages.
     */
    static final String BRIDGE = "InAppBrowserBridge.";

    /** The web view that was asked to load url. */
    static SmartWebView web(Activity activity, String url)
    {
        // Only these two containers are searched. A view outside them, or one whose last load
        // differs from url, gives null.
        for (int id : new int[]{R.id.web_full_layout, R.id.web_float_layout})
        {
            ViewGroup layout = activity.findViewById(id);
            for (int i = 0; i < layout.getChildCount(); i++)
            {
                View child = layout.getChildAt(i);
                // Because matching uses the last loaded URL, a later loadUrl on the same view
                // makes it unfindable under its first URL.
                if (child instanceof SmartWebView && url.equals(shadowOf((WebView) child).getLastLoadedUrl()))
                {
                    return (SmartWebView) child;
                }
            }
        }
        return null;
    }

    static SmartWebView open(AvatarUnityPlayerActivity activity, String url, int id)
    {
        // settle rather than idle, so timed steps of the opening have run before the view is
        // looked up.
        WebHelper.OpenInAppBrowser(activity, url, id);
        settle();
        return web(activity, url);
    }

    /** The page calls the script interface, as a page's script would. */
    static void fromPage(WebView view, String message)
    {
        ((IJavascriptInterface) shadowOf(view).getJavascriptInterface(WebHelper.WEB_OBJECT)).sendMessageFromJS(message);
        // Settles afterwards because a page message can start an animation, as letsPlay expands
        // the floating panel.
        settle();
    }

    static String lastScript(WebView view)
    {
        // Only the most recent script is kept, so each check must come before any other evaluation
        // on that view.
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /** Runs the UI thread on past the animations. */
    static void settle()
    {
        // Advances virtual time by one second and runs everything due by then, so animations
        // shorter than that have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Point displaySize(Activity activity)
    {
        Point size = new Point();
        // getRealSize includes the system bars. This is the size the expected margin and
        // translations are computed from.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * A minimal request for onReceivedError. Only the URL and whether it is the main frame vary,
     * which is what the error handling branches on in these tests.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame)
    {
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * The error description reappears verbatim in the OnBrowserLoadingError JSON sent to the game.
     */
    static final WebResourceError HOST_NOT_FOUND = new WebResourceError()
    {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    @Test
    public void fullBrowserTellsTheGameAndShowsHidesClosesAndDestroys()
    {
        AvatarUnityPlayerActivity activity = start();
        SmartWebView page = open(activity, FULL, 1);
        View layout = activity.findViewById(R.id.web_full_layout);
        View progress = activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, layout.getVisibility());
        // The progress bar shows while the first page loads and is invisible once onPageFinished
        // has run.
        assertEquals(View.VISIBLE, progress.getVisibility());

        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, FULL, null);
        client.onPageFinished(page, FULL);
        // A script message reaches the game as OnBrowserJSCallback with its text verbatim. The
        // name, comma and argument list pass through unparsed.
        fromPage(page, "score, [3]");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(Arrays.asList(BRIDGE + "OnBrowserStartedLoading(" + FULL + ")",
                BRIDGE + "OnBrowserFinishedLoading(" + FULL + ")", BRIDGE + "OnBrowserJSCallback(score, [3])"), sentToGame());
        assertTrue(activity.IsInAppBrowserOpened());

        // Hiding leaves the page attached, so showing the same id makes both the container and the
        // page visible again.
        WebHelper.HideInAppBrowser(activity, 1);
        idle();
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertFalse(activity.IsInAppBrowserOpened());

        WebHelper.ShowInAppBrowser(activity, FULL, 1);
        idle();
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertTrue(activity.IsInAppBrowserOpened());

        // For the full page, Close hides the page and its container but keeps the view attached.
        // Only Destroy detaches it and calls WebView.destroy.
        WebHelper.CloseInAppBrowser(activity, 1);
        idle();
        assertEquals(View.INVISIBLE, page.getVisibility());
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertFalse(activity.IsInAppBrowserOpened());

        WebHelper.DestroyInAppBrowser(activity, 1);
        idle();
        assertNull(page.getParent());
        assertTrue(shadowOf(page).wasDestroyCalled());
    }

    @Test
    public void mainCityBrowserTakesTheRightHalfInLandscapeUnlessSetFull()
    {
        AvatarUnityPlayerActivity activity = start();
        SmartWebView city = open(activity, CITY, 3);
        // The city view starts with a left margin of half the real display width, e.g. 960 for a
        // width of 1920.
        int half = displaySize(activity).x / 2;
        assertEquals(half, ((RelativeLayout.LayoutParams) city.getLayoutParams()).leftMargin);

        // SetFullLayout drops the margin to 0, and SetHalfLayout restores half the width.
        WebHelper.SetFullLayout(activity, 3);
        idle();
        assertEquals(0, ((RelativeLayout.LayoutParams) city.getLayoutParams()).leftMargin);
        WebHelper.SetHalfLayout(activity, 3);
        idle();
        assertEquals(half, ((RelativeLayout.LayoutParams) city.getLayoutParams()).leftMargin);

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        // Rotating to portrait gives margin 0. Going back to landscape restores the half margin,
        // since half layout was the last one set.
        activity.onConfigurationChanged(config);
        assertEquals(0, ((RelativeLayout.LayoutParams) city.getLayoutParams()).leftMargin);
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        activity.onConfigurationChanged(config);
        assertEquals(half, ((RelativeLayout.LayoutParams) city.getLayoutParams()).leftMargin);
    }

    @Test
    public void floatBrowserExpandsOnPlayAndCollapses()
    {
        AvatarUnityPlayerActivity activity = start();
        SmartWebView page = open(activity, FLOAT, 0);
        View layout = activity.findViewById(R.id.web_float_layout);
        int height = displaySize(activity).y;
        // Collapsed, the panel is translated down to display height minus play_height, so only
        // that strip shows. Expanded, it sits at 30% of the height, e.g. 300 on a 1000-pixel
        // display. The 1-pixel delta allows for float rounding.
        float collapsed = height - activity.getResources().getDimensionPixelSize(R.dimen.play_height);
        float expanded = height * 0.3f;
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(collapsed, layout.getTranslationY(), 1);

        WebHelper.ExpandFloatWeb(activity);
        settle();
        assertEquals(expanded, layout.getTranslationY(), 1);
        WebHelper.CollapseFloatWeb((Activity) activity);
        settle();
        assertEquals(collapsed, layout.getTranslationY(), 1);

        // A letsPlay message from the page expands the panel just as ExpandFloatWeb does, and so
        // does a tap on play_button.
        fromPage(page, "letsPlay");
        assertEquals(expanded, layout.getTranslationY(), 1);
        WebHelper.CollapseFloatWeb((Activity) activity);
        settle();
        layout.findViewById(R.id.play_button).performClick();
        settle();
        assertEquals(expanded, layout.getTranslationY(), 1);
    }

    @Test
    public void rightPanelSlidesInAndOutOnATapOutside()
    {
        AvatarUnityPlayerActivity activity = start();
        SmartWebView panel = open(activity, RIGHT, 2);
        ViewGroup layout = activity.findViewById(R.id.web_full_layout);
        // The right panel is a CornersWebView, shown at translation 0 on a transparent full-page
        // container.
        assertTrue(panel instanceof CornersWebView);
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) layout.getBackground()).getColor());
        assertEquals(0f, panel.getTranslationX(), 0);

        // A tap on the container outside the panel slides the panel right by the display width.
        // The game then receives a back callback with an empty-object argument list.
        layout.performClick();
        settle();
        assertEquals(displaySize(activity).x, panel.getTranslationX(), 1);
        assertEquals(Arrays.asList(BRIDGE + "OnBrowserJSCallback(back,[{}])"), sentToGame());

        // Closing the right panel detaches it, unlike closing the full page. It also returns the
        // shared container to a white background with no click listener.
        WebHelper.CloseInAppBrowser(activity, 2);
        idle();
        assertNull(panel.getParent());
        assertEquals(View.INVISIBLE, layout.getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) layout.getBackground()).getColor());
        assertFalse(layout.hasOnClickListeners());
    }

    @Test
    public void gameScriptsReachEachBrowserUntilDestroyed()
    {
        AvatarUnityPlayerActivity activity = start();
        String[] urls = {FLOAT, FULL, RIGHT, CITY};
        SmartWebView[] views = new SmartWebView[urls.length];
        for (int id = 0; id < urls.length; id++)
        {
            // The loop index doubles as browser id, so each URL opens under the id the other tests
            // use it with.
            views[id] = open(activity, urls[id], id);
        }
        for (int id = 0; id < urls.length; id++)
        {
            // SendJSMessage evaluates the text in that id's view. lastScript confirms each view
            // got its own call.
            WebHelper.SendJSMessage(activity, "hello(" + id + ")", id);
            idle();
            assertEquals("hello(" + id + ")", lastScript(views[id]));
        }
        assertTrue(activity.IsInAppBrowserOpened());

        // The overload without an id removes every browser. Afterwards no view keeps a parent and
        // IsInAppBrowserOpened is false.
        WebHelper.DestroyInAppBrowser(activity);
        idle();
        assertFalse(activity.IsInAppBrowserOpened());
        for (SmartWebView view : views)
        {
            assertNull(view.getParent());
        }
    }

    @Test
    public void pageDialogFillsDialogPageAndAnswersThePage()
    {
        AvatarUnityPlayerActivity activity = start();
        SmartWebView page = open(activity, FULL, 1);
        String data = "{\"text\":\"Leave?\",\"sure\":\"onLeave\",\"cancel\":\"onStay\"}";
        // showDialog from the page opens a WebDialog whose own page loads the bundled dialog.html.
        // That page becomes visible and receives contentData with the JSON once it reports
        // finished.
        fromPage(page, "showDialog, [" + data + "]");
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        SmartWebView dialogPage = dialog.getWebView();
        String dialogUrl = "file:///android_asset/web/dialog/dialog.html";
        assertEquals(dialogUrl, shadowOf(dialogPage).getLastLoadedUrl());
        shadowOf(dialogPage).getWebViewClient().onPageFinished(dialogPage, dialogUrl);
        assertEquals(View.VISIBLE, dialogPage.getVisibility());
        assertEquals("contentData(" + data + ")", lastScript(dialogPage));

        // The dialog's sure and cancel messages name a function that is then called with no
        // arguments in the page that opened it, onLeave() and onStay() here.
        fromPage(dialogPage, "sure, [\"onLeave\"]");
        assertEquals("onLeave()", lastScript(page));
        fromPage(dialogPage, "cancel, [\"onStay\"]");
        assertEquals("onStay()", lastScript(page));

        // A dialog opened by the game replaces the page's open one, which stops showing.
        // closeDialog from the page dismisses the new one.
        WebHelper.ShowDialog(activity, data, 1);
        idle();
        WebDialog fromGame = (WebDialog) ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        assertTrue(fromGame.isShowing());
        fromPage(page, "closeDialog");
        assertFalse(fromGame.isShowing());
        // An id one past the last WebStyle ordinal matches no browser, and the call must not
        // throw.
        activity.CloseDialogOnUIThread(WebStyle.values().length);
        idle();

        // With a resource path set, dialog.html is loaded from that path plus
        // /web/dialog/dialog.html. The static path is reset to null in finally so later tests load
        // the asset again.
        WebHelper.setResourcePath("file:///sdcard/game");
        try
        {
            WebHelper.ShowDialog(activity, data, 1);
            idle();
            assertEquals("file:///sdcard/game/web/dialog/dialog.html",
                    shadowOf(((WebDialog) ShadowDialog.getLatestDialog()).getWebView()).getLastLoadedUrl());
        }
        finally
        {
            WebHelper.setResourcePath(null);
        }
    }

    @Test
    public void pageErrorRetriesOnSureAndTellsTheGameOnCancel()
    {
        AvatarUnityPlayerActivity activity = start();
        SmartWebView page = open(activity, FULL, 1);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // An error on a sub-resource rather than the main frame is ignored: no dialog opens and
        // the page stays visible.
        client.onReceivedError(page, request(FULL + "/logo.png", false), HOST_NOT_FOUND);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, page.getVisibility());

        page.loadUrl(FULL + "/next");
        // A main-frame error sends the failing URL and description to the game as JSON with
        // escaped slashes. It also hides the page and opens the retry dialog.
        client.onReceivedError(page, request(FULL + "/next", true), HOST_NOT_FOUND);
        client.onPageFinished(page, FULL + "/next");
        idle();
        assertTrue(sentToGame().contains(BRIDGE + "OnBrowserLoadingError({\"url\":\"" + FULL.replace("/", "\\/")
                + "\\/next\",\"error\":\"net::ERR_NAME_NOT_RESOLVED\"})"));
        assertEquals(View.INVISIBLE, page.getVisibility());
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        // sure closes the dialog, shows the page and loads the URL the browser was opened with,
        // FULL, not the one that failed.
        fromPage(dialog.getWebView(), "sure, [\"\"]");
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(FULL, shadowOf(page).getLastLoadedUrl());

        SmartWebView panel = open(activity, RIGHT, 2);
        shadowOf(panel).getWebViewClient().onReceivedError(panel, request(RIGHT, true), HOST_NOT_FOUND);
        idle();
        WebDialog second = (WebDialog) ShadowDialog.getLatestDialog();
        Locale locale = Locale.getDefault();
        // Cancel runs under a Persian default locale. The expected webID 2 in ASCII digits shows
        // the id is not formatted with the locale's digits.
        Locale.setDefault(new Locale("fa"));
        try
        {
            fromPage(second.getWebView(), "cancel, [\"\"]");
        }
        finally
        {
            Locale.setDefault(locale);
        }
        // Cancel closes the dialog, leaves the panel hidden and tells the game
        // OnBrowserErrorClosed with the browser id.
        assertFalse(second.isShowing());
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(sentToGame().contains(BRIDGE + "OnBrowserErrorClosed({\"webID\": 2})"));
    }

    @Test
    public void linksOpenTheirAppsOrReachTheGame()
    {
        AvatarUnityPlayerActivity activity = start();
        SmartWebView page = open(activity, FULL, 1);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // tel, mailto and market links are claimed and start an activity instead of loading. tel
        // becomes ACTION_VIEW with the link as data, and mailto becomes ACTION_SENDTO.
        assertTrue(client.shouldOverrideUrlLoading(page, "tel:123"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:123", call.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:team@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(page, "market://details?id=com.example.game"));
        assertEquals("market://details?id=com.example.game", shadowOf(activity).getNextStartedActivity().getDataString());

        // This intent link starts nothing here. Instead the page loads its browser_fallback_url,
        // percent-decoded.
        assertTrue(client.shouldOverrideUrlLoading(page,
                "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscanner;end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://example.com/scanner", shadowOf(page).getLastLoadedUrl());

        // The bridge scheme is claimed, and its remainder, percent-decoded, goes to the game as a
        // JS callback. An ordinary https link returns false so the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(page, "inappbrowserbridge://share%20score"));
        assertEquals(Arrays.asList(BRIDGE + "OnBrowserJSCallback(share score)"), sentToGame());
        assertFalse(client.shouldOverrideUrlLoading(page, "https://example.com/next"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A device with no phone, messaging or mail app.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(page, "sms:123"));
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:team@example.com"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesToTheFullPageOnlyWhileItShows()
    {
        AvatarUnityPlayerActivity activity = start();
        SmartWebView page = open(activity, FULL, 1);
        // While the full page shows, back is passed to it as the script onBackPressed().
        activity.onBackPressed();
        assertEquals("onBackPressed()", lastScript(page));
        WebHelper.SendJSMessage(activity, "other()", 1);
        idle();
        // other() was evaluated just before, so onBackPressed() being last again shows that the
        // key-down also delivered it to the page, while returning false.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("onBackPressed()", lastScript(page));

        WebHelper.HideInAppBrowser(activity);
        idle();
        WebHelper.SendJSMessage(activity, "other()", 1);
        idle();
        activity.onBackPressed();
        // Once the browsers are hidden, back no longer reaches the page and does not finish the
        // activity.
        assertEquals("other()", lastScript(page));
        assertFalse(activity.isFinishing());
    }
}
