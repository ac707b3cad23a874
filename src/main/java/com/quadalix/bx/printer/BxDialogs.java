/*
 * Builds and shows a centered confirm dialog with two buttons, using the bx_dialog_confirm layout.
 * Each non-empty text replaces the layout's default, and an empty message hides the message view.
 * The OK button closes the dialog and then runs the optional callback. The window is 86% of the
 * screen width, sized to its content in height, and dims what is behind it by 0.4.
 */
package com.quadalix.bx.printer;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.quadalix.bx.R;

/** 通用 Dialog 工厂 */
final class BxDialogs {

    private BxDialogs() {}

    interface OnConfirm { void onConfirm(); }

    static void showConfirm(
            Context ctx,
            CharSequence title,
            CharSequence message,
            CharSequence cancelText,
            CharSequence okText,
            OnConfirm confirm) {
        Dialog dialog = new Dialog(ctx, R.style.BxDialog_Center);
        View content = LayoutInflater.from(ctx).inflate(R.layout.bx_dialog_confirm, null);
        dialog.setContentView(content);

        TextView tvTitle = content.findViewById(R.id.tv_title);
        TextView tvMsg = content.findViewById(R.id.tv_message);
        TextView btnCancel = content.findViewById(R.id.btn_cancel);
        TextView btnOk = content.findViewById(R.id.btn_ok);

        // An empty title, cancel text or OK text leaves the layout's own text in place. Only the
        // message view is hidden when it is empty, so a dialog can show a title alone.
        if (!TextUtils.isEmpty(title)) tvTitle.setText(title);
        if (!TextUtils.isEmpty(message)) {
            tvMsg.setText(message);
            tvMsg.setVisibility(View.VISIBLE);
        } else {
            tvMsg.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(cancelText)) btnCancel.setText(cancelText);
        if (!TextUtils.isEmpty(okText)) btnOk.setText(okText);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnOk.setOnClickListener(v -> {
            // The dialog is dismissed before the callback runs, so the callback sees this dialog
            // already closed. A null callback only closes the dialog.
            dialog.dismiss();
            if (confirm != null) confirm.onConfirm();
        });

        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels;
            // Example: a screen 1080 px wide gives (int)(1080 × 0.86) = 928 px.
            lp.width = (int) (screenWidth * 0.86f);
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            lp.dimAmount = 0.4f;
            dialog.getWindow().setAttributes(lp);
        }
        dialog.show();
    }
}
