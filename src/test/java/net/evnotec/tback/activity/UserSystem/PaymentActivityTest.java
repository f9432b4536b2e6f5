/*
 * Checks the payment screen against the stub server: the membership products load into its list,
 * and placing an order records it on the server without making the user a member. The user is
 * logged in with a bound identifier before the screen opens.
 */
package net.evnotec.tback.activity.UserSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.ListView;

import com.android.tback.R;

import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;
import net.evnotec.tback.bean.VipCombo;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.view.VipComboView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void productsListedAndTheOrderStaysUnpaid() {
        StubServer.User u = ServerRule.loggedIn(51, "13200132000");
        UserManager.getUserInfo().setEnimei("861234567890123");
        PaymentActivity a = Robolectric.setupActivity(PaymentActivity.class);
        assertFalse(new VipComboView(a).isSelected());
        ListView list = a.findViewById(R.id.ma);
        // Products arrive from the server, so the adapter is awaited. The stub offers three
        // products, the first being a one-month membership ("一个月会员").
        ServerRule.await(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("一个月会员", ((VipCombo) list.getAdapter().getItem(0)).getSubject());

        // After lx, mb and the dialog's gt are tapped, the screen closes with one order for this
        // user on the stub. That order stays unpaid, so isVip remains false.
        a.findViewById(R.id.lx).performClick();
        a.findViewById(R.id.mb).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.gt).performClick();
        ServerRule.await(a::isFinishing);
        assertEquals(1, StubServer.orders.size());
        assertEquals(u.userId, StubServer.orders.get(0).getIntValue("userId"));
        assertFalse(UserManager.isVip());
    }
}
