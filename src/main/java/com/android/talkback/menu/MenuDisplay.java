/*
 * Turns a MenuBuilder into a list AlertDialog in the service context: the titles of visible
 * entries become rows, a tap runs the matching entry's onClick, and the service's DialogManager
 * tracks the dialog from show until dismiss.
 */
package com.android.talkback.menu;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.WindowManager;

import com.google.android.marvin.talkback.TalkBackService;

import java.util.List;

/**
 * Shows a {@link MenuBuilder} as a list dialog over the current screen.
 */
public class MenuDisplay {

    private final TalkBackService service;

    public MenuDisplay(TalkBackService service) {
        this.service = service;
    }

    public void show(MenuBuilder menu) {
        // The visible list is taken once and used for both the row titles and the tap handler, so
        // the tapped row index which always matches the entry at that index.
        final List<TalkBackMenuItem> items = menu.getVisibleItems();
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = items.get(i).getTitle();
        }
        AlertDialog dialog = new AlertDialog.Builder(service)
                .setTitle(menu.getTitle())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        items.get(which).onClick();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        service.getDialogManager().removeDialog(dialog);
                    }
                })
                .create();
        // A dialog from a service has no activity token, so it needs a system window type, with
        // TYPE_SYSTEM_ERROR used before API 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        } else {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
        }
        // Registered before show so that DialogManager.dismissAll can close it; the dismiss
        // listener above removes it again.
        service.getDialogManager().addDialog(dialog);
        dialog.show();
    }
}
