/*
 * Holds one stored label as an immutable value. The id is the database row id that
 * LabelManager.removeLabel deletes by.
 */
package com.android.utils.labeling;

/**
 * A custom label: the text spoken for a view id.
 */
public class LabelInfo {
    private final long id;
    private final String viewName;
    private final String labelText;

    public LabelInfo(long id, String viewName, String labelText) {
        this.id = id;
        this.viewName = viewName;
        this.labelText = labelText;
    }

    public long getId() {
        return id;
    }

    public String getViewName() {
        return viewName;
    }

    /**
     * The text is stored as a String but handed out as a CharSequence.
     */
    public CharSequence getLabelText() {
        return labelText;
    }
}
