/*
 * Receives WeChat SDK callbacks through IWXAPI.handleIntent, both on first launch and on later
 * intents, turns a payment response into an in-app broadcast, and closes after any response.
 */
package com.android.tback.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat calls this screen back with the result of a payment; it hands the result code on to
 * PaymentActivity as the broadcast net.evnotec.tback.action_pay (int extra "errCode",
 * 0 = paid) within the app, then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String ACTION_PAY = "net.evnotec.tback.action_pay";

    private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID);
        // An intent the SDK does not handle closes the screen at once; otherwise onResp finishes
        // it.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent before that intent is handed to
        // the SDK.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Intent intent = new Intent(ACTION_PAY);
            // setPackage limits delivery to receivers in this app's own package.
            intent.setPackage(getPackageName());
            intent.putExtra("errCode", resp.errCode);
            sendBroadcast(intent);
        }
        // Finishes after every response, whether or not it was a payment.
        finish();
    }
}
