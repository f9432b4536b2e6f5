/*
 * Sorts a replacement list of guideposts against an original list into three lists: entries to
 * add, entries that replace an original, and the originals they replace. Matching goes through
 * GuidepostKey, which compares package name, class name, view name, text and package version, so
 * id, type, title, timestamp and the auto flags play no part. All work happens in the constructor,
 * and the getters then return the lists themselves. An original with no counterpart in the
 * replacement list appears in none of the lists.
 */
package net.evnotec.tback.guidepost;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes the differences between two sets of {@link GuidePost}s.
 */
public class GuidepostDiff {
    /**
     * toReplace and toRemove are filled together, so index i in one pairs with index i in the
     * other.
     */
    private List<GuidePost> toReplace = new ArrayList<GuidePost>();
    private List<GuidePost> toAdd = new ArrayList<GuidePost>();
    private List<GuidePost> toRemove = new ArrayList<GuidePost>();

    /** Computes differences between {@code original} and {@code replacement} */
    public GuidepostDiff(List<GuidePost> original, List<GuidePost> replacement) {
        computeDiff(original, replacement);
    }

    private void computeDiff(List<GuidePost> original, List<GuidePost> replacement) {
        // With no originals, every entry of replacement goes to toAdd and nothing is replaced or
        // removed.
        if ((original == null) || original.size() == 0) {
            if (replacement != null) {
                toAdd.addAll(replacement);
            }

            return;
        }

        // An empty or null replacement leaves all three lists empty, so no original is marked for
        // removal.
        if ((replacement == null) || replacement.size() == 0) {
            return;
        }

        final Map<GuidepostKey, GuidePost> originalGuideposts = indexByKey(original);

        for (GuidePost replacementGuidepost : replacement) {
            if (replacementGuidepost == null) {
                continue;
            }

            // Example: an original and a replacement that share package, class, view, text and
            // version but differ in title produce one toRemove and one toReplace entry. Two
            // replacements with the same key each add that same original to toRemove.
            final GuidePost originalGuidePost = originalGuideposts.get(new GuidepostKey(replacementGuidepost));

            if (originalGuidePost != null) {
                toRemove.add(originalGuidePost);
                toReplace.add(replacementGuidepost);
            } else {
                toAdd.add(replacementGuidepost);
            }

        }
    }

    private Map<GuidepostKey, GuidePost> indexByKey(List<GuidePost> guideposts) {
        final Map<GuidepostKey, GuidePost> index = new HashMap<GuidepostKey, GuidePost>();

        if (guideposts == null) {
            return index;
        }

        for (GuidePost guidePost : guideposts) {
            if (guidePost == null) {
                continue;
            }

            final GuidepostKey key = new GuidepostKey(guidePost);

            // A later original with an equal key overwrites the earlier one, so only the last of
            // such duplicates can be matched.
            index.put(key, guidePost);

        }

        return index;
    }

    /** Returns list of guideposts that should be added */
    public List<GuidePost> getToAdd() {
        // The internal list is returned, so a caller's changes to it show up in later calls.
        return toAdd;
    }

    /** Returns list of guideposts that should be replaced */
    public List<GuidePost> getToReplace() {
        return toReplace;
    }

    /** Returns list of guideposts that should be removed */
    public List<GuidePost> getToRemove() {
        return toRemove;
    }

    /** Helper class that contains components that must match for a {@link GuidePost} to be equal */
    static class GuidepostKey {

        /**
         * Holds the guidepost by reference. If its fields change while the key sits in a map, the
         * key's hash changes and lookups can miss.
         */
        private GuidePost guidepost;

        public GuidepostKey(GuidePost guidepost) {
            this.guidepost = guidepost;
        }

        @Override
        public int hashCode() {
            // The hash starts at 17 plus the package hash, and each later step computes result*32
            // plus the next field, with a null field counting as 0. All fields null and version 0
            // give 17, 544, 17408, 557056, 17825792. A null guidepost throws at the first getter,
            // so 17 is returned.
            int result = 17;

            try {
                result = 17 + ((guidepost.getPackageName() != null)
                        ? guidepost.getPackageName().hashCode()
                        : 0);
                result += result * 31 + ((guidepost.getClassName() != null)
                        ? guidepost.getClassName().hashCode()
                        : 0);
                result += result * 31 + ((guidepost.getViewName() != null)
                        ? guidepost.getViewName().hashCode()
                        : 0);
                result += result * 31 + ((guidepost.getText() != null)
                        ? guidepost.getText().hashCode()
                        : 0);
                result += result * 31 + guidepost.getPackageVersion();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        public boolean equals(Object obj) {
            // Uses the same five fields as hashCode, so equal keys hash equally; TextUtils.equals
            // treats two nulls as equal.
            if ((obj == null) || !(obj instanceof GuidepostKey)) {
                return false;
            }

            GuidepostKey other = (GuidepostKey) obj;

            return (TextUtils.equals(guidepost.getPackageName(), other.guidepost.getPackageName()))
                    && (TextUtils.equals(guidepost.getClassName(), other.guidepost.getClassName()))
                    && (TextUtils.equals(guidepost.getViewName(), other.guidepost.getViewName()))
                    && (TextUtils.equals(guidepost.getText(), other.guidepost.getText()))
                    && (guidepost.getPackageVersion() == other.guidepost.getPackageVersion());
        }
    }

}
