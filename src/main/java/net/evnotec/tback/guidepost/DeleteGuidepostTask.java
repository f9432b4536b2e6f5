/*
 * Deletes one stored guidepost through GuidepostClient. execute runs the deletion and returns a
 * Boolean, and onResult passes that Boolean to the superclass and then notifies the optional
 * callback.
 */
package net.evnotec.tback.guidepost;

/**
 * Used for deleting guidepost information.
 */
public class DeleteGuidepostTask extends GuidepostTask {

    private GuidePost guidepost;

    private GuidepostManager.TaskCallback callback;

    @Override
    public Object execute() {
        return deleteInBackground();
    }

    @Override
    public void onResult(Object result) {
        onDeleteResult((Boolean) result);
    }

    public DeleteGuidepostTask(GuidepostClient client, GuidePost guidepost, GuidepostManager.TaskCallback callback) {
        super(client);
        this.guidepost = guidepost;
        this.callback = callback;
    }

    public Boolean deleteInBackground() {
        // Returns false without calling the client when there is no guidepost or its id is -1, the
        // id of a row that was never stored.
        return ((guidepost == null) || (guidepost.getId() == -1L))
                ? false
                : client.deleteGuidepost(guidepost.getId());
    }

    public void onDeleteResult(Boolean result) {
        super.onResult(result);

        // The callback is told only that the task finished, not whether the row was removed.
        if (callback != null) {
            callback.onTaskCompleted();
        }
    }
}
