/*
 * Value object for one guidepost row, passed between the store, the client and the dialogs. The
 * full constructor sets all eleven fields together; the other two fill in id -1 for an unsaved
 * post or copy every field under a new id. Only the dialog-named setters change a post after it is
 * built, and each writes the same field that a getter under the column name reads.
 */
package net.evnotec.tback.guidepost;

import java.util.Locale;

/**
 * 一条指点：页面（Activity 类名）中的一个控件（视图 id + 节点文本），模式 1 或 2，以及两个选项。
 * 对话框一侧用 pageName/viewId/hintText/mode/firstOption/secondOption 称呼同一批列。
 */
public class GuidePost {
    /**
     * -1 marks a post not yet inserted; GuidepostStore.saveGuidepost inserts such a post and
     * updates any other one by this id.
     */
    private long id;
    private String packageName;
    private String className;
    private String viewName;
    private String text;
    private String title;
    private int autoSwitch;
    private int autoClick;
    private int guidepostType;
    private int packageVersion;
    private long timestamp;

    public GuidePost(long id, String packageName, String className, String viewName, String text, String title,
                     int autoSwitch, int autoClick, int guidepostType, int packageVersion, long timestamp) {
        this.id = id;
        this.packageName = packageName;
        this.className = className;
        this.viewName = viewName;
        this.text = text;
        this.title = title;
        this.autoSwitch = autoSwitch;
        this.autoClick = autoClick;
        this.guidepostType = guidepostType;
        this.packageVersion = packageVersion;
        this.timestamp = timestamp;
    }

    /** An unsaved guidepost (id -1). */
    public GuidePost(String packageName, String className, String viewName, String text, String title,
                     int switchMode, int clickMode, int guidepostType, int packageVersion, long timestamp) {
        this(-1L, packageName, className, viewName, text, title, switchMode, clickMode, guidepostType,
                packageVersion, timestamp);
    }

    /** A copy of {@code src} with a new id. */
    public GuidePost(GuidePost src, long newId) {
        // Every field but id is copied from src, timestamp included, so the copy keeps the
        // original save time.
        this(newId, src.packageName, src.className, src.viewName, src.text, src.title, src.autoSwitch,
                src.autoClick, src.guidepostType, src.packageVersion, src.timestamp);
    }

    public long getId() { return id; }

    public String getPackageName() { return packageName; }

    public String getClassName() { return className; }

    public String getViewName() { return viewName; }

    public String getText() { return text; }

    public String getTitle() { return title; }

    public int getAutoSwitch() { return autoSwitch; }

    public int getAutoClick() { return autoClick; }

    public int getGuidepostType() { return guidepostType; }

    public int getPackageVersion() { return packageVersion; }

    public long getTimestamp() { return timestamp; }

    // ---- 对话框所用的名称 ----
    public String getPageName() { return className; }

    /**
     * Rewrites className, so getClassName and getPageName both report the new page afterwards;
     * packageName and title keep their old values.
     */
    public void setPageName(String pageName) { this.className = pageName; }

    public CharSequence getPageTitle() { return title; }

    public String getViewId() { return viewName; }

    public void setViewId(String viewId) { this.viewName = viewId; }

    public String getHintText() { return text; }

    public void setHintText(String hintText) { this.text = hintText; }

    public int getMode() { return guidepostType; }

    public void setMode(int mode) { this.guidepostType = mode; }

    /**
     * firstOption is autoSwitch and secondOption is autoClick; GuidepostStore.addGuidepost passes
     * them in that order to the shorter constructor.
     */
    public int getFirstOption() { return autoSwitch; }

    public void setFirstOption(int option) { this.autoSwitch = option; }

    public int getSecondOption() { return autoClick; }

    public void setSecondOption(int option) { this.autoClick = option; }

    @Override
    public String toString() {
        // Locale.ROOT keeps the %d digits the same whatever the device locale; title,
        // packageVersion and timestamp are left out of the text.
        return String.format(Locale.ROOT, "GuidePost{id=%d, package=%s, class=%s, view=%s, text=%s, type=%d, switch=%d, click=%d}",
                id, packageName, className, viewName, text, guidepostType, autoSwitch, autoClick);
    }
}
