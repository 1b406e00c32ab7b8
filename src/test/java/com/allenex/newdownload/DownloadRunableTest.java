/*
 * Runs the download engine against a local HTTP server that stands in for the course host. Each
 * lecture's playlist names two segments. The server counts every request by file name and can
 * answer chosen names with 404. It holds the second segment of lecture 1 until the release latch
 * opens, and announces a body too large to store for lecture 6. The tests queue DownloadFile rows
 * and poll the engine until it is idle or at a given percentage. They then check the stored rows,
 * the request counts, the files written under the SD path and the last broadcast state. Together
 * they cover pause and resume, the fail list and retry, running out of storage, and removing every
 * task.
 */
package com.allenex.newdownload;

import static com.allenex.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.allenex.dao.DownloadDao;
import com.allenex.model.DownloadFile;
import com.allenex.model.GlobalModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/** Engine rules against a local gate server: hold, fail or count each file of a lecture. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRunableTest {

	/**
	 * Server handler threads update these concurrently. Keys are request paths without the leading
	 * slash.
	 */
	private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<String, AtomicInteger>();
	private final Set<String> failing = ConcurrentHashMap.newKeySet();
	/**
	 * Keeps requests for 1_1.ts waiting, so lecture 1 sits at 50 %. tearDown opens it so no
	 * handler thread stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer gate;
	private Application app;
	private DownloadRunable engine;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		engine = new DownloadRunable();
		engine.setContext(app);
		// Port 0 lets the system pick a free port, which lecture() reads back when building URLs.
		gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets other requests proceed while a 1_1.ts handler is blocked on the
		// latch.
		gate.setExecutor(Executors.newCachedThreadPool());
		gate.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) {
				try {
					String name = ex.getRequestURI().getPath().substring(1);
					requests.putIfAbsent(name, new AtomicInteger());
					requests.get(name).incrementAndGet();
					if (failing.contains(name)) {
						ex.sendResponseHeaders(404, -1);
						return;
					}
					if (name.equals("6_0.ts")) {
						// Announces half of Long.MAX_VALUE bytes and sends no body. The engine has
						// to treat this as no storage space.
						ex.sendResponseHeaders(200, Long.MAX_VALUE / 2);
						return;
					}
					if (name.equals("1_1.ts")) {
						release.await();
					}
					byte[] body = name.endsWith(".m3u8") ? "#EXTM3U\n#EXTINF:10,\n1_0.ts\n#EXTINF:10,\n1_1.ts\n#EXT-X-ENDLIST\n"
							.replace("1_", name.replace(".m3u8", "_")).getBytes() : name.getBytes();
					ex.sendResponseHeaders(200, body.length);
					ex.getResponseBody().write(body);
				} catch (Exception e) {
				} finally {
					ex.close();
				}
			}
		});
		gate.start();
	}

	@After
	public void tearDown() {
		release.countDown();
		gate.stop(0);
	}

	/**
	 * Files for these rows land in a folder named from year, user and courseware, as in 2014_9_1
	 * for lecture 1.
	 */
	private DownloadFile lecture(int cwId) {
		String base = "http://127.0.0.1:" + gate.getAddress().getPort() + "/";
		DownloadFile f = new DownloadFile(app);
		f.setUserid(9);
		f.setYear(2014);
		f.setReclassid(20);
		f.setCwid(cwId);
		f.setVideourl(base + cwId + ".m3u8");
		f.setCwurl(base + cwId + ".html");
		new DownloadDao(app).insert(f);
		return f;
	}

	private DownloadFile row(DownloadFile f) {
		return new DownloadDao(app).getDownloadFile(f.getId());
	}

	private int hits(String name) {
		AtomicInteger n = requests.get(name);
		return n == null ? 0 : n.get();
	}

	/**
	 * With idle true, waits until nothing is running and the queue is empty. Otherwise, waits
	 * until a running task reaches exactly the given percentage.
	 */
	private void waitUntil(final boolean idle, final int percentage) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				DownloadFile running = engine.getTask();
				return idle ? running == null && engine.getTasks().isEmpty() : running != null && running.getPercentage() == percentage;
			}
		});
	}

	/**
	 * Returns the finishState extra of the newest broadcast, or -1 if it has none.
	 */
	private int lastState() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getIntExtra("finishState", -1);
	}

	@Test
	public void pauseStopsRunningLectureAndResumeSkipsFetchedParts() throws Exception {
		DownloadFile f = lecture(1);
		engine.addTask(f);
		// 50 % means one of the two segments is saved and the request for 1_1.ts is held.
		waitUntil(false, 50);
		engine.pause(f);
		release.countDown();
		waitUntil(true, 0);
		assertEquals(DownloadRunable.STATE_PAUSE, row(f).getDownloadState());
		assertEquals(50, row(f).getPercentage());
		assertEquals(DownloadRunable.STATE_PAUSE, lastState());

		engine.addTask(f);
		waitUntil(true, 0);
		// On resume, 1_0.ts isn't fetched again. 1_1.ts is requested twice: once by the paused run
		// and once by the resumed run.
		assertEquals(1, hits("1_0.ts"));
		assertEquals(2, hits("1_1.ts"));
		assertEquals(100, row(f).getPercentage());
		assertEquals(DownloadRunable.STATE_FINISH, lastState());
		File dir = new File(GlobalModel.getSdPath() + "2014_9_1/");
		assertEquals("1_1.ts", new String(java.nio.file.Files.readAllBytes(new File(dir, "1_1.ts").toPath())));
		assertTrue(new File(dir, "1.html").exists() && new File(dir, "1.m3u8").exists());
	}

	@Test
	public void failedLectureGoesToFailListRetryCompletesAndFullStorageFailsTheQueue() throws Exception {
		release.countDown();
		failing.add("2_1.ts");
		DownloadFile bad = lecture(2);
		DownloadFile next = lecture(3);
		// Lecture 2 fails on its second segment. Lecture 3, queued behind it, must still complete.
		engine.addTask(bad);
		engine.addTask(next);
		waitUntil(true, 0);
		assertEquals(1, engine.getFailTasks().size());
		assertEquals(DownloadRunable.STATE_FAIL, row(bad).getDownloadState());
		assertEquals(100, row(next).getPercentage());

		failing.clear();
		// Adding a failed task again takes it off the fail list at once.
		engine.addTask(bad);
		assertTrue(engine.getFailTasks().isEmpty());
		waitUntil(true, 0);
		assertEquals(DownloadRunable.STATE_FINISH, row(bad).getDownloadState());
		// The retry skips 2_0.ts, which the first attempt had already saved.
		assertEquals(1, hits("2_0.ts"));

		DownloadFile full = lecture(6);
		DownloadFile queued = lecture(7);
		engine.addTask(full);
		engine.addTask(queued);
		waitUntil(true, 0);
		// The storage failure fails both the running lecture 6 and the queued lecture 7. Lecture
		// 7's playlist is never requested.
		assertEquals(2, engine.getFailTasks().size());
		assertEquals(0, hits("7.m3u8"));
		boolean told = false;
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			told |= sent.getBooleanExtra("nostoragespace", false);
		}
		assertTrue(told);
	}

	@Test
	public void removeAllTaskEmptiesQueueAndFailListAndStopsRunningLecture() throws Exception {
		failing.add("4.m3u8");
		DownloadFile failed = lecture(4);
		DownloadFile running = lecture(1);
		DownloadFile waiting = lecture(5);
		engine.addTask(failed);
		engine.addTask(running);
		engine.addTask(waiting);
		// Waiting for lecture 1 at 50 % also gives lecture 4 time to fail on its playlist first.
		waitUntil(false, 50);
		assertEquals(1, engine.getFailTasks().size());
		engine.removeAllTask();
		assertTrue(engine.getTasks().isEmpty() && engine.getFailTasks().isEmpty());
		// Queued tasks are marked paused right away, while the running one is paused only after
		// its held request returns.
		assertEquals(DownloadRunable.STATE_PAUSE, row(waiting).getDownloadState());
		release.countDown();
		waitUntil(true, 0);
		assertEquals(DownloadRunable.STATE_PAUSE, row(running).getDownloadState());
		assertEquals(0, hits("5.m3u8"));
		// The stopped lecture leaves no playlist copy in its folder.
		assertFalse(new File(GlobalModel.getSdPath() + "2014_9_1/1.m3u8").exists());
	}
}
