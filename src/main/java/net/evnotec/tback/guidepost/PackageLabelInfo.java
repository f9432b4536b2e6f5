/*
 * Immutable pair of a package name and a guidepost count, the same two values a packageSummary row
 * from GuidepostProvider holds.
 */
package net.evnotec.tback.guidepost;

/**
 * 一个应用包下保存的指点数量。
 */
public class PackageLabelInfo {
    private final String packageName;
    private final int count;

    public PackageLabelInfo(String packageName, int count) {
        this.packageName = packageName;
        this.count = count;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getCount() {
        return count;
    }
}
