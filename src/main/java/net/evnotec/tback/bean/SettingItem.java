/*
 * Describes one settings row. getType derives the row layout from whether a summary is set and
 * whether the row is a checkbox, so the layout changes only through setSummary and setIsCheckbox.
 */
package net.evnotec.tback.bean;

/**
 * A row of a settings list. Its type tells SettingItemAdapter which row to show: 0 title only,
 * 1 title and checkbox, 2 title, summary and checkbox, 3 title and summary.
 */
public class SettingItem {

    private String title;
    private String summary;
    private boolean isCheckbox;
    private boolean checked;
    /**
     * Starts true, so a checkbox row shows its box unless it is hidden.
     */
    private boolean checkBoxVisible = true;

    public SettingItem(String title) {
        this.title = title;
    }

    public SettingItem(String title, String summary) {
        this.title = title;
        this.summary = summary;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setIsCheckbox(boolean isCheckbox) {
        this.isCheckbox = isCheckbox;
    }

    public boolean isCheck() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isCheckBoxVisible() {
        return checkBoxVisible;
    }

    public void setCheckBoxVisible(boolean checkBoxVisible) {
        this.checkBoxVisible = checkBoxVisible;
    }

    public int getType() {
        // Example: new SettingItem("A") with setIsCheckbox(true) gives 1, and new SettingItem("A",
        // "B") without it gives 3. A later setSummary(null) turns a type 2 row into type 1.
        if (summary == null) {
            return isCheckbox ? 1 : 0;
        }
        return isCheckbox ? 2 : 3;
    }
}
