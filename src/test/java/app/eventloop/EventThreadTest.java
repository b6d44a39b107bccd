/*
 * Checks EventThread's contract with two latches: tasks posted from the test thread run in order
 * on a single thread named EventThread, a nested runOnEventThread runs inline, and an exception in
 * one task does not stop the next.
 */
package app.eventloop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Tasks run in order on one event thread, inline when already on it, past a throwing task. */
public class EventThreadTest {
	@Test
	public void tasksRunInOrderOnTheEventThread() throws Exception {
		List<String> done = new CopyOnWriteArrayList<>();
		List<Thread> threads = new CopyOnWriteArrayList<>();
		CountDownLatch posted = new CountDownLatch(1);
		CountDownLatch end = new CountDownLatch(1);

		// The first task waits until all are posted, so the count cannot reach zero in between and
		// end the thread before the second task is queued.
		EventThread.postToEventThread(() -> {
			try {
				posted.await();
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			threads.add(Thread.currentThread());
			// Already on the event thread, so this runs at once, putting "inline" before "first".
			EventThread.runOnEventThread(() -> done.add("inline"));
			done.add("first");
		});
		// From the test thread this must queue and return, or the test would deadlock, since the
		// first task waits for posted.
		EventThread.runOnEventThread(() -> {
			threads.add(Thread.currentThread());
			done.add("second " + EventThread.isEventThread());
		});
		EventThread.postToEventThread(() -> {
			throw new IllegalStateException("a failing task");
		});
		EventThread.postToEventThread(() -> {
			done.add("after the failure");
			end.countDown();
		});

		posted.countDown();
		// The test thread itself is not the event thread.
		assertFalse(EventThread.isEventThread());
		assertTrue(end.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("inline", "first", "second true", "after the failure"), done);
		assertEquals(threads.get(0), threads.get(1));
		assertEquals("EventThread", threads.get(0).getName());
	}
}
