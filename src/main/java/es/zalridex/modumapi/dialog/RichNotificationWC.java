package es.zalridex.modumapi.dialog;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view client of a NotificationDialog: it learns its dialog, shows the dialog's progress
 * while a page loads, and leaves the links' actions to the app.
 */
public abstract class RichNotificationWC extends WebViewClient {

    protected NotificationDialog notifDialog;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (notifDialog != null) {
            notifDialog.setLoading(true);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (notifDialog != null) {
            notifDialog.setLoading(false);
        }
    }

    protected abstract boolean goPromo();

    protected abstract boolean goLink();

    protected abstract boolean goExit();

    protected abstract boolean goApp();
}
