/*
 * Runs NetWorkMgr's pay jobs against a local SdkServer whose config has thirdpay=only and whose
 * Google key for app1 is KEY-app1. Each setUp starts the SDK, waits for the synced config, and
 * registers a new payer. It then fills EGSDKMgr's pay info with price 499, goods gem10 and 60 EG
 * points, which the order jobs send to the server.
 */
package com.rensara.sdk.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.pay.gp.Purchase;
import com.rensara.utils.EGPreference;
import com.rensara.utils.EGUtil;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class PayJobsTest {
	private static SdkServer mServer;
	/**
	 * Counts registrations across tests so each setUp registers a new name (payer1, payer2 and so
	 * on). The server keeps its state for the whole class and refuses taken names.
	 */
	private static int mUsers;
	private final NetWorkMgr mMgr = NetWorkMgr.getInstance();
	private Activity mActivity;
	private SdkServer.Account mAccount;

	@BeforeClass
	public static void startServer() throws Exception {
		mServer = new SdkServer();
		mServer.config.put("thirdpay", "only");
		mServer.googleKeys.put("app1", "KEY-app1");
		mServer.start();
	}

	@AfterClass
	public static void stopServer() {
		mServer.stop();
	}

	/** starts the SDK, waits for its config sync, and logs a new user in */
	@Before
	public void setUp() throws Exception {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(mActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3d4");
		EGSDKImpl.getInstance().init(mActivity, "app1", "Warriors", "3");
		// Waits up to 200 × 50 ms = 10 s for the synced thirdpay value; until it is stored,
		// getParam returns the default "no".
		for (int i = 0; i < 200 && EGUtil.getParam(mActivity, "thirdpay", "no").equals("no"); i++) {
			Thread.sleep(50);
		}
		Answer login = new Answer();
		mMgr.doRegister("payer" + (++mUsers), "pw", login);
		// The server-side account is kept so tests can read and set its EG point balance directly.
		mAccount = mServer.accounts.get(login.await().info.longUid);
		Map<String, String> info = EGSDKMgr.getInstance().mPayInfo;
		// purchaseOrderInMoneyOrEGPoints expects this price of 499 to reach the server as
		// total_money 4.99, and egpoint 60 as eg_point.
		info.put("price", "499");
		info.put("goodsId", "gem10");
		info.put("goodsName", "10 gems");
		info.put("payPoint", "50");
		info.put("egpoint", "60");
	}

	private Answer order(String type) throws Exception {
		Answer answer = new Answer();
		mMgr.doGetPurchaseOrderId(type, answer);
		return answer.await();
	}

	private Answer payWithEGPoints(String orderId, String password) throws Exception {
		Answer answer = new Answer();
		mMgr.doResumeEGPoint(orderId, password, answer);
		return answer.await();
	}

	private String balance() throws Exception {
		Answer answer = new Answer();
		mMgr.doRequestEGPoint(answer);
		assertEquals(0, answer.await().code);
		// The job must also leave the balance in the static NetWorkMgr.egpoint, equal to the
		// result string.
		assertEquals(answer.result.result, NetWorkMgr.egpoint);
		return NetWorkMgr.egpoint;
	}

	@Test
	public void startSyncsConfig() {
		assertEquals("only", EGUtil.getParam(mActivity, "thirdpay", "no"));
		assertEquals("no", EGUtil.getParam(mActivity, "absent", "no"));
	}

	@Test
	public void startStoresGoogleKey() throws Exception {
		// The Google key arrives by its own request, separate from the config that setUp waited
		// on, so this polls again.
		for (int i = 0; i < 200 && EGPreference.readString(mActivity, EGPreference.EG_SDK_GOOGLEKEY).isEmpty(); i++) {
			Thread.sleep(50);
		}
		assertEquals("KEY-app1", EGPreference.readString(mActivity, EGPreference.EG_SDK_GOOGLEKEY));
	}

	@Test
	public void rechargeOrderIsKeptWithItsAccount() throws Exception {
		Answer answer = new Answer();
		mMgr.doRequestRechargeOrderId("9.99", "USD", "100", answer);
		assertEquals(0, answer.await().code);
		// The order id comes back in result.result, and the server keeps the order's form values
		// under that id, uid and eg_point_count among them.
		Map<String, String> order = mServer.orders.get(answer.result.result);
		assertEquals(mAccount.uid, order.get("uid"));
		assertEquals("100", order.get("eg_point_count"));
	}

	@Test
	public void purchaseOrderInMoneyOrEGPoints() throws Exception {
		// Order type 100 is priced in money and 110 in EG points; the server accepts EG point
		// payment only for 110.
		Answer money = order("100");
		assertEquals(0, money.code);
		assertEquals("4.99", mServer.orders.get(money.result.result).get("total_money"));
		Answer points = order("110");
		assertEquals("60", mServer.orders.get(points.result.result).get("eg_point"));
	}

	@Test
	public void balanceFollowsTheAccount() throws Exception {
		assertEquals("0", balance());
		mAccount.egpoint = 70;
		assertEquals("70", balance());
	}

	@Test
	public void payWithEGPoints() throws Exception {
		// Worked case: with a balance of 0 payment fails. With 100, the wrong password fails and
		// the right one pays 60, leaving 40. Paying the same order again is refused because the
		// server marked it paid.
		String orderId = order("110").result.result;
		assertNotEquals(0, payWithEGPoints(orderId, "pw").code);
		mAccount.egpoint = 100;
		assertNotEquals(0, payWithEGPoints(orderId, "wrong").code);
		assertEquals(0, payWithEGPoints(orderId, "pw").code);
		assertEquals("40", balance());
		assertNotEquals(0, payWithEGPoints(orderId, "pw").code);
	}

	@Test
	public void googlePlayPurchaseNeedsServerVerification() {
		// SdkServer's default Billing answers unpaid, so the job returns false until billing is
		// replaced with one that accepts exactly this data and signature.
		Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\"}", "c2ln");
		assertFalse(mMgr.handleGGPayByServer(purchase));
		mServer.billing = new SdkServer.Billing() {
			@Override
			public boolean paid(String signedData, String signature) {
				return signedData.contains("GPA.1") && signature.equals("c2ln");
			}
		};
		assertTrue(mMgr.handleGGPayByServer(purchase));
	}
}
