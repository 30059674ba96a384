package com.galnotra.development.avatarlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import inappbrowser.kokosoft.com.WebHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the activity on the Android host (Robolectric) and prints
 * its screen; then opens the full browser as the game does, plays the page's start and finish as
 * the web engine would, and prints what the game was told.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        AvatarUnityPlayerActivity activity = TestHost.start();
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");

        String url = "https://example.com/";
        WebHelper.OpenInAppBrowser(activity, url, 1);
        TestHost.idle();
        WebView page = (WebView) ((ViewGroup) activity.findViewById(R.id.web_full_layout)).getChildAt(0);
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        System.out.println("Sent to the game after opening " + url + " in the full browser:");
        for (String message : TestHost.sentToGame())
        {
            System.out.println("  " + message);
        }
    }

    static void print(View view, String indent)
    {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getSimpleName() + id + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup && !(view instanceof WebView))
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
