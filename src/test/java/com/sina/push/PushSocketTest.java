package com.sina.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sina.eduvideo.standin.PushServer;
import com.sina.push.connection.SocketPushTask;
import com.sina.push.net.NetworkState;
import com.sina.push.response.AuthPacket;
import com.sina.push.service.SinaPushService;
import com.sina.push.socket.BinMessage;
import com.sina.push.socket.SocketManager;
import com.sina.push.utils.PreferenceUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** the socket channel against the stand-in's entry, auth and gateway servers */
public class PushSocketTest extends PushTestBase {

	@Test
	public void serviceConnectsAuthenticatesLogsInAndSetsTheHeartbeat() throws Exception {
		// Uses the push service start the app has already asked for; the tests never start it on
		// their own.
		SinaPushService service = startPushService();
		String gdid = push().getGdid(), aid = PushServer.aidOf(gdid);
		// Each request() waits up to 60 s until PushServer has seen one request holding every
		// given part.
		request("SOCKET Connect gdid=" + gdid, "appid=2013");
		request("SOCKET Auth gdid=" + gdid);
		request("SOCKET Login aid=" + aid);
		waitFor(() -> heartbeatAlarm() != null);
		// The interval set after login is five minutes: 5 * 60 * 1000 = 300000 ms.
		assertEquals(5 * 60 * 1000, heartbeatAlarm().getIntervalMs());
		assertEquals(aid, PreferenceUtil.getInstance(app).getAid());
		assertEquals(SocketPushTask.SOCKET_STATUS_AVAILABLE, service.getPushTaskManager().getSocketConnectionState());
	}

	@Test
	public void heartbeatReplyCancelsTheTimeoutAndNoReplyReconnects() throws Exception {
		SinaPushService service = startLoggedIn();
		SocketPushTask task = service.getPushTaskManager().getSocketPushTask();
		// Fires the first heartbeat alarm whose event type extra is 0, or is absent, which reads
		// as 0.
		fireAlarm(HEARTBEAT, 0);
		request("SOCKET HeartBeat aid=");
		// the reply cancels the time-out timer
		waitFor(() -> {
			// java.util.Timer refuses new tasks with IllegalStateException once cancelled; while
			// it is still live, each probe only adds a no-op due 60 s later.
			try {
				((Timer) ReflectionHelpers.getField(task, "mHeartBeatOutTimer")).schedule(new TimerTask() {
					public void run() {
					}
				}, 60000);
				return false;
			} catch (IllegalStateException cancelled) {
				return true;
			}
		});
		// From here PushServer leaves heartbeats unanswered.
		PushServer.heartBeatReply = false;
		fireAlarm(HEARTBEAT, 0);
		// 10 s without a reply: the socket is closed and the runner connects again (woken as a network change would)
		waitFor(() -> {
			// Interrupting on every poll cuts the runner's wait short, so the reconnect needs no
			// real delay.
			service.getPushTaskManager().interrupteSocketRunner();
			// Two logins: the first one and the one after the reconnect.
			return count("SOCKET Login") == 2;
		});
	}

	@Test
	public void pushShowsItsNotificationAndItsClickIsFedBack() throws Exception {
		SinaPushService service = startLoggedIn();
		// The msgid "s1" given here is the one the ClickFeedBack request must carry.
		PushServer.queue(push().getGdid(), "s1", PushHttpTest.message("1",
				"'acts':['2,com.sina.eduvideo,com.yixia.vopen.ui.HomeActivity'],'extra':{'_type':'1'}"));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(20131) != null);
		Notification n = shadowOf(nm).getNotification(20131);
		assertEquals("经济学原理", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Robolectric records the started activity; getNextStartedActivity hands it on.
		n.contentIntent.send();
		// the opened activity hands its intent on
		push().sendClickFeedBack(shadowOf(app).getNextStartedActivity());
		request("SOCKET ClickFeedBack msgid=s1", "aid=" + PushServer.aidOf(push().getGdid()));
		// The test ends only once the socket task holds no pending click feedback.
		waitFor(() -> service.getPushTaskManager().getSocketPushTask().getClickFeedBackMessageHashMaps().isEmpty());
	}

	@Test
	public void disconnectWithAReconnectWaitConnectsAgainAfterIt() throws Exception {
		startLoggedIn();
		long sent = System.currentTimeMillis();
		// The reconnect must wait at least 1 s after this (1 → 1000 ms, checked below).
		PushServer.disconnect(1);
		// Two connects: the first one and the reconnect.
		waitFor(() -> count("SOCKET Connect") == 2);
		assertTrue(System.currentTimeMillis() - sent >= 1000);
		waitFor(() -> count("SOCKET Login") == 2);
	}

	@Test
	public void invalidGdidRegistersAnewAndConnectsWithTheNewOne() throws Exception {
		Intent first = nextStartedService();
		String old = push().getGdid();
		// The gdid is invalidated before the service starts, so the first auth is refused.
		PushServer.invalidate(old);
		ServiceController<SinaPushService> c = Robolectric.buildService(SinaPushService.class, first);
		services.add(c);
		c.create().startCommand(0, 1);
		// After the refusal the app asks for the service again, with the new gdid under
		// "key.gdid".
		Intent renewed = nextStartedService();
		String gdid = renewed.getStringExtra("key.gdid");
		assertNotEquals(old, gdid);
		assertEquals(gdid, push().getGdid());
		// The renewed intent goes to the same service as start id 2.
		c.withIntent(renewed).startCommand(0, 2);
		request("SOCKET Auth gdid=" + gdid);
		request("SOCKET Login aid=" + PushServer.aidOf(gdid));
	}

	@Test
	public void socketOutOfReachThreeTimesFallsBackToHttp() throws Exception {
		PushServer.socketUp = false;
		SinaPushService service = startPushService();
		// once the check-in has set the channels, wake the runner from its waits between tries
		waitFor(() -> !service.getPushTaskManager().getHttpPushTask().isStartHttpConnWhenSocketUnavailable());
		waitFor(() -> {
			service.getPushTaskManager().interrupteSocketRunner();
			// Stops at the first HTTP poll with type=5; the interrupts cut the waits between the
			// failed socket tries short.
			return count("type=5") == 1;
		});
		request("/2/push/sc_get_msgs", "type=5", "lc_state=0");
	}

	@Test
	public void authResultsDecideTheNextState() throws Exception {
		ServiceController<SinaPushService> c = Robolectric.buildService(SinaPushService.class);
		services.add(c);
		// The service is only created and never given a start command; dealAuthResult is called on
		// its task directly.
		SocketPushTask task = c.create().get().getPushTaskManager().getSocketPushTask();
		AuthPacket auth = new AuthPacket();
		auth.setResult(5);
		// Result 5 maps to SWITCH_APIERR, 17 to GDID_INVALIDATE, and 0 to 0 with the gateway and
		// aid stored.
		assertEquals(SocketPushTask.SWITCH_APIERR, task.dealAuthResult(auth));
		auth.setResult(17);
		assertEquals(SocketPushTask.GDID_INVALIDATE, task.dealAuthResult(auth));
		auth.setResult(0);
		auth.setAid("a1");
		auth.setGatewayIp("gw.example");
		auth.setGatewayPort(40002);
		assertEquals(0, task.dealAuthResult(auth));
		assertEquals("gw.example", task.getGateway());
		assertEquals(40002, task.getGatewayPort());
		assertEquals("a1", PreferenceUtil.getInstance(app).getAid());
	}

	private SinaPushService startLoggedIn() throws Exception {
		SinaPushService service = startPushService();
		waitFor(() -> service.getPushTaskManager().getSocketConnectionState() == SocketPushTask.SOCKET_STATUS_AVAILABLE);
		return service;
	}

	private static int count(String part) {
		int n = 0;
		// PushServer's threads add to this list, so it is read under its lock.
		synchronized (PushServer.requests) {
			for (String r : PushServer.requests) {
				n += r.contains(part) ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void pushThreadsEndWhenTheirWorkIsDone() throws Exception {
		// Threads already alive are excluded, so only threads this test starts can fail it.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		startLoggedIn();
		String aid = PushServer.aidOf(push().getGdid());
		request("/2/push/update.php", "device_key=" + aid);
		request("/2/push/sc_get_msgs", "aid=" + aid);
		// Removing the controller keeps tearDown from destroying the service a second time.
		services.remove(0).destroy();
		// the aid report, the polls and the stopped socket channel leave no thread behind
		waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(t) && t.getName().matches("aid report-thread|HttpPush-task|SocketPush-task")) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void aReplySplitAcrossSegmentsIsReadWhole() throws Exception {
		NetworkState.check(app);
		// Port 0: the system picks a free port.
		try (ServerSocket server = new ServerSocket(0)) {
			// the version reply (version 1, no encryption) comes in two segments, its end with a heartbeat reply
			FutureTask<Socket> peer = serveOnce(server, new byte[] { 9, 0, 2, 0, 0, 0 }, new byte[] { 0, 1, 2, 0, 5, 0, 0x11, 1, 1, 44 });
			// The constructor does the handshake, reading the version reply; readBinMessage then
			// reads the heartbeat reply that shares its last segment.
			BinMessage reply = new SocketManager("127.0.0.1", server.getLocalPort()).readBinMessage();
			assertEquals(0x11, reply.getMsgType());
			assertArrayEquals(new byte[] { 1, 44 }, reply.getBody());
			peer.get().close();
		}
	}

	@Test
	public void aHandshakeTheServerRefusesClosesItsSocket() throws Exception {
		NetworkState.check(app);
		try (ServerSocket server = new ServerSocket(0)) {
			// "protocol incompatible"
			FutureTask<Socket> peer = serveOnce(server, new byte[] { 3, 0, 1, 0 });
			try {
				new SocketManager("127.0.0.1", server.getLocalPort());
				fail();
			} catch (IOException e) {
				Socket s = peer.get();
				// A 500 ms timeout makes read() throw instead of hanging if the client kept its
				// end open; -1 means the client closed it.
				s.setSoTimeout(500);
				assertEquals(-1, s.getInputStream().read());
				s.close();
			}
		}
	}

	/** one connection: reads the client's version message and writes the replies 0.5 s apart; then the server's socket */
	private static FutureTask<Socket> serveOnce(ServerSocket server, byte[]... replies) {
		FutureTask<Socket> peer = new FutureTask<Socket>(() -> {
			Socket s = server.accept();
			// Blocks until the client's 8-byte version message has been read whole.
			new DataInputStream(s.getInputStream()).readFully(new byte[8]);
			for (byte[] reply : replies) {
				// The 500 ms pause before each reply makes it arrive as its own segment.
				Thread.sleep(500);
				s.getOutputStream().write(reply);
			}
			return s;
		});
		// get() gives the server side's socket, or rethrows what accept, read or write threw.
		new Thread(peer).start();
		return peer;
	}
}
