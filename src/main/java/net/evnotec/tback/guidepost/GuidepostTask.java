/*
 * A task with no overrides round-trips one object: execute returns the stored items with an
 * unchecked cast, and onResult stores whatever result comes back as items.
 */
package net.evnotec.tback.guidepost;

/**
 * 在后台对指点数据库执行的任务，由 {@link TaskExecutor} 运行。
 *
 * @param <Result> 任务结果的类型
 */
public abstract class GuidepostTask<Result> {

    protected GuidepostClient client;

    private Object items;

    public GuidepostTask(GuidepostClient client) {
        this.client = client;
    }

    /** 在后台线程运行；默认读取任务的数据项。 */
    @SuppressWarnings("unchecked")
    public Result execute() {
        return (Result) getItems();
    }

    /** 在主线程接收 {@link #execute()} 的结果；默认把它存为数据项。 */
    public void onResult(Result result) {
        setItems(result);
    }

    public Object getItems() {
        return items;
    }

    public void setItems(Object items) {
        this.items = items;
    }
}
