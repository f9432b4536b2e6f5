/*
 * Brings the stored guideposts in line with a supplied list and reports how many were written.
 * syncGuideposts reads all stored guideposts and diffs them against the list with GuidepostDiff.
 * It then inserts entries that have no stored match. Only when pruneMissing is set does it also
 * delete each matched stored row and insert its replacement. onResult passes the count to the
 * superclass and then to the optional SyncListener.
 */
package net.evnotec.tback.guidepost;

import java.util.ArrayList;
import java.util.List;

/**
 * Used for synchronizing guideposts.
 */
public class SyncGuidepostsTask extends GuidepostTask {

    private List<GuidePost> guideposts;
    private boolean pruneMissing;
    private SyncListener listener;

    @Override
    public Object execute() {
        return syncGuideposts();
    }

    @Override
    public void onResult(Object result) {
        super.onResult(result);
        if (listener != null) {
            listener.onSyncCompleted((Integer) result);
        }
    }

    public SyncGuidepostsTask(GuidepostClient client, List<GuidePost> guideposts, boolean pruneMissing, SyncListener listener) {
        super(client);

        this.guideposts = guideposts;
        this.pruneMissing = pruneMissing;
        this.listener = listener;
    }

    public Integer syncGuideposts() {
        // If the client didn't connect, there's nothing to sync.
        if (!client.isConnected()) {
            // Returns 0 without touching the provider.
            return 0;
        }

        // Get the list of existing guideposts.
        List<GuidePost> existingGuideposts = client.getAllGuideposts();

        if (existingGuideposts == null) {
            // A null list, from no client or a remote error, counts as an empty table, so every
            // supplied guidepost is treated as new.
            existingGuideposts = new ArrayList<GuidePost>();
        }

        // Compute changes.
        final GuidepostDiff diff = new GuidepostDiff(existingGuideposts, guideposts);

        int modifiedGuideposts = 0;

        // Add new guideposts.
        final List<GuidePost> newGuideposts = diff.getToAdd();
        final int newGuidepostsCount = newGuideposts.size();
        for (int i = 0; i < newGuidepostsCount; i++) {
            final GuidePost guidepost = newGuideposts.get(i);
            client.insertGuidepost(guidepost);
            // Counts attempts, not successes: insertGuidepost returns null on failure and for any
            // guidepost whose id is not -1, yet the count still rises.
            modifiedGuideposts++;
        }

        if (pruneMissing) {
            // Remove the guideposts that are being replaced.
            final List<GuidePost> oldGuideposts = diff.getToRemove();
            final int oldGuidepostCount = oldGuideposts.size();
            for (int i = 0; i < oldGuidepostCount; i++) {
                final GuidePost guidepost = oldGuideposts.get(i);
                // Stored rows are deleted before their replacements are inserted, and the delete
                // results are not checked.
                client.deleteGuidepost(guidepost.getId());
            }

            // Insert their replacements.
            final List<GuidePost> changedGuideposts = diff.getToReplace();
            final int changedGuidepostCount = changedGuideposts.size();
            for (int i = 0; i < changedGuidepostCount; i++) {
                final GuidePost guidepost = changedGuideposts.get(i);
                client.insertGuidepost(guidepost);
                modifiedGuideposts++;
            }
        }

        // Example: 3 new and 2 matched entries give 5 with pruneMissing set, or 3 without it,
        // because matched entries are then left untouched.
        return modifiedGuideposts;
    }

    public interface SyncListener {
        public void onSyncCompleted(int count);
    }

}
