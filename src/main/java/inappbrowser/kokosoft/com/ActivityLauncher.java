/*
 * Empty interface; SmartWebView's constructor accepts one and ignores it.
 */
package inappbrowser.kokosoft.com;

public interface ActivityLauncher {
}
