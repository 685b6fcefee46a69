/*
 * A plain stand-in for the SDK's own server at api.gamesdk.example:8093, which
 * can't be had here: the gameusersdk and gamepaysdk paths that NetWorkMgr calls,
 * with its state in memory. Tests start it on 127.0.0.1:8093; stubs/hosts, given
 * by -Djdk.net.hosts.file, points the fixed host at this machine. It checks each
 * request's sign, and the uid + access_token where a request carries them.
 * Codes it "sends" by SMS are kept in codes; Google Play billing answers unpaid.
 */
package sdkserver;

import com.rensara.utils.EGUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkServer implements HttpHandler {
	public static class Account {
		public String uid, cpUid, token, username, password;
		public int egpoint;
	}

	/** Google Play's answer on a purchase */
	public static interface Billing {
		public boolean paid(String signedData, String signature);
	}

	/** accounts by long uid */
	public final Map<String, Account> accounts = new HashMap<String, Account>();
	/** what param/confirm answers */
	public final Map<String, String> config = new HashMap<String, String>();
	/** the Google Play key by app id */
	public final Map<String, String> googleKeys = new HashMap<String, String>();
	/** the SMS stand-in: the last code sent, by phone number */
	public final Map<String, String> codes = new HashMap<String, String>();
	/** orders by id: the values that created them */
	public final Map<String, Map<String, String>> orders = new HashMap<String, Map<String, String>>();
	public volatile Billing billing = new Billing() {
		@Override
		public boolean paid(String signedData, String signature) {
			return false;
		}
	};
	private final Map<String, Account> mByName = new HashMap<String, Account>();
	private final Map<String, Account> mByThird = new HashMap<String, Account>();
	private final Map<String, String> mCodeUser = new HashMap<String, String>();
	private final Random mRandom = new Random();
	private int mNext = 1000;
	private HttpServer mServer;

	public void start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 8093), 0);
		mServer.createContext("/", this);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		List<String[]> pairs = new ArrayList<String[]>();
		parse(ex.getRequestURI().getRawQuery(), pairs);
		parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), pairs);
		String answer;
		synchronized (this) {
			try {
				answer = answer(ex.getRequestURI().getPath(), pairs).toString();
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void parse(String s, List<String[]> pairs) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			pairs.add(new String[] {
					URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8) });
		}
	}

	/** MD5 of the pairs but sign, sorted by name, as name=value joined by & */
	private static String sign(List<String[]> pairs) {
		List<String[]> sorted = new ArrayList<String[]>(pairs);
		Collections.sort(sorted, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return a[0].compareTo(b[0]);
			}
		});
		StringBuilder s = new StringBuilder();
		for (String[] p : sorted) {
			if (!p[0].equals("sign")) {
				s.append(s.length() > 0 ? "&" : "").append(p[0]).append('=').append(p[1]);
			}
		}
		return EGUtil.md5(s.toString());
	}

	private static JSONObject fail(String msg) throws JSONException {
		return new JSONObject().put("code", 1).put("msg", msg);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("code", 0).put("msg", "ok");
	}

	private static JSONObject user(Account a) throws JSONException {
		return ok().put("uid", a.uid).put("cp_uid", a.cpUid).put("access_token", a.token);
	}

	private Account newAccount(String password) {
		Account a = new Account();
		a.cpUid = String.valueOf(++mNext);
		a.uid = String.valueOf(100000000000L + mNext);
		a.token = UUID.randomUUID().toString();
		a.password = password;
		accounts.put(a.uid, a);
		return a;
	}

	private String newOrder(Map<String, String> p) {
		String id = "O" + (++mNext);
		orders.put(id, p);
		return id;
	}

	private JSONObject answer(String path, List<String[]> pairs) throws JSONException {
		Map<String, String> p = new HashMap<String, String>();
		for (String[] pair : pairs) {
			p.put(pair[0], pair[1]);
		}
		if (!sign(pairs).equals(p.get("sign"))) {
			return fail("sign error");
		}
		Account a = accounts.get(p.get("uid"));
		if (p.containsKey("access_token") && (a == null || !a.token.equals(p.get("access_token")))) {
			return fail("please log in again");
		}
		switch (path) {
		case "/gameusersdk/user/regist":
			if (mByName.containsKey(p.get("username"))) {
				return fail("user name taken");
			}
			a = newAccount(p.get("password"));
			a.username = p.get("username");
			mByName.put(a.username, a);
			return user(a);
		case "/gameusersdk/user/login":
			a = mByName.get(p.get("login_name"));
			if (a == null || !a.password.equals(p.get("password"))) {
				return fail("wrong user name or password");
			}
			return user(a);
		case "/gameusersdk/user/fast_login":
			String third = p.get("third_type") + ":" + p.get("third_uid");
			if (!mByThird.containsKey(third)) {
				mByThird.put(third, newAccount(p.get("third_password")));
			}
			return user(mByThird.get(third));
		case "/gameusersdk/user/regist_bind":
			if (mByName.containsKey(p.get("username"))) {
				return fail("user name taken");
			}
			a.username = p.get("username");
			a.password = p.get("password");
			mByName.put(a.username, a);
			return ok();
		case "/gameusersdk/code/get_code":
			String code = String.format("%06d", mRandom.nextInt(1000000));
			codes.put(p.get("phone_number"), code);
			mCodeUser.put(p.get("phone_number"), p.get("username"));
			return ok();
		case "/gameusersdk/user/check_code":
			return p.get("code").equals(codes.get(p.get("phone_num"))) ? ok() : fail("wrong code");
		case "/gameusersdk/user/phonenum_reset_password":
			a = mByName.get(mCodeUser.get(p.get("phonenum")));
			if (a == null || !p.get("code").equals(codes.get(p.get("phonenum")))) {
				return fail("wrong code");
			}
			a.password = p.get("new_password");
			codes.remove(p.get("phonenum"));
			return ok();
		case "/gameusersdk/user/email_reset_password":
			return mByName.containsKey(p.get("username")) ? ok() : fail("unknown user");
		case "/gameusersdk/param/confirm":
			return ok().put("data", new JSONObject(config));
		case "/gamepaysdk/pay/sdk/google_key/get":
			String key = googleKeys.get(p.get("app_id"));
			return key == null ? fail("unknown app") : ok().put("google_key", key);
		case "/gamepaysdk/pay/sdk/recharge_order/create":
		case "/gamepaysdk/pay/sdk/purchase_order/create":
			return ok().put("order_id", newOrder(p));
		case "/gamepaysdk/pay/sdk/get_egpoint":
			return ok().put("result", String.valueOf(a.egpoint));
		case "/gamepaysdk/pay/sdk/purchase_order/eg_pay":
			Map<String, String> order = orders.get(p.get("order_id"));
			if (order == null || !a.uid.equals(order.get("uid")) || !"110".equals(order.get("order_type"))
					|| order.containsKey("paid")) {
				return fail("unknown order");
			}
			if (!a.password.equals(p.get("password"))) {
				return fail("wrong password");
			}
			int points = Integer.parseInt(order.get("eg_point"));
			if (a.egpoint < points) {
				return fail("not enough EG points");
			}
			a.egpoint -= points;
			order.put("paid", "1");
			return ok();
		case "/gamepaysdk/pay/sdk/google_pay/notify":
			return billing.paid(p.get("signed_data"), p.get("google_signature")) ? ok() : fail("unpaid");
		default:
			return fail("unknown path " + path);
		}
	}
}
