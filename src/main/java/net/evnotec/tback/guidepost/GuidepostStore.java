/*
 * Wraps one GuidepostClient opened on the application context. Lookups call the client on the
 * caller's thread, while writes and list loads are wrapped as GuidepostTask objects and run
 * through TaskExecutor. The first addListener registers one ContentObserver on the provider's
 * authority root, descendants included, so any insert, update or delete that GuidepostProvider
 * announces starts a fresh full load for every listener.
 */
package net.evnotec.tback.guidepost;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 指点的存取：查询直接经 {@link GuidepostClient} 进行，保存、删除、导入与加载列表交给后台任务。
 * 数据变化时（无论经哪个实例写入）把全部指点交给已注册的监听者。
 */
public class GuidepostStore {

    /** 指点变化监听 */
    public interface OnGuidePostsChangedListener {
        void onGuidePostsChanged(List<GuidePost> guideposts);
    }

    private final Context context;
    private final GuidepostClient client;
    private final List<OnGuidePostsChangedListener> listeners = new ArrayList<>();
    private ContentObserver observer;

    public GuidepostStore(Context context) {
        // Keeps the application context when there is one, so the store holds no activity; a
        // context without one is used as given.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.client = new GuidepostClient(this.context, GuidepostProvider.AUTHORITY);
    }

    /** 页面某模式下的全部指点（通话界面可有多个），从不为 null。 */
    public List<GuidePost> findGuideposts(String page, int mode) {
        // A null answer from the client becomes an empty list, so callers can loop without a
        // check.
        List<GuidePost> list = client.getGuideposts(page, mode);
        return list == null ? Collections.<GuidePost>emptyList() : list;
    }

    /** 页面某模式下的指点，没有时为 null。 */
    public GuidePost findGuidepost(String page, int mode) {
        return client.getGuidepost(page, mode);
    }

    /** 页面上的全部指点，从不为 null。 */
    public List<GuidePost> findAllGuideposts(String page) {
        List<GuidePost> list = client.getGuidepostsByClass(page);
        return list == null ? Collections.<GuidePost>emptyList() : list;
    }

    /** 页面上标记给该控件（视图 id 与节点文本）的指点，没有时为 null。 */
    public GuidePost findGuidepostForView(String viewId, CharSequence page, String nodeText) {
        if (page == null) {
            return null;
        }
        for (GuidePost post : findAllGuideposts(page.toString())) {
            // TextUtils.equals treats two nulls as equal, so a post saved with no view id matches
            // a null viewId; the first match in the client's order wins.
            if (TextUtils.equals(post.getViewId(), viewId) && TextUtils.equals(post.getHintText(), nodeText)) {
                return post;
            }
        }
        return null;
    }

    /** 把页面上的控件保存为新指点。 */
    public void addGuidepost(TextLabels page, String hintText, String viewId, int firstOption, int secondOption, int mode) {
        // For example viewId "a.b:id/ok" gives package "a.b"; with no package part the page's
        // tertiary text is used, and if that is null too the package stays null and versionOf
        // gives 0.
        String packageName = packageOf(viewId);
        if (packageName == null && page.getTertiaryText() != null) {
            packageName = page.getTertiaryText().toString();
        }
        CharSequence title = page.getSecondaryText();
        // The page's primary text becomes className and must not be null; the post keeps id -1, so
        // saveGuidepost inserts it.
        saveGuidepost(new GuidePost(packageName, page.getPrimaryText().toString(), viewId, hintText,
                title == null ? null : title.toString(), firstOption, secondOption, mode,
                versionOf(packageName), System.currentTimeMillis()));
    }

    /** 新指点（id 为 -1）插入，已保存的按 id 更新。 */
    public void saveGuidepost(final GuidePost guidepost) {
        if (guidepost.getId() == -1L) {
            // execute returns the inserted post, which the default onResult then stores as the
            // task's items.
            run(new GuidepostTask<GuidePost>(client) {
                @Override
                public GuidePost execute() {
                    return client.insertGuidepost(guidepost);
                }
            });
        } else {
            run(new UpdateGuidepostTask(client, guidepost, null));
        }
    }

    public void deleteGuidepost(GuidePost guidepost) {
        run(new DeleteGuidepostTask(client, guidepost, null));
    }

    /**
     * 导入一组指点：新的都加入；deleteExists 时已有的同一控件被导入的替换，否则保留。
     */
    public void addGuideposts(List<GuidePost> guideposts, boolean deleteExists,
                              final GuidepostTransfer.ExportListener listener) {
        run(new SyncGuidepostsTask(client, guideposts, deleteExists, new SyncGuidepostsTask.SyncListener() {
            @Override
            public void onSyncCompleted(int count) {
                // The synced count is dropped; a null file is what GuidepostManageActivity's
                // listener reads as a finished import.
                if (listener != null) {
                    listener.onSuccess(null);
                }
            }
        }));
    }

    /** 在后台读出全部指点，再在主线程交给 listener。 */
    public void loadGuideposts(GuidepostListTask.ListResultListener listener) {
        run(new GuidepostListTask(client, listener));
    }

    /** 注册监听；它先收到当前的全部指点，之后每次变化再收到一次。 */
    public void addListener(OnGuidePostsChangedListener listener) {
        listeners.add(listener);
        // Only the first listener registers the observer; it is bound to the main looper, so
        // onChange runs on the main thread.
        if (observer == null) {
            observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    notifyListeners();
                }
            };
            context.getContentResolver().registerContentObserver(
                    Uri.parse("content://" + GuidepostProvider.AUTHORITY), true, observer);
        }
        // Every new listener starts a full reload for all registered listeners, so earlier
        // listeners receive the list again as well.
        notifyListeners();
    }

    private void notifyListeners() {
        loadGuideposts(new GuidepostListTask.ListResultListener() {
            @Override
            public void onListChanged(List<GuidePost> newList) {
                List<GuidePost> list = newList == null ? Collections.<GuidePost>emptyList() : newList;
                // Looping over a copy lets a listener call addListener from its callback without
                // breaking this loop.
                for (OnGuidePostsChangedListener l : new ArrayList<>(listeners)) {
                    l.onGuidePostsChanged(list);
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void run(GuidepostTask task) {
        new TaskExecutor<Object>(task, null).execute();
    }

    /** 视图 id（包名:id/名称）中的包名。 */
    private static String packageOf(String viewId) {
        // A colon at index 0 leaves no package name, so only a colon at index 1 or later counts.
        int colon = viewId == null ? -1 : viewId.indexOf(':');
        return colon > 0 ? viewId.substring(0, colon) : null;
    }

    private int versionOf(String packageName) {
        if (packageName == null) {
            return 0;
        }
        try {
            // A package that is not installed gives version 0, the same as a null package name.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
