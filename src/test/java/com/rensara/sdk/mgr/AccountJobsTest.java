/*
 * Runs NetWorkMgr's account jobs against one local SdkServer per class, under Robolectric. Each
 * test re-inits the SDK with a fresh activity and ANDROID_ID a1b2c3d4, then calls a job with an
 * Answer and blocks on its callback. Server accounts and taken names carry over between tests, so
 * each test uses its own user names.
 */
package com.rensara.sdk.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.provider.Settings;

import com.rensara.sdk.api.EGSDK;
import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.sdk.third.fbv4.Fb;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	private static SdkServer mServer;
	/**
	 * NetWorkMgr is a singleton, so every test drives the same instance. setUp does not clear the
	 * current user left in EGSDKMgr.
	 */
	private final NetWorkMgr mMgr = NetWorkMgr.getInstance();

	@BeforeClass
	public static void startServer() throws Exception {
		mServer = new SdkServer();
		mServer.start();
	}

	@AfterClass
	public static void stopServer() {
		mServer.stop();
	}

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Set before init, because init reads the device id and sends it with the config and
		// Google key requests.
		Settings.Secure.putString(activity.getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3d4");
		EGSDKImpl.getInstance().init(activity, "app1", "Warriors", "3");
	}

	private Answer register(String name, String password) throws Exception {
		Answer answer = new Answer();
		mMgr.doRegister(name, password, answer);
		return answer.await();
	}

	private Answer login(String name, String password) throws Exception {
		Answer answer = new Answer();
		mMgr.doLogin(name, password, "", "1", answer);
		return answer.await();
	}

	private Answer guest() throws Exception {
		Answer answer = new Answer();
		mMgr.loginFastDeviceInternal(answer);
		return answer.await();
	}

	@Test
	public void registerMakesCurrentUserAndRefusesTakenName() throws Exception {
		Answer first = register("alice", "pw");
		assertEquals(0, first.code);
		assertNotNull(first.info.token);
		assertEquals(mServer.accounts.get(first.info.longUid).cpUid, first.info.uid);
		assertSame(first.info, EGSDKImpl.getInstance().getUserInfo());
		// A refused registration is checked for its effect too: afterwards getUserInfo is null,
		// not alice's record.
		assertNotEquals(0, register("alice", "other").code);
		assertNull(EGSDKImpl.getInstance().getUserInfo());
	}

	@Test
	public void loginChecksPassword() throws Exception {
		String uid = register("bob", "pw").info.longUid;
		assertEquals(uid, login("bob", "pw").info.longUid);
		assertNotEquals(0, login("bob", "wrong").code);
		// A failed login likewise leaves no current user.
		assertNull(EGSDKImpl.getInstance().getUserInfo());
	}

	@Test
	public void guestLoginKeepsItsAccount() throws Exception {
		// With a null ANDROID_ID, getDeviceId returns CannotGetDeviceId. The guest job is expected
		// to answer code 2 with no user for it.
		Settings.Secure.putString(EGSDKImpl.getInstance().getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		Answer none = guest();
		assertEquals(2, none.code);
		assertNull(none.info);
		Settings.Secure.putString(EGSDKImpl.getInstance().getContext()
				.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		Answer first = guest();
		assertEquals(0, first.code);
		// A guest account reports thirdAccountType 1.
		assertEquals("1", first.info.thirdAccountType);
		// The same device id must reach the same server account on a second guest login; SdkServer
		// keys these logins by third_type:third_uid.
		assertEquals(first.info.longUid, guest().info.longUid);
	}

	@Test
	public void facebookLoginThroughFb() throws Exception {
		// Fb is the stub here: a null token makes its login report a cancel, which the job is
		// expected to pass on as code 2.
		Fb.getInstance().setUser(null, null);
		Answer cancelled = new Answer();
		mMgr.loginFastFbInternal(cancelled);
		assertEquals(2, cancelled.await().code);

		Fb.getInstance().setUser("fb-token-1", "Fay");
		Answer answer = new Answer();
		mMgr.loginFastFbInternal(answer);
		assertEquals(0, answer.await().code);
		// The Facebook token set above is expected back as the user's thirdUid.
		assertEquals("fb-token-1", answer.info.thirdUid);
		assertSame(answer.info, EGSDKImpl.getInstance().getUserInfo());
	}

	@Test
	public void silentFastRegisterLeavesCurrentUser() throws Exception {
		EGSDK.UserInfo current = register("carl", "pw").info;
		Answer answer = new Answer();
		// With silent true the job returns the new account, but carl must stay the current user.
		mMgr.doFastRegister("g-42", "5", "Gus", "pw", true, answer);
		assertEquals(0, answer.await().code);
		assertNotEquals(current.longUid, answer.info.longUid);
		assertSame(current, EGSDKImpl.getInstance().getUserInfo());
	}

	@Test
	public void bindGivesGuestANameToLogInWith() throws Exception {
		// The bind acts on the account that guest() just logged in, so a later login by the new
		// name must return that same long uid.
		String uid = guest().info.longUid;
		Answer bind = new Answer();
		mMgr.doBindingRegister("dora", "pw2", bind);
		assertEquals(0, bind.await().code);
		assertEquals(uid, login("dora", "pw2").info.longUid);
	}

	@Test
	public void phoneCodeResetsPassword() throws Exception {
		register("eve", "old");
		Answer send = new Answer();
		// The server keeps in codes the code it would text, keyed by phone number, and the test
		// reads it from there.
		mMgr.doSendYZM("eve", "5550100", "2", send);
		assertEquals(0, send.await().code);
		String code = mServer.codes.get("5550100");

		Answer wrong = new Answer();
		mMgr.doCheckYZM("5550100", "wrong", "2", wrong);
		assertNotEquals(0, wrong.await().code);
		Answer right = new Answer();
		mMgr.doCheckYZM("5550100", code, "2", right);
		assertEquals(0, right.await().code);

		Answer reset = new Answer();
		// Checking the code above does not use it up, so the same code still resets the password.
		// After the reset, only the new password logs in.
		mMgr.doPhoneChgPwd("new", "5550100", code, reset);
		assertEquals(0, reset.await().code);
		assertNotEquals(0, login("eve", "old").code);
		assertEquals(0, login("eve", "new").code);
	}

	@Test
	public void emailResetKnowsOnlyKnownNames() throws Exception {
		register("fred", "pw");
		Answer known = new Answer();
		// The email job succeeds only for a registered user name; the address is not checked
		// against anything.
		mMgr.doChgPwdByEmail("fred", "fred@x.example", known);
		assertEquals(0, known.await().code);
		Answer unknown = new Answer();
		mMgr.doChgPwdByEmail("nobody", "n@x.example", unknown);
		assertNotEquals(0, unknown.await().code);
	}
}
