package es.zalridex.modumapi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows a notification from the given layout and ids: "text/plain" as title and body with a button
 * that closes it, "url/ext" as a page loaded from the body's URL, any other content type as the body
 * shown in the web view. The progress part shows while a page loads.
 */
public class NotificationDialog extends Dialog {

    private final View progress;

    public NotificationDialog(Context context, int dialogStyle_id, String title, String body, String contentType, int layout_dialog, int dialog_webview_rl, int dialog_text_rl, int dialog_progress_rl, int dialog_webview, int dialog_title_tv, int dialog_body_tv, int dialog_btn, RichNotificationWC webViewClient) {
        super(context, dialogStyle_id);
        setContentView(layout_dialog);
        progress = findViewById(dialog_progress_rl);
        webViewClient.notifDialog = this;

        if ("text/plain".equals(contentType)) {
            findViewById(dialog_webview_rl).setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            ((TextView) findViewById(dialog_title_tv)).setText(title);
            ((TextView) findViewById(dialog_body_tv)).setText(body);
            findViewById(dialog_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        } else {
            setTitle(title);
            findViewById(dialog_text_rl).setVisibility(View.GONE);
            WebView webView = findViewById(dialog_webview);
            webView.setWebViewClient(webViewClient);
            if ("url/ext".equals(contentType)) {
                webView.loadUrl(body);
            } else {
                webView.loadDataWithBaseURL(null, body, contentType.split(";")[0].trim(), "UTF-8", null);
            }
        }
    }

    void setLoading(boolean loading) {
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
