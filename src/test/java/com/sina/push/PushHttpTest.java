/*
 * Drives the push SDK end to end against PushServer, whose static fields each test sets before
 * acting: socketUp and connType choose the channel, pollReply holds back a poll's answer, and
 * queue stores messages under a gdid. A test starts SinaPushService, triggers work by firing an
 * alarm, sending a connectivity broadcast or calling the push API, and uses waitFor to let
 * background threads finish. It then asserts on notices, dialogs, started activities, alarms and
 * the recorded requests.
 */
package com.sina.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.sina.eduvideo.standin.PushServer;
import com.sina.push.connection.HttpPushTask;
import com.sina.push.response.GdidEvent;
import com.sina.push.response.PacketEvent;
import com.sina.push.service.SinaPushService;
import com.sina.push.utils.PreferenceUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** the push SDK started by the app, its HTTP channel and its messages, on the stand-in server */
public class PushHttpTest extends PushTestBase {

	/**
	 * Prefix of the HTTP channel's poll alarm actions. startHttpChannel matches scheduled alarms
	 * against it, and firing it makes the channel poll once.
	 */
	private static final String HTTP_ALARM = "com.sina.httppushtask.action.";
	/** the extra that carries a notice's msgid to the activity it opens */
	private static final String MSG_ID = "key.notification.data.from.sina.mps.2013";
	/**
	 * An act of type 2 names a package and an activity class, and a tap starts that activity. Type
	 * 3 opens the package's market page and type 4 opens its URL, as the assertions below show.
	 */
	private static final String HOME = "'acts':['2,com.sina.eduvideo,com.yixia.vopen.ui.HomeActivity'],";

	@Test
	public void appStartRegistersAndTheServiceStartsWithTheGdid() throws Exception {
		String serial = push().getDeviceSerial();
		assertTrue(request("/2/push/register", "app_id=2013", "device_serial=" + serial).startsWith("POST https://api.weibo.cn"));
		startPushService();
		// The gdid is the one PushServer derived from the serial, so equality shows the SDK stored
		// the register reply.
		String gdid = PushServer.gdidOf(serial);
		assertEquals(gdid, push().getGdid());
		request("/2/push/sc_get_msgs", "gdid=" + gdid, "type=1", "appid=2013");
	}

	@Test
	public void httpChannelShowsANotificationOnceAndItsTapRunsItsAct() throws Exception {
		startHttpChannel();
		String gdid = push().getGdid();
		// A message's _type picks its notice id, the app id 2013 followed by the type. m1, m2, m3
		// and m6 therefore land on 20131, 20132, 20133 and 20136, four separate notices from one
		// poll.
		PushServer.queue(gdid, "m1", message("1", HOME + "'extra':{'_type':'1'}"));
		PushServer.queue(gdid, "m2", message("1", "'acts':['3,com.sina.eduvideo'],'extra':{'_type':'2'}"));
		PushServer.queue(gdid, "m3", message("1", "'acts':['4,http://courses.example/'],'extra':{'_type':'3'}"));
		PushServer.queue(gdid, "m6", message("1", HOME + "'extra':{'_type':'6'}"));
		fireAlarm(HTTP_ALARM, 0);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager nm = shadowOf(manager);
		waitFor(() -> nm.size() == 4);
		// each of two notices that open the same screen opens its own message
		nm.getNotification(20136).contentIntent.send();
		// Android treats PendingIntents that differ only in extras as one. m6's notice is tapped
		// before m1's, so a shared intent would give m1's tap m6's msgid.
		assertEquals("m6", shadowOf(app).getNextStartedActivity().getStringExtra(MSG_ID));
		Notification n = nm.getNotification(20131);
		assertEquals("新课上线", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("经济学原理", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		n.contentIntent.send();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals("com.yixia.vopen.ui.HomeActivity", opened.getComponent().getClassName());
		assertEquals("m1", opened.getStringExtra(MSG_ID));
		nm.getNotification(20132).contentIntent.send();
		// Act type 3 turns the package name into a market URL.
		assertEquals("market://details?id=com.sina.eduvideo", shadowOf(app).getNextStartedActivity().getDataString());
		nm.getNotification(20133).contentIntent.send();
		assertEquals("http://courses.example/", shadowOf(app).getNextStartedActivity().getDataString());

		// m1 again is not shown; m4 beside it is
		manager.cancelAll();
		// m1 comes back with a new _type 5, but its msgid was already shown, so no 20135 appears
		// and only m4 is new.
		PushServer.queue(gdid, "m1", message("1", "'extra':{'_type':'5'}"));
		PushServer.queue(gdid, "m4", message("1", HOME + "'extra':{'_type':'4'}"));
		fireAlarm(HTTP_ALARM, 0);
		// cancelAll emptied the manager, so a size of 1 counts only this poll's notices.
		waitFor(() -> nm.size() == 1);
		assertNull(nm.getNotification(20135));
		// m7 of m4's type takes its place, and its tap opens m7
		Notification m4 = nm.getNotification(20134);
		// m7 has m4's _type, so its notice reuses id 20134. waitFor compares object identity to
		// see the replacement.
		PushServer.queue(gdid, "m7", message("1", HOME + "'extra':{'_type':'4'}"));
		fireAlarm(HTTP_ALARM, 0);
		waitFor(() -> nm.getNotification(20134) != m4);
		nm.getNotification(20134).contentIntent.send();
		// The tap must carry m7, so the replaced notice's intent was updated rather than keeping
		// m4's extra.
		assertEquals("m7", shadowOf(app).getNextStartedActivity().getStringExtra(MSG_ID));
	}

	@Test
	public void dialogMessageShowsItsDialogWhoseButtonRunsItsAct() throws Exception {
		startHttpChannel();
		String gdid = push().getGdid();
		// display 2 asks for a dialog. act-button labels its positive button, which runs the act,
		// here a type 4 URL.
		PushServer.queue(gdid, "d1", message("2", "'mps':{'display':'2','title':'讲座','content':'今晚八点','act-button':'去看看'},'acts':['4,http://courses.example/talk']"));
		fireAlarm(HTTP_ALARM, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("讲座", shadowOf(dialog).getTitle().toString());
		assertEquals("今晚八点", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's work is posted to the main looper, and idle runs it before the started
		// activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://courses.example/talk", shadowOf(app).getNextStartedActivity().getDataString());

		// the next dialog has one button (act-button empty): the last one's 去看看 is not carried over
		PushServer.queue(gdid, "d2", message("2", "'mps':{'display':'2','title':'通知','content':'已结束','act-button':''}"));
		fireAlarm(HTTP_ALARM, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("OK", one.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// With an empty act-button only the negative OK button shows, and the positive one is
		// hidden rather than keeping the old label.
		assertEquals(View.GONE, one.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void messageHandledByTheAppReachesItsReceiverAndIsNotShown() throws Exception {
		SinaPushService service = startHttpChannel();
		List<IEvent<?>> events = new ArrayList<IEvent<?>>();
		Receiver receiver = PushMsgRecvService.getReceiver(app);
		receiver.registerListener(events::add);
		receiver.startReceive();
		// startReceive starts a msgreceive service, and that intent is then used to build
		// PushMsgRecvService.
		Intent recv = nextStartedService("sina.push.action.msgreceive.2013");
		// A bind to the push service's action is answered with the running service's binder, so
		// PushMsgRecvService reaches it.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("sina.push.action.service.2013"), null,
				service.onBind(null));
		ServiceController<PushMsgRecvService> c = Robolectric.buildService(PushMsgRecvService.class, recv);
		services.add(c);
		c.create();
		// the gdid given at the service's start comes first
		waitFor(() -> events.size() == 1);
		assertEquals(push().getGdid(), ((GdidEvent) events.get(0)).getPayload());

		String gdid = push().getGdid();
		// handle_by_app 1 hands the message to the app's listener as a PacketEvent carrying its
		// extra, instead of showing it.
		PushServer.queue(gdid, "a1", message("1", "'extra':{'handle_by_app':'1','course':'42'}"));
		fireAlarm(HTTP_ALARM, 0);
		waitFor(() -> events.size() == 2);
		PacketEvent event = (PacketEvent) events.get(1);
		assertEquals("a1", event.getPayload().getMsgID());
		assertEquals("42", event.getPayload().getExtra().getString("course"));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void connTypeGoesToTheListenerAndAnErrorBodyToOnError() throws Exception {
		final List<String> got = new ArrayList<String>();
		RequestListener listener = new RequestListener() {
			public void onPreExecute() {
			}

			public void onSuccess(String data) {
				got.add("ok " + data);
			}

			public void onError(String errCode, String errMsg) {
				got.add(errCode + " " + errMsg);
			}
		};
		// connType is what PushServer answers for a valid app id; the listener gets it as text in
		// onSuccess.
		PushServer.connType = 2;
		push().getConnType("2013", "1750000001", "", "", listener);
		// Each call is awaited before the next, so got keeps call order.
		waitFor(() -> got.size() == 1);
		push().getConnType("eduvideo", "1750000001", "", "", listener);
		waitFor(() -> got.size() == 2);
		assertEquals("ok 2", got.get(0));
		// The unknown app id gets an error body, passed to onError as its errno and errmsg.
		assertEquals("10017 app_id invalid", got.get(1));
		assertTrue(request("/2/push/conn_type", "uid=1750000001").startsWith("POST https://api.weibo.cn"));
	}

	@Test
	public void pollWithoutAidReportsTheAidAndPollsAgain() throws Exception {
		startPushService();
		String gdid = push().getGdid();
		// The aid issued for this gdid is reported back through update.php as device_key.
		String aid = PushServer.aidOf(gdid);
		assertTrue(request("/2/push/update.php", "device_key=" + aid, "gdid=" + gdid, "app_id=2013").startsWith("POST https://api.weibo.cn"));
		request("https://api.weibo.cn/2/push/sc_get_msgs", "aid=" + aid, "type=1");
		PreferenceUtil pref = PreferenceUtil.getInstance(app);
		assertEquals(aid, pref.getAid());
		// The need-report flag clears in the background, so it is awaited.
		waitFor(() -> !pref.isNeedReportAid());
	}

	@Test
	public void aPollAnsweredAfterPushIsTurnedOffStartsNothing() throws Exception {
		HttpPushTask http = startPushService().getPushTaskManager().getHttpPushTask();
		// logged in, and the check-in's polls are done
		waitFor(() -> heartbeatAlarm() != null && !http.isStartHttpConnWhenSocketUnavailable()
				&& !(Boolean) ReflectionHelpers.getField(http, "mIsRunning"));
		// The latch makes PushServer hold the next poll's answer until countDown.
		PushServer.pollReply = new CountDownLatch(1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		request("/2/push/sc_get_msgs", "type=2");
		push().setCanPushFlag(0);
		// Turning push off starts the service with a stop command. It is delivered as start id 2
		// while the type 2 poll is still unanswered.
		services.get(0).withIntent(nextStartedService()).startCommand(0, 2);
		// the reply, asking for both channels, comes after the stop
		PushServer.connType = 2;
		PushServer.pollReply.countDown();
		waitFor(() -> !(Boolean) ReflectionHelpers.getField(http, "mIsRunning"));
		// The late reply asked for both channels, yet no alarm is left after the stop.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void canPushFlagZeroStopsTheServiceAndTheNextAppStartOpensNoChannel() throws Exception {
		Intent first = nextStartedService();
		ServiceController<SinaPushService> c = Robolectric.buildService(SinaPushService.class, first);
		services.add(c);
		c.create().startCommand(0, 1);
		// the service is up on its socket channel before the user turns push off
		waitFor(() -> heartbeatAlarm() != null);
		push().setCanPushFlag(0);
		Intent stop = nextStartedService();
		// key.command 1 is the stop, delivered to the same service as start id 2.
		assertEquals(1, stop.getIntExtra("key.command", 0));
		c.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		// The first broadcast sent is the restart action ending in the app id.
		assertEquals("com.sina.restart.action.2013", shadowOf(app).getBroadcastIntents().get(0).getAction());

		push().setPushServiceEnabled(true);
		push().appStart();
		Intent again = nextStartedService();
		assertEquals("sina.push.action.service.2013", again.getAction());
		assertFalse(again.hasExtra("key.command"));
		// push stays off: the service stops at once, with no alarm and no channel
		ServiceController<SinaPushService> next = Robolectric.buildService(SinaPushService.class, again);
		services.add(next);
		next.create().startCommand(0, 1);
		assertTrue(shadowOf(next.get()).isStoppedBySelf());
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		String gdid = push().getGdid();
		// refreshGdid sends command 2 with the current gdid. The register request then carries
		// can_push=0 because push is still off.
		push().refreshGdid();
		Intent renewed = nextStartedService();
		assertEquals(2, renewed.getIntExtra("key.command", 0));
		assertEquals(gdid, renewed.getStringExtra("key.gdid"));
		request("/2/push/register", "can_push=0");
	}

	@Test
	public void openedLogIsWrittenAndTheUploadAlarmPostsIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		startPushService();
		// the socket channel's login (and its log line) comes before the log is read and uploaded
		waitFor(() -> heartbeatAlarm() != null);
		String gdid = push().getGdid();
		// The log alarm fired with 3 leads to a log_get request for this gdid, and its answer
		// makes the client loggable.
		fireAlarm("com.sina.log.event.action.", 3);
		request("https://api.weibo.cn/2/push/log_get", "gdid=" + gdid, "app_id=2013");
		waitFor(() -> PreferenceUtil.getInstance(app).isClientLoggable());
		// A connectivity change now writes a network line. The file name joins the gdid,
		// getLogNameTimeStr's time string and the app id.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		File log = new File(Environment.getExternalStorageDirectory(), "sina/mpslog/" + gdid + "_"
				+ SinaPushUtil.getLogNameTimeStr() + "_2013.log");
		waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("|4|MOBILE;"));
		String content = new String(Files.readAllBytes(log.toPath()));

		// Fired with 4, the alarm uploads the file and deletes it. PushServer keeps the uploaded
		// body, which must equal what was on disk.
		fireAlarm("com.sina.log.event.action.", 4);
		waitFor(() -> !log.exists());
		assertEquals(content, PushServer.uploadedLog);
		request("https://api.weibo.cn/2/push/log_upload", "app_id", "gdid", "log_file");
	}

	@Test
	public void aNetworkChangeAfterPushIsTurnedOffPollsNothing() throws Exception {
		HttpPushTask http = startPushService().getPushTaskManager().getHttpPushTask();
		// Waits for login, no HTTP fallback and no poll running, so the broadcast below is the
		// only thing that could start a poll.
		waitFor(() -> heartbeatAlarm() != null && !http.isStartHttpConnWhenSocketUnavailable()
				&& !(Boolean) ReflectionHelpers.getField(http, "mIsRunning"));
		push().setCanPushFlag(0);
		services.get(0).withIntent(nextStartedService()).startCommand(0, 2);
		// still bound by the app's receiver, the stopped service hears the network change (a poll it sent would be held)
		PushServer.pollReply = new CountDownLatch(1);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// mIsRunning is still false after the looper drains, so the broadcast started no poll.
		assertFalse((Boolean) ReflectionHelpers.getField(http, "mIsRunning"));
	}

	@Test
	public void aFileSavedFromTheNetIsClosed() throws Exception {
		assertTrue(SinaPushUtil.saveFileFromNet(app, "http://api.weibo.cn/2/push/log_get", "log_get"));
		File saved = new File(app.getCacheDir(), "log_get");
		assertEquals("{\"open\":1}", new String(Files.readAllBytes(saved.toPath())));
		// isOpen shows no stream is left open on the saved file.
		assertFalse(isOpen(saved));
	}

	/** the service started on the HTTP channel (ConnectType 0, the socket server out of reach), its aid reported */
	private SinaPushService startHttpChannel() throws Exception {
		// The socket server is out of reach and connType 0 asks for HTTP only, so the service
		// falls back to polling.
		PushServer.socketUp = false;
		PushServer.connType = 0;
		SinaPushService service = startPushService();
		String gdid = push().getGdid();
		request("/2/push/sc_get_msgs", "aid=" + PushServer.aidOf(gdid));
		// The channel is up once an alarm with an HTTP_ALARM action is scheduled for its next
		// poll.
		waitFor(() -> {
			for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
				if (shadowOf(a.operation).getSavedIntent().getAction().startsWith(HTTP_ALARM)) {
					return true;
				}
			}
			return false;
		});
		return service;
	}

	/** a payload for this app: its display, title 新课上线, text 经济学原理, then the rest (or a whole "mps") */
	static String message(String display, String rest) {
		// A rest that starts with 'mps' brings its own; otherwise a default mps goes before it.
		// message("1", HOME) gives
		// {'app-id':2013,'mps':{'display':'1','title':'新课上线','content':'经济学原理'},'acts':[...]}
		// before json.
		String mps = rest.startsWith("'mps'") ? "" : "'mps':{'display':'" + display + "','title':'新课上线','content':'经济学原理'},";
		return json("{'app-id':2013," + mps + rest + "}");
	}
}
