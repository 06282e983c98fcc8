/*
 * Checks the push SDK's building blocks one at a time under Robolectric, with no service running.
 * It covers the reply and payload parsers, the binary packet format and its length prefixes, the
 * RC4 and MD5 helpers, the notice and dialog displayers with their act intents, and file helpers
 * in SinaPushUtil. Each test feeds fixed input and compares the parsed fields or written bytes.
 * showDialog and notice build a display event, call setup then display, and return what the
 * platform shadow recorded.
 */
package com.sina.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.sina.push.event.DialogDisplayer;
import com.sina.push.event.DisplayByDialog;
import com.sina.push.event.DisplayByNotification;
import com.sina.push.event.NotificationDisplayer;
import com.sina.push.exception.PushApiException;
import com.sina.push.exception.PushParseException;
import com.sina.push.packetprocess.APacketProcess;
import com.sina.push.packetprocess.DialogProcess;
import com.sina.push.parser.BinMessageParser;
import com.sina.push.parser.HttpMessageParser;
import com.sina.push.parser.PushDataParser;
import com.sina.push.parser.ResponseDataParser;
import com.sina.push.response.AuthPacket;
import com.sina.push.response.ConnectPacket;
import com.sina.push.response.DisconnectPacket;
import com.sina.push.response.HttpPushMsgPacket;
import com.sina.push.response.MPS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.response.PushMsgPacket;
import com.sina.push.socket.BinMessage;
import com.sina.push.utils.MD5;
import com.sina.push.utils.RC4;
import com.sina.push.utils.SinaPushUtil;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** the rules the push jobs rest on: its parsers, ciphers and dialog bookkeeping */
@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

	@Test
	public void pollReplyIsDesDecryptedAndItsXmlMessagesRead() throws Exception {
		// DES/ECB/PKCS5 with YOUR_KEY, then Base64 (made with openssl)
		String data = "of8f+BDLRR3o9Qyqr0yhB2R1JMzT6bkzWhRhk30CiNMSi2F8rkgzgHZkFtnyYNG3b484xCnS3DdjUjwFlt/w9AYV5kXAryoxpM/Dn4Jj52YHBWaFRrp5xaUaL5RzHk49RC5DokxIRnFCRTyWekfjFIqujrM7HaVzEfUDOTQbRuIfTYte3BrPQFdHrkJLKtjwBV2UoF3dPquZhhVPMDja1FKYqhHDmlJfWEv8FxKrrUSsEZZieaSAlN3rQOCFJl27wnaVm+E+OmR1jqdOKYK63l58aydU0vWIl3Jd+gRWTvLS6iW+DreIiLGB9ARGyVg9g7Nrwf6RQcR1g14lZR/wM+c7NN4X+2+o";
		// HttpMessageParser decrypts the data field and reads its messages, so every field
		// asserted below comes out of that one string.
		HttpPushMsgPacket p = HttpMessageParser.parse("{\"response\":{\"code\":0,\"msg\":\"ok\"},\"data\":\"" + data + "\"}");
		assertEquals(0, p.getResult());
		assertEquals(2, p.getConnectType());
		assertEquals(60, p.getReconnectWait());
		assertEquals("A1", p.getAid());
		PushMsgPacket msg = p.getPushMsgList().get(0);
		assertEquals("m7", msg.getMsgID());
		assertEquals(1, msg.getFeedBack());
		// Each message's data is a payload in its own right, parsed again by PushDataParser.
		assertEquals("a & b", PushDataParser.parser(msg.getMsgID(), msg.getMsgData()).getMPS().getData());
	}

	@Test
	public void payloadTitlesContentsActsAndExtras() throws Exception {
		// The title is an object holding a format and its args rather than a plain string.
		PushDataPacket p = PushDataParser.parser("1", PushTestBase.json("{'app-id':1002,'mps':{'display':'2','act-button':'',"
				+ "'title':{'loc-key':'%1$s','loc-args':['标题']},'content':{'type':'text/html','text':'正文'}},"
				+ "'acts':['2,com.sina.eduvideo,com.yixia.vopen.ui.HomeActivity'],'extra':{'handle_by_app':'1'}}"));
		MPS mps = p.getMPS();
		assertEquals("标题", mps.getTitleArgs().get(0));
		// a text without "tts" stays its text
		assertEquals(3, mps.getType());
		assertEquals("正文", mps.getData());
		assertEquals("", mps.getActButton());
		// getArgs holds the entries after the leading act type. For the type 2 act, index 0 is the
		// package and index 1 the activity class.
		assertEquals("com.yixia.vopen.ui.HomeActivity", p.getACTS().get(0).getArgs().get(1));
		assertTrue(p.isHandleByApp());

		MPS image = PushDataParser.parser("2", PushTestBase.json("{'app-id':1,'mps':{'title':'t','content':"
				+ "{'type':'image/png','desc':'图','url':'http://img.example/a.png'}}}")).getMPS();
		// Content of type image/png is read as an image URL, with desc kept.
		assertEquals(MPS.TYPE_IMAGE_URL, image.getType());
		assertEquals("图", image.getDesc());
		MPS format = PushDataParser.parser("3", PushTestBase.json("{'app-id':1,'mps':{'title':'t','content':"
				+ "{'loc-key':'%1$s课','loc-args':['新']}}}")).getMPS();
		// Content given as loc-key and loc-args is a format, with its args kept apart.
		assertEquals(MPS.TYPE_TEXT_FORMAT, format.getType());
		assertEquals("新", format.getContentArgs().get(0));
	}

	@Test
	public void apiErrorBodiesAndResults() throws Exception {
		try {
			// A body with a non-empty errno throws PushApiException carrying errno and errmsg.
			ResponseDataParser.checkResponse("{\"errno\":\"21301\",\"errmsg\":\"auth failed\"}");
			fail();
		} catch (PushApiException e) {
			assertEquals("21301", e.getErrMessage().getErrno());
			assertEquals("auth failed", e.getErrMessage().getErrmsg());
		}
		// Result 1 with an empty errno passes without throwing.
		ResponseDataParser.checkResponse("{\"result\":\"1\",\"errno\":\"\",\"errmsg\":\"\"}");
		// parseResult gives data.gdid when data is present, else conn_type: g1 here and 2 on the
		// next line.
		assertEquals("g1", ResponseDataParser.parseResult("{\"result\":\"1\",\"conn_type\":\"2\",\"data\":{\"gdid\":\"g1\"}}").getData());
		assertEquals("2", ResponseDataParser.parseResult("{\"result\":\"1\",\"conn_type\":\"2\"}").getData());
		assertEquals("0", ResponseDataParser.parseAidReportResult("{\"result\":\"0\",\"data\":{\"gdid\":\"g1\"}}").getResult());
		try {
			// Input that is not JSON throws PushParseException instead of returning.
			ResponseDataParser.parseResult("<html>");
			fail();
		} catch (PushParseException e) {
			// not JSON
		}
	}

	@Test
	public void serverPacketsAreReadFromTheirBinaryBodies() {
		String json = "{\"app-id\":2013,\"mps\":{\"display\":\"1\",\"title\":\"a long enough title\",\"content\":\"and its text\"}}";
		// The builder's third argument is the serial number and the second the packet type.
		// addData(1, 1) writes the value 1 in one byte, and strings get a length prefix.
		BinMessage push = new BinMessage.Builder((byte) 1, (byte) 0x13, (byte) 5).addData("m9").addData(json).addData(1, 1).create();
		// The top two bits 01 of the first byte mark a 2-byte size field. getSize counts the bytes
		// after that field, hence length minus 2.
		assertEquals(0x40, push.getAllData()[0] & 0xC0); // a 2-byte size
		assertEquals(push.getAllData().length - 2, push.getSize());
		assertEquals(5, push.getSerialNo());
		PushMsgPacket msg = (PushMsgPacket) BinMessageParser.parse(push);
		assertEquals("m9", msg.getMsgID());
		assertEquals(json, msg.getMsgData());
		assertEquals(1, msg.getFeedBack());

		// Type 0x0B reads as a ConnectPacket: three one-byte fields, the server host and a 2-byte
		// port.
		ConnectPacket connect = (ConnectPacket) BinMessageParser.parse(new BinMessage.Builder((byte) 1, (byte) 0x0B, (byte) 0)
				.addData(0, 1).addData(1, 1).addData(1, 1).addData("push.example").addData(40001, 2).create());
		assertEquals("push.example", connect.getServerIp());
		assertEquals(40001, connect.getServerPort());
		assertEquals(1, connect.getClose());
		// Type 0x0D reads as an AuthPacket: a one-byte result of 17, the aid, the gateway host and
		// a 2-byte port.
		AuthPacket auth = (AuthPacket) BinMessageParser.parse(new BinMessage.Builder((byte) 1, (byte) 0x0D, (byte) 0)
				.addData(17, 1).addData("aid1").addData(1, 1).addData("gw.example").addData(40002, 2).create());
		assertEquals(17, auth.getResult());
		assertEquals("aid1", auth.getAid());
		assertEquals("gw.example", auth.getGatewayIp());
		assertEquals(40002, auth.getGatewayPort());
		// Type 0x14 reads as a DisconnectPacket. After a one-byte field come a 2-byte close wait
		// of 3 and a reconnect wait of 300, which needs both bytes.
		DisconnectPacket disconnect = (DisconnectPacket) BinMessageParser.parse(new BinMessage.Builder((byte) 1, (byte) 0x14,
				(byte) 0).addData(2, 1).addData(3, 2).addData(300, 2).create());
		assertEquals(3, disconnect.getCloseWait());
		assertEquals(300, disconnect.getReconnectWait());
	}

	@Test
	public void rc4IsTheStandardCipherItsStreamGoingOnAcrossPackets() throws Exception {
		// (byte) 200 is stored as -56, so the match with the JDK's ARCFOUR holds only if key bytes
		// are used unsigned.
		byte[] key = { 1, 2, 3, 4, 5, 6, 7, (byte) 200 };
		byte[] a = "first packet body".getBytes(), b = "second".getBytes();
		Cipher jdk = Cipher.getInstance("ARCFOUR");
		jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		RC4 rc4 = new RC4(key);
		byte[] ea = new byte[a.length], eb = new byte[b.length];
		// One RC4 object encrypts both packets and is checked against successive update calls on
		// one JDK cipher, so its keystream must continue across packets rather than restart.
		rc4.rc4Encrypt(a, ea);
		rc4.rc4Encrypt(b, eb);
		assertArrayEquals(jdk.update(a), ea);
		assertArrayEquals(jdk.update(b), eb);
		byte[] da = new byte[a.length];
		// Decrypting ea after both encryptions still gives a, so decryption runs its own keystream
		// from the key's start, apart from encryption's.
		rc4.rc4Decrypt(ea, da);
		assertArrayEquals(a, da);
		// hexdigest16 gives the middle 16 hex digits of the standard MD5. MD5 of abc is
		// 900150983cd24fb0d6963f7d28e17f72, and digits 9 to 24 are 3cd24fb0d6963f7d.
		assertEquals("3cd24fb0d6963f7d", MD5.hexdigest16("abc"));
	}

	@Test
	public void closingOneOfTwoDialogsKeepsTheOtherInItsPlace() throws Exception {
		AlertDialog first = showDialog(1001);
		AlertDialog second = showDialog(1002);
		// The negative button's dismissal is posted, and idling the main looper runs it.
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		// a new dialog of the second's app replaces it
		AlertDialog third = showDialog(1002);
		assertFalse(second.isShowing());
		assertTrue(third.isShowing());
	}

	private static AlertDialog showDialog(int appId) throws Exception {
		// Each dialog's msgid is d plus its app id, and a type 4 act gives it something to run.
		DisplayByDialog event = new DisplayByDialog(PushDataParser.parser("d" + appId, PushTestBase.json("{'app-id':" + appId
				+ ",'mps':{'display':'2','title':'t','content':'c'},'acts':['4,http://courses.example/']}")),
				new DialogDisplayer(RuntimeEnvironment.getApplication()));
		// setup comes before display; the dialog is then read back as the shadow's latest one.
		event.setup();
		event.display();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void stringDataCarriesTheLengthPrefixThatItsReaderDecodes() {
		// An empty string is the single length byte 0.
		assertArrayEquals(new byte[] { 0 }, BinMessage.BinMessageUtil.createStrData(""));
		// 200 takes the 2-byte form: the top bits 01, then 14 bits of length
		byte[] data = BinMessage.BinMessageUtil.createStrData(new String(new char[200]).replace('\0', 'a'));
		// 200 is 0x00C8, so the first byte is 0x40 with the length's high six bits (all 0) and the
		// second is 0xC8. The 200 data bytes follow, making 202.
		assertEquals(202, data.length);
		assertEquals(0x40, data[0]);
		assertEquals((byte) 200, data[1]);
	}

	@Test
	public void aNoticeWithoutActsIsShown() throws Exception {
		// a device refuses a PendingIntent of no intent when the notice is made; Robolectric's fails at the tap
		notice("'mps':{'display':'1','title':'讲座','content':'今晚八点'}").contentIntent.send();
	}

	@Test
	public void aTitleWithAFormatAndNoArgumentsIsShownAsItsFormat() throws Exception {
		Notification n = notice("'mps':{'display':'1','title':{'loc-key':'讲座'},'content':'今晚八点'},'acts':['4,http://courses.example/']");
		assertEquals("讲座", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void anUnknownActOpensTheApp() throws Exception {
		PushDataPacket p = PushDataParser.parser("u1", PushTestBase.json("{'app-id':2013,'mps':{'title':'t','content':'c'},'acts':['9']}"));
		// A DialogProcess is constructed with the packet before getActionIntent is asked; the
		// instance is not kept.
		new DialogProcess(RuntimeEnvironment.getApplication(), p);
		Intent intent = APacketProcess.getActionIntent(p);
		// Act type 9 matches no known act, and the intent starts SplashActivity.
		assertEquals("com.yixia.vopen.ui.SplashActivity", intent.getComponent().getClassName());
	}

	@Test
	public void xmlValuesAreNotOverwrittenByTheSpaceBetweenElements() {
		// Whitespace text between elements must not replace a's value, so get returns 1.
		assertEquals("1", SinaPushUtil.parse("<r>\n<a>1</a>\n<b>2</b>\n</r>").get("a"));
	}

	@Test
	public void lowerCaseHexIsSavedAsItsBytes() throws Exception {
		File f = File.createTempFile("hex", ".png");
		// Each pair of lowercase hex digits becomes one byte: ff gives 0xff and 0a gives 0x0a.
		SinaPushUtil.saveHexToImgFile("ff0a", f.getPath());
		assertArrayEquals(new byte[] { (byte) 0xff, 0x0a }, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void aSavedImageFileIsClosed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		SinaPushUtil.saveImageFile("http://img.example/a.png", Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888));
		// The file sits in the SD card cache dir under the name getTempFileName derives from the
		// URL.
		File f = new File(SinaPushUtil.getSDCardCacheDir(), SinaPushUtil.getTempFileName("http://img.example/a.png"));
		assertTrue(f.exists());
		assertFalse(PushTestBase.isOpen(f));
	}

	/** the notice that a payload of app 2013 shows */
	private static Notification notice(String mpsAndActs) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		DisplayByNotification event = new DisplayByNotification(PushDataParser.parser("n1", PushTestBase.json("{'app-id':2013,"
				+ mpsAndActs + "}")), new NotificationDisplayer(app));
		event.setup();
		event.display();
		// With no _type in extra the notice sits under the bare app id 2013.
		return Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2013);
	}
}
