/*
 * Base class for single-choice setting screens: it shows a title and a list built from getOptions,
 * with a radio icon marking the chosen row. On a tap it updates the icons, speaks a confirmation
 * through TalkBackBridge, passes the choice to onOptionSelected and closes the screen. Subclasses
 * load their stored choice into selectedIndex after super.onCreate and then call
 * applySelectedIndex, because the list and the adapter exist only once initViews has run.
 */
package net.evnotec.tback.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tback.R;

import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.adapter.SingleChoiceAdapter;

/**
 * 普通选择列表的基类
 *
 */
public abstract class SettingTypeActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "SettingTypeActivity";

    /**
     * 已经选中的选项的位置
     */
    protected int selectedIndex;

    private ListView listView;

    private SingleChoiceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.am);
        initViews();
        initTitle();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        listView = findViewById(R.id.f_);
        adapter = new SingleChoiceAdapter(this.getApplicationContext(), getOptions());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * Marked final so that subclasses react to a tap only through onOptionSelected.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // 修改之前选择的选项的图标
            ImageView previousSelectedIcon = parent.getChildAt(selectedIndex).findViewById(R.id.ip);
            previousSelectedIcon.setImageResource(
                    android.R.drawable.radiobutton_off_background);
            previousSelectedIcon.setContentDescription("\u672A\u9009\u4E2D");
            // 修改当前选择的选项的图标
            ImageView currentSelectedIcon = view.findViewById(R.id.ip);
            currentSelectedIcon.setImageResource(
                    android.R.drawable.radiobutton_on_background
            );
            currentSelectedIcon.setContentDescription("\u5DF2\u9009\u4E2D");
            TalkBackBridge.speak("\u5DF2\u9009\u4E2D");

            selectedIndex = position;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        onOptionSelected(parent, view, position, id);
        finish();
    }

    /**
     * 某个选项被选择时触发的方法
     *
     * @param parent {@link AdapterView}
     * @param view 被选择的View
     * @param position 选择的位置
     * @param id 选项的id
     */
    protected abstract void onOptionSelected(AdapterView<?> parent, View view, int position, long id);

    /**
     * 获得选项
     *
     * @return 选项数组
     */
    public abstract String[] getOptions();

    /**
     * 为选项的编号进行默认选中
     */
    public void applySelectedIndex() {
        // Scrolls to the chosen row and tells the adapter which position to draw as selected.
        listView.setSelection(selectedIndex);
        adapter.setSelectedPosition(selectedIndex);
    }

    /**
     * 初始化页面的标题
     */
    private void initTitle() {
        String title = getTitle().toString();
        TextView textView = findViewById(R.id.f9);
        // An empty activity title collapses the title view to zero height instead of showing blank
        // text.
        if (title.isEmpty()) {
            textView.setHeight(0);
        }else {
            textView.setText(title);
        }

    }

}
