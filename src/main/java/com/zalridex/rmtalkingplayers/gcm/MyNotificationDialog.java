/*
 * Notification dialog that adds no behaviour of its own. It forwards the title, body, content
 * type, style and view identifiers, and the web view client unchanged to NotificationDialog.
 */
package com.zalridex.rmtalkingplayers.gcm;

import android.content.Context;

import es.zalridex.modumapi.dialog.NotificationDialog;
import es.zalridex.modumapi.dialog.RichNotificationWC;

public class MyNotificationDialog extends NotificationDialog {

    /**
     * Arguments pass through in the same order, so they must match the base constructor's
     * expectations.
     */
    public MyNotificationDialog(Context context, int dialogStyle_id, String title, String body, String contentType, int layout_dialog, int dialog_webview_rl, int dialog_text_rl, int dialog_progress_rl, int dialog_webview, int dialog_title_tv, int dialog_body_tv, int dialog_btn, RichNotificationWC webViewClient) {
        super(context, dialogStyle_id, title, body, contentType, layout_dialog, dialog_webview_rl, dialog_text_rl, dialog_progress_rl, dialog_webview, dialog_title_tv, dialog_body_tv, dialog_btn, webViewClient);
    }
}
