/*
 * Builds and shows AlertDialogs for adding, editing and removing a view's custom label, committing
 * the change to a LabelManager only when OK is pressed. Adding and editing share one text dialog
 * keyed by view id. Every dialog goes through show, which with overlay set gives it a system
 * window type and registers it with the service's DialogManager for as long as it is open.
 */
package com.android.talkback.labeling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.tback.R;
import com.android.utils.labeling.LabelInfo;
import com.android.utils.labeling.LabelManager;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.util.ViewLabels;

/**
 * Dialogs that add, edit and remove the custom label of a view.
 */
public class LabelingHelper {

    private LabelingHelper() {
    }

    /** Asks for a label for the node's view id; false when the node has no view id. */
    public static boolean showAddLabelDialog(Context context, AccessibilityNodeInfoCompat node, boolean overlay) {
        // A null node, and a node whose view id is null or empty, both give false, and no dialog
        // is shown.
        String viewId = node == null ? null : ViewLabels.getViewId(node);
        if (TextUtils.isEmpty(viewId)) {
            return false;
        }
        // A new label starts with an empty text field.
        showTextDialog(context, R.string.a_q, viewId, null, overlay);
        return true;
    }

    /** Asks for a new text for the label. */
    public static boolean showEditLabelDialog(Context context, LabelInfo label, boolean overlay) {
        if (label == null) {
            return false;
        }
        // The field is pre-filled with the current label text, and OK passes the new text to
        // addLabel under the same view name.
        showTextDialog(context, R.string.ew, label.getViewName(), label.getLabelText(), overlay);
        return true;
    }

    /** Asks whether to remove the label. */
    public static boolean showRemoveLabelDialog(final Context context, final LabelInfo label, boolean overlay) {
        if (label == null) {
            return false;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.ex)
                .setMessage(label.getLabelText())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getLabelManager(context).removeLabel(label);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        show(dialog, overlay);
        return true;
    }

    private static void showTextDialog(final Context context, int title, final String viewId, CharSequence text,
                                       boolean overlay) {
        final EditText editText = new EditText(context);
        editText.setText(text);
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The typed text is trimmed before it is passed on, so "  Send  " is
                        // stored as "Send" and an all-space entry becomes an empty string.
                        getLabelManager(context).addLabel(viewId, editText.getText().toString().trim());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        show(dialog, overlay);
    }

    private static LabelManager getLabelManager(Context context) {
        TalkBackService service = TalkBackService.getInstance();
        // With no running service instance, a new LabelManager on the dialog's context is used
        // instead.
        return service != null ? service.getLabelManager() : new LabelManager(context);
    }

    private static void show(final AlertDialog dialog, boolean overlay) {
        final TalkBackService service = TalkBackService.getInstance();
        if (overlay) {
            // A dialog shown from a service context has no activity window, so it needs a system
            // window type: TYPE_ACCESSIBILITY_OVERLAY from API 22 on, and TYPE_SYSTEM_ERROR before
            // that.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                    ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
            // Registration happens only when a service instance exists; the dismiss listener
            // removes the dialog again, so the manager holds only dialogs that are still open.
            if (service != null) {
                service.getDialogManager().addDialog(dialog);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        service.getDialogManager().removeDialog(d);
                    }
                });
            }
        }
        // Without overlay, the window type is left unchanged and the dialog is not registered with
        // the DialogManager.
        dialog.show();
    }
}
