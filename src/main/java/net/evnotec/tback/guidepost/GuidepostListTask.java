/*
 * Loads every guidepost through the client and hands the list first to the base task, then to an
 * optional listener.
 */
package net.evnotec.tback.guidepost;

import java.util.List;

/**
 * 加载指点列表的任务
 */
public class GuidepostListTask extends GuidepostTask {

    private ListResultListener listener;

    public GuidepostListTask(GuidepostClient client, ListResultListener listener) {
        super(client);
        this.listener = listener;
    }

    /**
     * getItems and setItems fit the base task's Object-typed contract to a guidepost list.
     */
    @Override
    public Object getItems() {
        return getItemList();
    }

    /**
     * 获取指点列表
     */
    public List<GuidePost> getItemList() {
        return client.getAllGuideposts();
    }

    @Override
    public void setItems(Object items) {
        // items must be a List, and its elements are taken as guideposts without any check.
        applyList((List<GuidePost>) items);
    }

    public void applyList(List<GuidePost> items) {
        super.setItems(items);
        // A null listener is allowed, and the base task is updated either way.
        if (listener != null) {
            listener.onListChanged(items);
        }
    }

    /**
     * 结果回调
     */
    public interface ListResultListener {
        void onListChanged(List<GuidePost> newList);
    }
}
