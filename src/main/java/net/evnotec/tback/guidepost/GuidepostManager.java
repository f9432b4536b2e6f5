/*
 * Only holds TaskCallback, the completion hook for update and delete tasks.
 */
package net.evnotec.tback.guidepost;

/**
 * 指点任务的回调类型。
 */
public class GuidepostManager {

    /** 更新或删除任务结束时调用（在主线程）。 */
    public interface TaskCallback {
        void onTaskCompleted();
    }
}
