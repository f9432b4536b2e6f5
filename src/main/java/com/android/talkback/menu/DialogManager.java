/*
 * Keeps a list of open dialogs so that dismissAll can close them together; callers add a dialog
 * when they show it and remove it from its dismiss listener.
 */
package com.android.talkback.menu;

import android.app.Dialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialogs the service shows over other apps; the open ones are closed when the service stops.
 */
public class DialogManager {

    private final List<DialogInterface> dialogs = new ArrayList<>();

    public void addDialog(Dialog dialog) {
        dialogs.add(dialog);
    }

    public void removeDialog(DialogInterface dialog) {
        dialogs.remove(dialog);
    }

    public void dismissAll() {
        // A copy is iterated because dismiss can run dismiss listeners that call removeDialog,
        // which would change the list mid-loop and throw ConcurrentModificationException.
        for (DialogInterface dialog : new ArrayList<>(dialogs)) {
            dialog.dismiss();
        }
        dialogs.clear();
    }
}
