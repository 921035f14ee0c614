/*
 * Shows a non-cancellable ProgressDialog as soon as the callback is constructed and dismisses it
 * when the request ends by success, server error or lost connection. A success toast is shown only
 * when an after message was given. A resource id of 0 for either message leaves that message null,
 * so the dialog shows no text or no toast appears.
 */
package me.welretor.api.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.Toast;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.api.services.ResponseException;
import me.welretor.util.DDLog;

public abstract class NetworkRequestProgressDialogCallback<T> extends NetworkRequestErrorHandlerCallback<T> {

    private ProgressDialog dialog;
    private String beforeMessage;
    private String afterMessage;

    public NetworkRequestProgressDialogCallback(Context context, int beforeMessageResourceId) {
        super(context);
        this.context = context;
        this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
        showDialog();
    }

    /**
     * Unlike the two-argument constructor, this one also resolves the after message used by
     * showSuccessToast.
     */
    public NetworkRequestProgressDialogCallback(Context context, int beforeMessageResourceId, int afterMessageResourceId) {
        super(context);
        this.context = context;
        this.beforeMessage = beforeMessageResourceId == 0 ? null : context.getString(beforeMessageResourceId);
        this.afterMessage = afterMessageResourceId == 0 ? null : context.getString(afterMessageResourceId);
        showDialog();
    }

    public ProgressDialog getDialog() {
        return dialog;
    }

    public void setDialog(ProgressDialog dialog, boolean isCancellable) {
        this.dialog = dialog;
        this.dialog.setCancelable(isCancellable);
        this.dialog.setCanceledOnTouchOutside(isCancellable);
    }

    @Override
    protected void handleNoNetwork(ResponseException e) {
        super.handleNoNetwork(e);
        dismissDialog();
    }

    @Override
    protected void handleServerError(ResponseException e) {
        // The dialog is dismissed before the parent hook runs here, while handleNoNetwork
        // dismisses it only after its parent hook.
        dismissDialog();
        super.handleServerError(e);
    }

    @Override
    protected void handleResponse(ApiResponse<T> response) {
        super.handleResponse(response);
        // The toast comes after the parent's handling and before the dialog is dismissed.
        showSuccessToast();
        dismissDialog();
    }

    private void showDialog() {
        // If the context's window cannot host a dialog, the BadTokenException is logged and dialog
        // stays null, which dismissDialog then skips.
        try {
            setDialog(ProgressDialog.show(context, "", beforeMessage, true), false);
        } catch(WindowManager.BadTokenException e) {
            DDLog.d(getClass().getName(), "Error showing dialog!", e);
        }
    }

    private void dismissDialog() {
        if (getDialog() != null) {
            try {
                getDialog().dismiss();
            } catch (Exception e) {
                DDLog.d(getClass().getName(), "Error dismissing dialog!", e);
            }
        }
    }

    private void showSuccessToast() {
        if (afterMessage != null) {
            Toast.makeText(context, afterMessage, Toast.LENGTH_SHORT).show();
        }
    }

}
