package com.weldario;

import static org.junit.Assert.assertTrue;

import com.weldario.mark.common.net.ICallBack;
import com.weldario.mark.common.net.ICallBackManager;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waits for the one callback of an asynchronous call of the app. */
public class Result implements ICallBack, ICallBackManager {
	/**
	 * A count of one: the first callback releases await.
	 */
	private final CountDownLatch done = new CountDownLatch(1);
	public boolean ok;
	/**
	 * Read ok and msg only after await; the latch orders the callback's writes before the reads.
	 */
	public Object[] msg;

	@Override
	public void onSuccess(Object... m) {
		ok = true;
		msg = m;
		done.countDown();
	}

	@Override
	public void onFailed(Object... m) {
		msg = m;
		done.countDown();
	}

	public Result await() throws InterruptedException {
		// Fails the test when no callback comes within 20 seconds.
		assertTrue("no callback", done.await(20, TimeUnit.SECONDS));
		return this;
	}

	/** The first value of a successful callback, or null when it had none. */
	@SuppressWarnings("unchecked")
	public <T> T get() throws InterruptedException {
		await();
		assertTrue("onFailed " + Arrays.toString(msg), ok);
		// Unchecked cast: a wrong T fails where the value is used, not here.
		return msg.length == 0 ? null : (T) msg[0];
	}
}
