/*
 * Checks that WalletActivity shows the logged-in user's balance from the stub server and that its
 * order button leads to VipOrderRecordActivity listing that user's orders. Robolectric only
 * records the started intent, so the second activity is built by hand from that intent. Both
 * screens load asynchronously, and the test waits on their views rather than asserting at once.
 */
package net.evnotec.tback.activity.UserSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.tback.R;

import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void balanceAndOrderListShown() {
        StubServer.User u = ServerRule.loggedIn(61, "13100131000");
        // The balance is stored in hundredths. 1250 must therefore appear as "12.50元", since 1250
        // / 100 = 12.50.
        u.accountBalance = 1250;
        // The order's userId matches the logged-in user, which ties the row to this account in the
        // server's shared orders list.
        JSONObject order = new JSONObject();
        order.put("tradeId", "202601010000001000");
        order.put("userId", u.userId);
        order.put("amount", 10);
        order.put("type", 0);
        StubServer.orders.add(order);

        WalletActivity wallet = Robolectric.setupActivity(WalletActivity.class);
        TextView balance = wallet.findViewById(R.id.fs);
        ServerRule.await(() -> balance.getText().toString().contains("12.50元"));

        wallet.findViewById(R.id.ft).performClick();
        // Robolectric only records the intent instead of launching it. The next activity is then
        // started from that recorded intent.
        Intent next = shadowOf(wallet).getNextStartedActivity();
        assertEquals(VipOrderRecordActivity.class.getName(), next.getComponent().getClassName());
        VipOrderRecordActivity orders = Robolectric.buildActivity(VipOrderRecordActivity.class, next).setup().get();
        ListView list = orders.findViewById(R.id.eg);
        // The adapter stays null until the order request answers, so its presence is the sign that
        // loading has finished.
        ServerRule.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        // Passing a null convertView makes the adapter inflate a new row. That row's ih text must
        // carry the trade id.
        TextView tradeId = list.getAdapter().getView(0, null, list).findViewById(R.id.ih);
        assertTrue(tradeId.getText().toString().contains("202601010000001000"));
    }
}
