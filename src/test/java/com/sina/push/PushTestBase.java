package com.sina.push;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sina.eduvideo.standin.PushServer;
import com.sina.push.service.SinaPushService;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The push tests' host: the stand-in server, the app as Robolectric starts it, services driven by ServiceController. */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {

	protected Application app;
	/**
	 * Every controller added here is destroyed after the test.
	 */
	protected final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();

	@BeforeClass
	public static void startServer() throws Exception {
		PushServer.start();
	}

	@Before
	public void setUpApp() {
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		for (ServiceController<?> c : services) {
			c.destroy();
		}
		// Services are destroyed before PushServer is reset.
		PushServer.reset();
	}

	protected PushSystemMethod push() {
		return PushSystemMethod.getInstance(app);
	}

	/** the next start of the push service (idling the main looper until there is one) */
	protected Intent nextStartedService() throws Exception {
		return nextStartedService("sina.push.action.service.2013");
	}

	protected Intent nextStartedService(String action) throws Exception {
		// A one-element array lets the lambda hand its result out.
		final Intent[] started = new Intent[1];
		// Pops started services one by one; a start with another action is used up and skipped.
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null && action.equals(started[0].getAction()));
		return started[0];
	}

	/** the push service the app started, created and given its start command */
	protected SinaPushService startPushService() throws Exception {
		ServiceController<SinaPushService> c = Robolectric.buildService(SinaPushService.class, nextStartedService());
		services.add(c);
		// The start id is the list size, so services started in one test get ids 1, 2, ...
		return c.create().startCommand(0, services.size()).get();
	}

	/** the first request to the stand-in that contains all the parts */
	protected String request(final String... parts) throws Exception {
		final String[] found = new String[1];
		waitFor(() -> {
			synchronized (PushServer.requests) {
				for (String r : PushServer.requests) {
					boolean all = true;
					for (String p : parts) {
						// All parts must be in the same request; with no parts, the first request
						// matches.
						all &= r.contains(p);
					}
					if (all) {
						found[0] = r;
						return true;
					}
				}
			}
			return false;
		});
		return found[0];
	}

	/** the device's alarms, as the SDK has set them */
	protected ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	protected void fireAlarm(String actionPrefix, int logEvent) {
		ShadowAlarmManager alarms = alarms();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			// getIntExtra defaults to 0, so an alarm with no event type matches logEvent 0; only
			// the first match fires.
			if (i.getAction().startsWith(actionPrefix) && i.getIntExtra("key.event.type", 0) == logEvent) {
				alarms.fireAlarm(alarm);
				return;
			}
		}
		throw new AssertionError("no alarm " + actionPrefix + " " + logEvent);
	}

	protected static final String HEARTBEAT = "com.sina.heartbeat.action.";

	/** the socket channel's heartbeat alarm, set once it has logged in */
	protected ShadowAlarmManager.ScheduledAlarm heartbeatAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			// Null until the socket channel has logged in.
			if (shadowOf(a.operation).getSavedIntent().getAction().startsWith(HEARTBEAT)) {
				return a;
			}
		}
		return null;
	}

	/** idles the main looper (its clock moving on) until the condition holds, at most 60 s */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// A wall-clock deadline; the looper's clock is moved separately below.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue("timed out; requests: " + PushServer.requests, System.currentTimeMillis() < end);
			// Each round moves the paused main looper 50 ms on, so delayed messages come due, then
			// sleeps 20 ms of real time for background threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
	}

	/** JSON written with single quotes */
	protected static String json(String s) {
		// For example {'a':1} becomes {"a":1}; any quote inside a value is swapped too.
		return s.replace('\'', '"');
	}

	/** whether a descriptor of this process still has the file open */
	static boolean isOpen(File f) throws IOException {
		// /proc/self/fd exists only on Linux; elsewhere this throws.
		try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
			for (Path fd : fds) {
				try {
					// If f no longer exists, toRealPath throws on every entry and the result is
					// false.
					if (Files.readSymbolicLink(fd).equals(f.toPath().toRealPath())) {
						return true;
					}
				} catch (IOException closedMeanwhile) {
				}
			}
		}
		return false;
	}
}
