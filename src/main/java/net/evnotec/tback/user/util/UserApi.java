/*
 * Sends account, order, forum and settings requests to one REST base address and parses their
 * replies. Almost every call builds a parameter map, signs it with SignUtils.sign, stores the
 * signature under tsign, and hands it to the shared EvnotecHttpClient through getForm or postForm,
 * passing the caller's HttpCallback straight through. The client is fetched lazily by
 * ensureClient; while it is unavailable, every request method silently does nothing and never
 * calls back. parseResponseResult and parseUserInfo turn reply JSON into beans and return null
 * instead of throwing.
 */
package net.evnotec.tback.user.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.SignUtils;
import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.http.security.SecurityUtils;
import net.evnotec.tback.user.UserCallback;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;

/**
 * 存放一些和网络有关的工具类
 */
public class UserApi {

	private static final String TAG = "UserNetWorkUtils";

	/**
	 * Every endpoint constant is a path appended to this address.
	 */
	public static final String BASE_URL = "https://www.service.example/app/rest/v1.0";

	// 注册/登录地址
	private static final String LOGIN_URL = BASE_URL
			+ "/user/api/login/login.do";
	private static final String REGISTER_URL = BASE_URL
			+ "/user/api/register/register.do";
	private static final String CHANGE_PASSWORD_URL = BASE_URL
			+ "/user/api/user/changePassword.do";

	private static final String REGISTER_PHONE_URL = BASE_URL
			+ "/user/api/register/phone.do";

	// 支付地址
	private static final String ALIPAY_ORDER_URL = BASE_URL
			+ "/order/api/alipay/generate.do";
	private static final String WECHAT_ORDER_URL = BASE_URL
			+ "/order/api/wechat/generate.do";

	// 修改手机号码地址
	private static final String CHANGE_PHONE_URL = BASE_URL
			+ "/user/api/user/changePhone.do";

	// 更新个人信息地址
	private static final String UPDATE_USER_URL = BASE_URL
			+ "/user/api/user/update.do";

	// 修改昵称、qq
	private static final String CHANGE_NICKNAME_URL = BASE_URL
			+ "/user/api/user/changeNickName.do";
	private static final String CHANGE_QQ_URL = BASE_URL
			+ "/user/api/user/changeQQ.do";

	// 修改imei地址
	private static final String CHANGE_IMEI_URL = BASE_URL
			+ "/user/api/user/changeImei.do";

	// 注册imei地址
	private static final String REGISTER_IMEI_URL = BASE_URL
			+ "/user/api/register/imei.do";

	// 查询交易相关
	private static final String PRODUCT_LIST_URL = BASE_URL
			+ "/order/api/product/list.do";
	private static final String TRADE_LIST_URL = BASE_URL
			+ "/order/api/trade/list.do";

	// 时间戳查询
	private static final String TIMESTAMP_URL = BASE_URL
			+ "/service/api/system/timestamp.do";

	// 激活码
	private static final String ACTIVITY_CODE_URL = BASE_URL
			+ "/order/api/activity/code.do";
	    //剩余使用时间
	private static final String REMAINING_URL = BASE_URL + "/user/api/user/remaining.do";
		    //bbs 标头
	private static final String BBS_TITLE_URL = BASE_URL + "/service/api/bbs/title.do";
		    //bbs content
	private static final String BBS_POST_URL = BASE_URL + "/service/api/bbs/post.do";
		    //post用户收藏内容
	private static final String SETTING_POST_URL = BASE_URL + "/service/api/setting/post";
	//Get用户收藏内容

	private static final String SETTING_GET_URL = BASE_URL + "/service/api/setting/get";
    //签名字段
	private static final String SIGN_KEY = "tsign";

	/**
	 * Cached after the first non-null getInstance() and never replaced afterwards.
	 */
	private static EvnotecHttpClient apiClient;

	/**
	 * Retries getInstance() on every call until it returns a client; a false result makes the
	 * caller skip its request.
	 */
	private static boolean ensureClient() {
		if (apiClient == null) {
			apiClient = EvnotecHttpClient.getInstance();
		}
		return apiClient != null;
	}

	/**
	 * isLogin picks the login or the register endpoint. Both send the phone and the encrypted
	 * password, but only login adds the device model, so the two signatures cover different
	 * fields. A reply with isCode() true goes to onUserInfo; otherwise the server's message or a
	 * fixed network message goes to onMessage.
	 */
	public static void loginOrRegister(final UserInfo userInfo,
			boolean isLogin, final UserCallback callback) {
		String url = isLogin ? LOGIN_URL : REGISTER_URL;
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("phone", userInfo.getPhone());
            map.put("password", SecurityUtils.encrypt(userInfo.getEnpassword()));
            if (isLogin) {
				map.put("model", Build.MODEL);
			}
            // Signed only after every other parameter is in the map, and tsign is added
            // afterwards, so the signature never covers itself.
            map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(url, map, new HttpCallback() {

				@Override
				public void onSuccess(ResponseResult responseResult) {
					if (responseResult != null) {
						if (responseResult.isCode()) {
							// A null result falls back to the caller's own UserInfo, while a
							// result that cannot be parsed gives null.
							UserInfo result = responseResult.getResult() == null ? userInfo
									: parseUserInfo(responseResult.getResult());
							callback.onUserInfo(result);
						} else {
							callback.onMessage(responseResult.getStr());
						}
					} else {
						callback.onMessage("访问错误，请检查当前网络是否可用");
					}
				}

				@Override
				public void onError(ErrorInfo errorInfo) {
					callback.onMessage("访问错误，请检查当前网络是否可用");
				}
			});
		}
	}

	public static void changePassword(String phone, String newPsd,
			final HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			// The new password is encrypted before signing, so the signature covers the encrypted
			// form.
			map.put("password", SecurityUtils.encrypt(newPsd));
			map.put("phone", phone);
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(CHANGE_PASSWORD_URL, map, callback);
		}
	}

	public static void requestPhoneCode(String phone, final HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("phone", phone);
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(REGISTER_PHONE_URL, map, callback);
		}
	}

	/**
	 * imei is left out when empty, so it is neither sent nor signed. amount is sent as given, and
	 * isAlipay picks between the two order endpoints.
	 */
	public static void generateOrderWithAmount(UserInfo userInfo, String amount, String imei, int product_id, boolean isAlipay, HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("userId", String.valueOf(userInfo.getUserId()));
			map.put("productId", String.valueOf(product_id));
			map.put("amount", amount);
			if (!TextUtils.isEmpty(imei)){
				map.put("imei", imei);
			}
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(
                    isAlipay ? ALIPAY_ORDER_URL : WECHAT_ORDER_URL, map, callback);
		}
	}

	/**
	 * Unlike generateOrderWithAmount, imei is always put into the map and no amount is sent.
	 */
	public static void generateOrder(UserInfo userInfo, String imei, int product_id, boolean isAlipay,
			final HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("userId", String.valueOf(userInfo.getUserId()));
			map.put("imei", imei);
			map.put("productId", String.valueOf(product_id));
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(
                    isAlipay ? ALIPAY_ORDER_URL : WECHAT_ORDER_URL, map, callback);
		}
	}

	/**
	 * The user is identified by its userId alone.
	 */
	public static void queryRemaining(UserInfo userInfo,
			final HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("userId", String.valueOf(userInfo.getUserId()));
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(REMAINING_URL, map, callback);
		}
	}

	/**
	 * Sends the phone already set on userInfo together with its userId, so the bean must hold the
	 * new number before this call.
	 */
	public static void changePhone(UserInfo userInfo,
			final HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("phone", userInfo.getPhone());
			map.put("userId", String.valueOf(userInfo.getUserId()));
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(CHANGE_PHONE_URL, map, callback);

		}
	}

	/**
	 * 解析返回数据为ResponseResult，解析失败时返回null。
	 */
	public static ResponseResult parseResponseResult(String result) {
		// Any parse exception is printed and swallowed, so callers must treat null as a failed
		// parse.
		ResponseResult info = null;
		try {
			info = JSON.parseObject(result, ResponseResult.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 解析返回数据，结果为UserInfo的返回相关结果的对象形式
	 */
	public static UserInfo parseUserInfo(String result) {
		UserInfo info = null;
		try {
			info = JSON.parseObject(result, UserInfo.class);
			// If decryption throws, the already parsed object is returned with its enpassword
			// unchanged; if parsing yields nothing, the exception is caught and null is returned.
			info.setEnpassword(SecurityUtils.decrypt(info.getEnpassword()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Sends imei, userId and the code as typed, all covered by the signature.
	 */
	public static void activateCode(UserInfo userInfo, String imei,
			String code, HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("imei", imei);
			map.put("userId", String.valueOf(userInfo.getUserId()));
			map.put("code", code);
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(ACTIVITY_CODE_URL, map, callback);
		}
	}

	/**
	 * Appends key=value& for each entry directly after baseUrl, so baseUrl must already end with
	 * its separator, such as "?". Values are added as given, in HashMap order. The final character
	 * is always cut, which is the trailing "&" when the map has entries: "u?" with {a=1} gives
	 * "u?a=1".
	 */
	public static String buildQueryUrl(String baseUrl, Map<String, String> map) {
		StringBuilder builder = new StringBuilder(baseUrl);
		for (String key : map.keySet()) {
			builder.append(key);
			builder.append("=");
			builder.append(map.get(key));
			builder.append("&");
		}
		return builder.substring(0, builder.length() - 1);
	}

	/**
	 * Only the imei is signed and sent; no user is involved.
	 */
	public static void registerImei(String imei, final HttpCallback callback){
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("imei", imei);
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(REGISTER_IMEI_URL, map, callback);
		}
	}

	public static void changeImei(UserInfo userInfo,
			final HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			// The stored enimei value is sent as imei.
			map.put("imei", userInfo.getEnimei());
			map.put("userId", String.valueOf(userInfo.getUserId()));
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(CHANGE_IMEI_URL, map, callback);
		}
	}

	/**
	 * Adds userId into the caller's own map, so that map is changed, and sends it without a tsign
	 * entry.
	 */
	public static void updateUser(Map<String, String> map, final HttpCallback callback) {
		if (ensureClient()) {
			map.put("userId", String.valueOf(UserManager.getUserId()));
            apiClient.getForm(UPDATE_USER_URL, map, callback);
		}
	}

	public static void changeNickName(String nickName, final HttpCallback callback) {
		if (ensureClient()) {
            //对nickname进行encode
            Map<String, String> map = new HashMap<>();
            try {
                // The nickname is URL-encoded before signing, so the signature covers the encoded
                // text. If encoding throws, nothing is sent and the callback is never called.
                map.put("nickName", URLEncoder.encode(nickName, "utf-8"));
                map.put("userId", String.valueOf(UserManager.getUserId()));
                map.put(SIGN_KEY, SignUtils.sign(map));
                apiClient.getForm(CHANGE_NICKNAME_URL, map, callback);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
	}

	public static void changeQq(String qq, final HttpCallback callback) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("qq", qq);
			map.put("userId", String.valueOf(UserManager.getUserId()));
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.getForm(CHANGE_QQ_URL, map, callback);
		}
	}

	/**
	 * 查询产品列表
	 */
	public static void queryProducts(int type, final HttpCallback callback) {
		if (ensureClient()) {
			HashMap<String, String> map = new HashMap<>();
			// A fresh random str makes each signed request differ even when the other parameters
			// repeat; these list queries go out through postForm.
			map.put("str", StringUtil.randomString());
			map.put("type", String.valueOf(type));
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.postForm(PRODUCT_LIST_URL, map, callback);
		}
	}

	public static void queryTradeList(final HttpCallback callback) {
		if (ensureClient()) {
			// The user id comes from UserManager rather than from a passed UserInfo.
			int userId = UserManager.getUserId();
			HashMap<String, String> map = new HashMap<>();
			map.put("str", StringUtil.randomString());
			map.put("userId", String.valueOf(userId));
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.postForm(TRADE_LIST_URL, map, callback);
		}
	}
	//bbs帖子标题
	public static void queryBbsTitles(final HttpCallback callback) {
		if (ensureClient()) {
			HashMap<String, String> map = new HashMap<>();
			map.put("str", StringUtil.randomString());
			map.put(SIGN_KEY, SignUtils.sign(map));
            apiClient.postForm(BBS_TITLE_URL, map, callback);
		}
	}
	//获取论坛文章内容
	public static void queryBbsPost(int forumId, int postId, final HttpCallback callback) {
		if(ensureClient()) {
			HashMap<String, String> map = new HashMap<>();
			map.put("str", StringUtil.randomString());
			// forumId and postId are sent as fid and tid.
			map.put("fid", String.valueOf(forumId));
			map.put("tid", String.valueOf(postId));
			map.put(SIGN_KEY, SignUtils.sign(map));
			apiClient.postForm(BBS_POST_URL, map, callback);
		}
	}

	public static void queryTimestamp(final HttpCallback callback) {
		if (ensureClient()) {
			HashMap<String, String> map = new HashMap<>();
			// Even this query, which has no other parameters, gets a random str so there is
			// something to sign.
			map.put("str", StringUtil.randomString());
			map.put(SIGN_KEY, SignUtils.sign(map));
			apiClient.getForm(TIMESTAMP_URL, map, callback);
		}
	}

	//用户收藏内容上传
	public static void postSetting(String favorites,int userId, final HttpCallback callback) {
		if(ensureClient()){
			HashMap<String, String> map = new HashMap<>();
			map.put("userId", String.valueOf(userId));
			// favorites is sent as content unchanged, with the given userId rather than the one in
			// UserManager.
			map.put("content", favorites);
			map.put(SIGN_KEY,SignUtils.sign(map));
			apiClient.getForm(SETTING_POST_URL,map,callback);
		}
     }
	//用户收藏内容下载
	public static void getSetting(int userId,final HttpCallback callback){
		if(ensureClient()){
		HashMap<String, String> map = new HashMap<>();
		// Follows the same signed userId pattern as postSetting, through getForm.
		map.put("userId", String.valueOf(userId));
		map.put(SIGN_KEY,SignUtils.sign(map));
			apiClient.getForm(SETTING_GET_URL,map,callback);
		}
	}
	public static void reportLog(final String log) {
		if (ensureClient()) {
			Map<String, String> map = new HashMap<>();
			map.put("log", log);
            // Sends the log unsigned to a fixed address outside BASE_URL. The reply is only
            // logged, and errors are ignored.
            apiClient.getForm("http://203.0.113.10:8080//Authentication/authenticateServlet", map, new HttpCallback() {
                @Override
                public void onSuccess(ResponseResult responseResult) {
                    Log.i("succeed", String.valueOf(responseResult == null ? null : responseResult.getResult()));
                }

                @Override
                public void onError(ErrorInfo errorInfo) {

                }
            });
        }
    }

}
