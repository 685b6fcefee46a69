/*
 * Checks SDK start with no server running: init fills the payment parameters, and a job whose
 * server cannot be reached answers a network error.
 */
package com.rensara.sdk.mgr;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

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
	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Reset to null first, so reading "" proves that this init set them, not an earlier test.
		PayConfig.cm_guid = null;
		PayConfig.mycard_FacserviceID = null;
		EGSDKImpl.getInstance().init(activity, "app1", "Warriors", "3");
	}

	@Test
	public void startLoadsPaymentParamsFromAssets() {
		assertEquals("", PayConfig.cm_guid);
		assertEquals("", PayConfig.mycard_FacserviceID);
	}

	@Test
	public void unreachableServerAnswersNetworkError() throws Exception {
		Answer answer = new Answer();
		NetWorkMgr.getInstance().doChgPwdByEmail("nobody", "n@x.example", answer);
		answer.await();
		// -3 with this message is what the job reports when no server answers.
		assertEquals(-3, answer.code);
		assertEquals("please check your network", answer.result.result);
	}
}
