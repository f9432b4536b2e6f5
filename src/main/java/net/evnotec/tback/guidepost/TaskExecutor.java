package net.evnotec.tback.guidepost;

import android.os.AsyncTask;

/**
 * Executes {@link GuidepostTask}.
 *
 * @param <Result> The type of the result from the computation.
 */
public class TaskExecutor<Result> extends AsyncTask<Void, Void, Result> {

    /** Users of task listener can be notified when the task is started and finished */
    public interface TaskListener {

        /** Called when the task executing is started */
        void onTaskStarted(GuidepostTask task);

        /** Called when the task is finished, error or success */
        void onTaskFinished(GuidepostTask task);

    }

    private GuidepostTask<Result> task;

    private TaskListener listener;

    /**
     * Constructor for task executor
     *
     * @param task     The task which'll be executed
     * @param listener The task listener
     */
    public TaskExecutor(GuidepostTask<Result> task, TaskListener listener) {
        this.task = task;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onTaskStarted(task);
        }
        super.onPreExecute();
    }

    /**
     * Runs on the AsyncTask worker thread; the task must not touch views here.
     */
    protected Result executeTask(Void... unused) {
        return task.execute();
    }

    @Override
    protected void onPostExecute(Result result) {
        task.onResult(result);
        if (listener != null) {
            listener.onTaskFinished(task);
        }
        super.onPostExecute(result);
    }

    @Override
    protected Result doInBackground(Void... voids) {
        return executeTask(voids);
    }
}
