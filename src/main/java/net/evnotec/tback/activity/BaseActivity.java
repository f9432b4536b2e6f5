/*
 * Shared base for settings screens built on a list. onCreate drops the window title, inflates the
 * layout, loads shared preferences, then fills the title view and the list in that order.
 * Subclasses supply the rows through createItems and handle taps through onItemClicked. The click
 * listener flips a row's checkbox before the subclass runs, so the handler reads the new state
 * from the view holder. The items list, list view and adapter are shared fields that setupList
 * fills in turn.
 */
package net.evnotec.tback.activity;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter;
import net.evnotec.tback.adapter.SettingItemAdapter.SettingItemViewHolder;
import net.evnotec.tback.bean.SettingItem;

public abstract class BaseActivity extends ListActivity {
    protected SharedPreferences prefs;
    protected SettingItemAdapter adapter;
    protected List<SettingItem> items = new ArrayList<>();
    protected ListView listView;
    protected int selectedPosition;
    private String title = null;

    public abstract List<SettingItem> createItems();

    public abstract void onItemClicked(SettingItemViewHolder viewHolder, int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bo);
        // prefs is set before setupList runs, so a subclass's createItems can already use it.
        this.prefs = SharedPrefUtils.getSharedPreferences(this);
        setupTitle();
        setupList();
    }

    public void setupList() {
        // The adapter is built from this same list, so createItems runs before the adapter exists.
        this.items = createItems();
        this.listView = findViewById(android.R.id.list);
        this.listView.setBackgroundColor(Color.parseColor("#000000"));
        this.listView.setDivider(getResources().getDrawable(R.drawable.a9));
        // Only a footer is added and no header, so the position passed to clicks equals the index
        // in items.
        this.listView.addFooterView(new ViewStub(this));
        this.adapter = new SettingItemAdapter(this, this.items);
        setListAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on every row view carrying a SettingItemViewHolder as its tag.
                SettingItemViewHolder holder = (SettingItemViewHolder) view.getTag();
                // Toggle the row's checkbox before notifying the subclass
                if (holder.checkBox != null) {
                    if (holder.checkBox.isChecked()) {
                        holder.checkBox.setChecked(false);
                    } else {
                        holder.checkBox.setChecked(true);
                    }
                }
                // A failure in the subclass handler is printed and swallowed; the checkbox stays
                // toggled and the screen keeps running.
                try {
                    BaseActivity.this.onItemClicked(holder, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setCurrent(String current, String intent, int position) {
        this.title = current;
        this.selectedPosition = position;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Redraws the rows from the adapter's data; call it after changing SettingItem objects so the
     * list shows them.
     */
    public void refresh() {
        this.adapter.notifyDataSetChanged();
    }

    public void setItems(List<SettingItem> items) {
        this.items = items;
    }

    public List<SettingItem> getItems() {
        return this.items;
    }

    private void setupTitle() {
        // The activity's own title is shown. When it is empty, the view is given zero height
        // instead of being removed.
        String title = getTitle().toString();
        TextView titleView = findViewById(R.id.it);
        if (TextUtils.isEmpty(title)) {
            titleView.setHeight(0);
        } else {
            titleView.setText(title);
        }
    }
}
