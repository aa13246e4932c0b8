/*
 * Keeps at most one spinner progress dialog in a static field. show builds and shows a dialog only
 * when none is held. dismiss or a user cancel clears the field, so the next show starts fresh.
 */
package com.talnoto.laibao.util;

import android.content.Context;
import android.content.DialogInterface;

public class ProgressDialog {
    private static final String TAG = "ProgressDialog";
    /**
     * Holds the single shown dialog, or null; the dialog's context stays reachable until the
     * dialog is dismissed or cancelled.
     */
    private static android.app.ProgressDialog progDialog = null;

    /**
     * 显示进度框
     * @param context  调用当前progressDiagog 的上下文
     * @param message    提示消息
     */
    public static void show(Context context, String message) {

        // A null context logs an error and shows nothing.
        if (context != null) {
            // While a dialog is held, later show calls are ignored, so a new message does not
            // replace the one already shown.
            if (progDialog == null) {
                progDialog = new android.app.ProgressDialog(context);
                progDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                progDialog.setIndeterminate(false);
                progDialog.setCancelable(true);
                // With a null message this call is skipped, and the dialog keeps its default
                // touch-outside behaviour.
                if (message != null) {
                    progDialog.setCanceledOnTouchOutside(true);
                }
                progDialog.setMessage(message);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A dialog the user cancelled is gone: the next show builds a new one.
                        if (progDialog == dialog) progDialog = null;
                    }
                });
                progDialog.show();
            }
        } else {
            L.e(TAG, "context is null");
        }
    }
    public static void show(Context context) {
       show(context,null);
    }

    /**
     * 关闭进度框
     */
    public static void dismiss() {
        if (progDialog != null) {
            L.e(TAG, progDialog.getContext().getClass().getSimpleName());
            progDialog.dismiss();
            // Clearing the field lets the next show build a new dialog instead of ignoring the
            // call.
            progDialog = null;
        }
    }

}
