package com.rensara.sdk.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.provider.Settings;

import com.rensara.sdk.api.EGSDKImpl;
import com.rensara.utils.PayConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs that need no server; none runs here. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private Activity mActivity;

	@Before
	public void setUp() {
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		PayConfig.cm_guid = null;
		PayConfig.mycard_FacserviceID = null;
		EGSDKImpl.getInstance().init(mActivity, "app1", "Warriors", "3");
	}

	@Test
	public void startLoadsPaymentParamsFromAssets() {
		assertEquals("", PayConfig.cm_guid);
		assertEquals("", PayConfig.mycard_FacserviceID);
	}

	@Test
	public void guestLoginWithoutDeviceIdAnswersTwoAtOnce() {
		Settings.Secure.putString(mActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID, null);
		Answer answer = new Answer();
		NetWorkMgr.getInstance().loginFastDeviceInternal(answer);
		assertEquals(0, answer.done.getCount());
		assertEquals(2, answer.code);
		assertNull(answer.info);
	}

	@Test
	public void unreachableServerAnswersNetworkError() throws Exception {
		Answer answer = new Answer();
		NetWorkMgr.getInstance().doChgPwdByEmail("nobody", "n@x.example", answer);
		answer.await();
		assertEquals(-3, answer.code);
		assertEquals("please check your network", answer.result.result);
	}
}
