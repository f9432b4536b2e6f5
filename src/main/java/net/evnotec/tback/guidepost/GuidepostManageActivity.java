/*
 * Runs the guidepost management screen. onCreate opens one GuidepostClient that lives until
 * onDestroy closes it, and every list load or delete runs as a background task through
 * TaskExecutor. The guideposts list and the adapter's description strings are refilled together,
 * so a tapped row's position finds its GuidePost at the same index. Export and import both report
 * through transferListener, and a finished import or delete reloads the list from the database.
 */
package net.evnotec.tback.guidepost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.tback.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 指点管理：列出已保存的指点，点按一条可删除；把全部指点导出为文件，或从文件导入（合并或替换）。
 */
public class GuidepostManageActivity extends Activity {

    /**
     * Request code for the file picker; onActivityResult acts only on results that carry it.
     */
    static final int REQUEST_IMPORT = 1;

    private GuidepostClient client;
    private GuidepostTransfer transfer;
    private ArrayAdapter<String> adapter;
    /**
     * Runs parallel to the adapter's rows: entry n is the post shown as row n, and confirmDelete
     * receives it on a tap.
     */
    private final List<GuidePost> guideposts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client = new GuidepostClient(this, GuidepostProvider.AUTHORITY);
        transfer = new GuidepostTransfer(this);

        setContentView(R.layout.guidepost_manage);
        findViewById(R.id.guidepost_export).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transfer.exportGuideposts(transferListener);
            }
        });
        findViewById(R.id.guidepost_import).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any MIME type lets the user pick any file; CATEGORY_OPENABLE limits the choice
                // to content that can be opened as a stream.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(intent, REQUEST_IMPORT);
            }
        });
        ListView list = findViewById(R.id.guidepost_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(guideposts.get(position));
            }
        });
        setTitle(R.string.guidepost_manage);
        loadList();
    }

    @Override
    protected void onDestroy() {
        client.close();
        super.onDestroy();
    }

    /** 重新读出全部指点并显示。 */
    private void loadList() {
        new TaskExecutor<Object>(new GuidepostListTask(client, new GuidepostListTask.ListResultListener() {
            @Override
            public void onListChanged(List<GuidePost> newList) {
                // Both lists are cleared and refilled in one pass so their indexes stay aligned; a
                // null list leaves the screen empty.
                guideposts.clear();
                adapter.clear();
                if (newList != null) {
                    for (GuidePost post : newList) {
                        guideposts.add(post);
                        adapter.add(describe(post));
                    }
                }
            }
        }), null).execute();
    }

    private String describe(GuidePost post) {
        // Falls back to the class name when the title is empty and to the view id when the node
        // text is empty; for example title "", class "a.B", text null and view "a:id/x" give page
        // "a.B" and control "a:id/x".
        String page = TextUtils.isEmpty(post.getTitle()) ? post.getClassName() : post.getTitle();
        String control = TextUtils.isEmpty(post.getText()) ? post.getViewName() : post.getText();
        return getString(R.string.guidepost_item, page, control, post.getGuidepostType());
    }

    private void confirmDelete(final GuidePost post) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.guidepost_delete, describe(post)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs in the background, and its callback reloads the list so
                        // the removed row disappears.
                        new TaskExecutor<Object>(new DeleteGuidepostTask(client, post, new GuidepostManager.TaskCallback() {
                            @Override
                            public void onTaskCompleted() {
                                loadList();
                            }
                        }), null).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns on any other request, a cancelled picker, or a result that carries no URI.
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        final Uri uri = data.getData();
        // 合并：只加入新的指点；替换：同一控件已有的指点由导入的替换。
        new AlertDialog.Builder(this)
                .setTitle(R.string.guidepost_import)
                .setPositiveButton(R.string.guidepost_import_replace, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button passes true to replace; the merge button below
                        // passes false.
                        transfer.importGuideposts(uri, true, transferListener);
                    }
                })
                .setNegativeButton(R.string.guidepost_import_merge, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        transfer.importGuideposts(uri, false, transferListener);
                    }
                })
                .show();
    }

    private final GuidepostTransfer.ExportListener transferListener = new GuidepostTransfer.ExportListener() {
        @Override
        public void onSuccess(File file) {
            // A non-null file means an export finished and its path is shown; null means an import
            // finished, so the list is reloaded to show the imported posts.
            if (file != null) {
                Toast.makeText(GuidepostManageActivity.this, getString(R.string.guidepost_exported,
                        file.getAbsolutePath()), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(GuidepostManageActivity.this, R.string.guidepost_imported, Toast.LENGTH_SHORT).show();
                loadList();
            }
        }

        // Progress is ignored; only the end of a transfer is shown.
        @Override
        public void onProgress(int percentage) {
        }

        @Override
        public void onFailure() {
            // runOnUiThread lets the toast appear even when the failure is reported from a
            // background thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(GuidepostManageActivity.this, R.string.guidepost_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    };
}
