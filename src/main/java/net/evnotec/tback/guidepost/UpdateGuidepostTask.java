/*
 * Saves changes to one stored guidepost through GuidepostClient. execute performs the update and
 * returns a Boolean, and onResult passes it to the superclass and then notifies the optional
 * callback.
 */
package net.evnotec.tback.guidepost;

/**
 * Used for updating guidepost information.
 */
public class UpdateGuidepostTask extends GuidepostTask {

    private GuidePost guidepost;
    private GuidepostManager.TaskCallback callback;

    @Override
    public Object execute() {
        return updateInBackground();
    }

    @Override
    public void onResult(Object result) {
        onUpdateResult((Boolean) result);
    }

    public UpdateGuidepostTask(GuidepostClient client, GuidePost guidepost, GuidepostManager.TaskCallback callback) {
        super(client);
        this.guidepost = guidepost;
        this.callback = callback;
    }

    public Boolean updateInBackground() {
        // Returns false without calling the client when there is no guidepost or its id is -1,
        // because only stored rows can be updated.
        return ((guidepost == null) || (guidepost.getId() == -1L))
                ? false
                : client.updateGuidepost(guidepost);
    }

    public void onUpdateResult(Boolean result) {
        super.onResult(result);
        if (callback != null) {
            callback.onTaskCompleted();
        }
    }

}
