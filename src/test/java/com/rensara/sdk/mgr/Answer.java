/*
 * A test callback for both job kinds. It records the code and either the result or the user
 * record, then releases a one-shot latch. await blocks on that latch for up to 20 seconds, fails
 * the test if no answer comes, and returns this for chaining.
 */
package com.rensara.sdk.mgr;

import static org.junit.Assert.assertTrue;

import com.rensara.sdk.api.EGSDK;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Takes a job's callback, for a test to wait on. */
class Answer implements NetWorkMgr.EGNetCallBack, EGSDK.LoginCallback {
	final CountDownLatch done = new CountDownLatch(1);
	int code;
	NetWorkMgr.NetworkResult result;
	EGSDK.UserInfo info;

	@Override
	public void onResult(int resultCode, NetWorkMgr.NetworkResult result) {
		this.code = resultCode;
		this.result = result;
		done.countDown();
	}

	@Override
	public void onLoginResult(int code, EGSDK.UserInfo info) {
		this.code = code;
		this.info = info;
		done.countDown();
	}

	Answer await() throws InterruptedException {
		assertTrue("no answer", done.await(20, TimeUnit.SECONDS));
		return this;
	}
}
