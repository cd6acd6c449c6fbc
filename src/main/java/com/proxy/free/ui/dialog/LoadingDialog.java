/*
 * Non-cancelable loading dialog showing a message and a cancel button. The button dismisses the
 * dialog by default, and setOnCancelListener replaces that handler so a listener is told first.
 */
package com.proxy.free.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.unblock.proxy.freevpn.R;

public final class LoadingDialog extends Dialog {
    private final TextView messageView;
    private final View cancelButton;

    public final void hideCancelButton() {
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Sets the text before showing, so a reused dialog never appears with the previous message.
     */
    public final void showMessage(String text) {
        messageView.setText(text);
        super.show();
    }

    @Override
    public void setOnCancelListener(final DialogInterface.OnCancelListener cancelListener) {
        // Replaces the button handler set in the constructor instead of registering a platform
        // cancel listener, so back presses stay ignored and only the button reports a cancel; with
        // a null listener it just dismisses.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                if (cancelListener != null) {
                    cancelListener.onCancel(LoadingDialog.this);
                }
                LoadingDialog.this.dismiss();
            }
        });
    }

    public LoadingDialog(Context context) {
        super(context, R.style.DialogTranslucentNoTitle);
        setContentView(R.layout.dialog_loading);
        this.messageView = findViewById(R.id.tv_message);
        this.cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View view) {
                dismiss();
            }
        });
        setCancelable(false);
    }
}
