/*
 * Sends in-app browser events to the Unity object InAppBrowserBridge, each enum constant carrying
 * the method name the game receives. sendLoadingErrorEvent wraps the URL and error text in JSON
 * before sending.
 */
package inappbrowser.kokosoft.com;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityBridge {
    protected static final String BRIDGE_OBJECT = "InAppBrowserBridge";

    public enum EventType {
        StartedLoading("OnBrowserStartedLoading"),
        FinishedLoading("OnBrowserFinishedLoading"),
        LoadingError("OnBrowserLoadingError"),
        JSCallback("OnBrowserJSCallback"),
        ErrorClosed("OnBrowserErrorClosed"),
        ;

        /**
         * The method called on the bridge object; the constant's own name is never sent.
         */
        private final String method;
        EventType(String method) {
            this.method = method;
        }
    }

    public static void sendEvent(EventType eventType, String message) {
        UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, eventType.method, message);
    }

    public static void sendLoadingErrorEvent(String url, String error) {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            // A null url or error drops that key from the JSON.
            json.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendEvent(EventType.LoadingError, json.toString());
    }
}
