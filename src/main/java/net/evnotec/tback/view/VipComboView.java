/*
 * Shows one membership plan as a type label, a price label and a checkbox inflated into this
 * frame. View selection is mapped onto that checkbox, so selected state is read from and written
 * to the box, not the view's own state.
 */
package net.evnotec.tback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.tback.R;

public class VipComboView extends FrameLayout {

    private TextView typeView;
    private TextView priceView;
    private CheckBox checkBox;

    public VipComboView(Context context) {
        this(context, null);
    }

    public VipComboView(Context context, AttributeSet attrs) {
        // Passes -1 as the default style attribute.
        this(context, attrs, -1);
    }

    public VipComboView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the layout straight into this frame; bindViews must run after this, since the
        // child views exist only once inflation is done.
        LayoutInflater.from(context).inflate(R.layout.bk, this, true);

        bindViews();
    }

    private void bindViews() {
        typeView = findViewById(R.id.il);
        priceView = findViewById(R.id.im);
        checkBox = findViewById(R.id.combo_check);
    }

    /**
     * 设置会员套餐类型
     *
     * @param type 类型
     */
    public void setVipComboType(CharSequence type) {
        typeView.setText(type);
    }

    /**
     * TextView.setText(int) treats the number as a string resource id, not as text.
     */
    public void setVipComboType(int type) {
        typeView.setText(type);
    }

    /**
     * 设置会员套餐价格
     *
     * @param price 金额
     */
    public void setVipComboPrice(CharSequence price) {
        priceView.setText(price);
    }

    /**
     * The int is resolved as a string resource id, so a raw price such as 30 would be looked up as
     * resource 30, not shown as "30".
     */
    public void setVipComboPrice(int price) {
        priceView.setText(price);
    }

    @Override
    public boolean isSelected() {
        // Reports the checkbox state, so a user tapping the box changes what isSelected returns.
        return checkBox.isChecked();
    }

    @Override
    public void setSelected(boolean selected) {
        checkBox.setChecked(selected);
    }

}
