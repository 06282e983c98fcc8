package com.sina.eduvideo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

/**
 * Stand-in for the Sina push server, which can't be had: the HTTP API of api.weibo.cn (HTTPS on 443 with the
 * self-signed certificate in stubs/push, plain HTTP on 80; push.example's unregister too) and the binary socket
 * servers (entry on push.example:18090, auth and gateway on ports it hands out). Tests reach it through
 * -Djdk.net.hosts.file=stubs/push/hosts and the trust store stubs/push/truststore.p12 (see pom.xml).
 * It answers from the requests: a gdid per device serial, an aid per gdid, the messages queued for a gdid.
 */
public class PushServer {

	/** client message types (com.sina.push.message) and server packet types (BinMessageParser) */
	static final int VERSION = 0x01, RC4KEY = 0x03, CONNECT = 0x0A, AUTH = 0x0C, LOGIN = 0x0E, HEARTBEAT = 0x10,
			CLICK = 0x16;
	static final int VERSION_RESULT = 0x02, KEY_RESULT = 0x04, CONNECT_RESULT = 0x0B, AUTH_RESULT = 0x0D,
			LOGIN_RESULT = 0x0F, HEARTBEAT_RESULT = 0x11, PUSH_MSG = 0x13, DISCONNECT = 0x14, CLICK_RESULT = 0x17;
	static final int ENTRY_PORT = 18090;
	static final String HOST = "push.example";

	/** "POST https://api.weibo.cn/2/push/register k=v&…" and "SOCKET Auth gdid=…" */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** conn_type / ConnectType answered (0 HTTP, 1 socket, 2 both) */
	public static volatile int connType;
	/** log_get's "open" */
	public static volatile int logOpen;
	public static volatile boolean heartBeatReply;
	/** false: the entry server drops every connection at once, as if out of reach */
	public static volatile boolean socketUp;
	/** while set, sc_get_msgs replies wait until it is counted down (a poll in flight) */
	public static volatile CountDownLatch pollReply;
	/** the last log_upload, gunzipped */
	public static volatile String uploadedLog;

	static final Map<String, String> gdids = new ConcurrentHashMap<String, String>();
	static final Set<String> invalid = ConcurrentHashMap.newKeySet();
	static final Map<String, List<String[]>> queues = new ConcurrentHashMap<String, List<String[]>>();
	static final Map<String, Session> sessions = new ConcurrentHashMap<String, Session>();
	static int serverPorts[] = new int[2];
	static boolean started;
	static int counter;

	public static synchronized void start() throws Exception {
		if (!started) {
			InetAddress local = InetAddress.getByName(HOST);
			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 0);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream("stubs/push/api.weibo.cn.p12"), "changeit".toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, "changeit".toCharArray());
			// Conscrypt's TLS, as the client's under Robolectric (the JDK's breaks once Conscrypt is its first provider)
			SSLContext ssl = SSLContext.getInstance("TLS", Conscrypt.newProvider());
			ssl.init(kmf.getKeyManagers(), null, null);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer server : new HttpServer[] { http, https }) {
				server.createContext("/", PushServer::handle);
				server.setExecutor(Executors.newCachedThreadPool());
				server.start();
			}
			serverPorts[0] = listen(new ServerSocket(0, 50, local), AUTH);
			serverPorts[1] = listen(new ServerSocket(0, 50, local), LOGIN);
			listen(new ServerSocket(ENTRY_PORT, 50, local), CONNECT);
			started = true;
		}
		reset();
	}

	/** forgets every device and request */
	public static void reset() {
		requests.clear();
		gdids.clear();
		invalid.clear();
		queues.clear();
		for (Session s : sessions.values()) {
			s.close();
		}
		sessions.clear();
		connType = 1;
		logOpen = 1;
		heartBeatReply = true;
		socketUp = true;
		uploadedLog = null;
		if (pollReply != null) {
			pollReply.countDown();
			pollReply = null;
		}
	}

	public static String gdidOf(String serial) {
		return gdids.get(serial);
	}

	public static String aidOf(String gdid) {
		return "aid" + gdid;
	}

	/** the next register of its serial gets a new gdid, and the auth server answers 17 */
	public static void invalidate(String gdid) {
		invalid.add(gdid);
	}

	/** queues a message for a gdid; a logged-in socket gets it at once */
	public static void queue(String gdid, String msgId, String payload) {
		Session s = sessions.get(gdid);
		if (s != null) {
			s.send(PUSH_MSG, str(msgId), str(payload), new byte[] { 0 });
		} else {
			queues.computeIfAbsent(gdid, g -> Collections.synchronizedList(new ArrayList<String[]>())).add(
					new String[] { msgId, payload });
		}
	}

	/** sends Disconnect to every logged-in socket */
	public static void disconnect(int reconnectWait) {
		for (Session s : sessions.values()) {
			s.send(DISCONNECT, new byte[] { 1 }, u16(0), u16(reconnectWait));
		}
	}

	// ---------------------------------------------------------------- HTTP

	static void handle(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Map<String, Object> p = type.startsWith("multipart/") ? multipart(body, type.substring(type.indexOf("boundary=") + 9))
				: new HashMap<String, Object>(CourseServer.query(new String(body, StandardCharsets.UTF_8)));
		String scheme = ex.getHttpContext().getServer() instanceof HttpsServer ? "https://" : "http://";
		String path = ex.getRequestURI().getPath();
		requests.add(ex.getRequestMethod() + " " + scheme + ex.getRequestHeaders().getFirst("Host") + path + " "
				+ (type.startsWith("multipart/") ? p.keySet() : new String(body, StandardCharsets.UTF_8)));
		String reply;
		int code = 200;
		if (path.endsWith("/register")) {
			String serial = (String) p.get("device_serial");
			if (!String.valueOf(p.get("app_id")).matches("\\d+") || serial == null || serial.isEmpty()) {
				code = 400;
				reply = "{\"errno\":\"10017\",\"errmsg\":\"app_id or device_serial invalid\"}";
			} else {
				String gdid = gdids.compute(serial, (k, old) -> old == null || invalid.contains(old) ? "gdid" + (++counter) : old);
				reply = "{\"result\":\"1\",\"conn_type\":\"" + connType + "\",\"data\":{\"gdid\":\"" + gdid + "\"}}";
			}
		} else if (path.endsWith("/conn_type")) {
			if (!String.valueOf(p.get("app_id")).matches("\\d+")) {
				code = 400;
				reply = "{\"errno\":\"10017\",\"errmsg\":\"app_id invalid\"}";
			} else {
				reply = "{\"result\":\"1\",\"conn_type\":\"" + connType + "\"}";
			}
		} else if (path.endsWith("/unregister")) {
			gdids.remove(p.get("device_serial"));
			reply = "{\"result\":\"1\"}";
		} else if (path.endsWith("/update.php")) {
			boolean ok = !"".equals(p.get("gdid")) && !"".equals(p.get("device_key"));
			reply = "{\"result\":\"" + (ok ? 0 : 2) + "\",\"message\":\"\",\"remark\":\"\",\"data\":{\"gdid\":\"" + p.get("gdid") + "\"}}";
		} else if (path.endsWith("/sc_get_msgs")) {
			CountDownLatch held = pollReply;
			if (held != null) {
				try {
					held.await();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
			reply = messages(String.valueOf(p.get("gdid")), String.valueOf(p.get("aid")));
		} else if (path.endsWith("/log_get")) {
			reply = "{\"open\":" + logOpen + "}";
		} else if (path.endsWith("/log_upload")) {
			uploadedLog = new String(new GZIPInputStream(new ByteArrayInputStream((byte[]) p.get("log_file"))).readAllBytes(),
					StandardCharsets.UTF_8);
			reply = "{\"result\":\"success\"}";
		} else {
			code = 404;
			reply = "{\"errno\":\"404\",\"errmsg\":\"not found\"}";
		}
		byte[] out = reply.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(code, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/** sc_get_msgs: Result 1 with the aid until a registered client polls with it, then the queued messages */
	static String messages(String gdid, String aid) {
		StringBuilder data = new StringBuilder("{\"ConnectType\":" + connType + ",\"ReconnectWait\":300,\"Aid\":\""
				+ aidOf(gdid) + "\"");
		if (!aidOf(gdid).equals(aid) && gdids.containsValue(gdid)) {
			data.append(",\"Result\":1,\"MessageCount\":0}");
		} else {
			List<String[]> queued = queues.remove(gdid);
			queued = queued == null ? new ArrayList<String[]>() : queued;
			data.append(",\"Result\":0,\"MessageCount\":" + queued.size() + ",\"Msg\":[");
			for (int i = 0; i < queued.size(); i++) {
				String xml = "<Msg><connid>1</connid><Msgid>" + queued.get(i)[0] + "</Msgid><FeedBack>0</FeedBack><MsgData>"
						+ queued.get(i)[1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</MsgData></Msg>";
				data.append(i > 0 ? "," : "").append(org.json.JSONObject.quote(xml));
			}
			data.append("]}");
		}
		try {
			Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_KEY".getBytes(), "DES"));
			String enc = Base64.getEncoder().encodeToString(des.doFinal(data.toString().getBytes(StandardCharsets.UTF_8)));
			return "{\"response\":{\"code\":0,\"msg\":\"ok\",\"dext\":\"\"},\"data\":\"" + enc + "\"}";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** text parts (UTF-8) as Strings, file parts as byte[] */
	static Map<String, Object> multipart(byte[] body, String boundary) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + boundary)) {
			int head = part.indexOf("\r\n\r\n");
			int name = part.indexOf("name=\"");
			if (head < 0 || name < 0) {
				continue;
			}
			String key = part.substring(name + 6, part.indexOf('"', name + 6));
			String value = part.substring(head + 4, part.length() - 2);
			map.put(key, part.substring(0, head).contains("filename=") ? value.getBytes(StandardCharsets.ISO_8859_1)
					: new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return map;
	}

	// ---------------------------------------------------------------- socket

	/** accepts connections for one role: the entry (CONNECT), auth (AUTH) or gateway (LOGIN) server */
	static int listen(final ServerSocket server, final int role) {
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					final Socket socket = server.accept();
					if (role == CONNECT && !socketUp) {
						socket.close();
						continue;
					}
					Thread s = new Thread(() -> new Session(socket).serve(role), "push-session");
					s.setDaemon(true);
					s.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "push-" + server.getLocalPort());
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	static class Session {
		final Socket socket;
		DataInputStream in;
		OutputStream out;
		Cipher rc4In, rc4Out;
		int serial;
		String gdid;

		Session(Socket socket) {
			this.socket = socket;
		}

		void serve(int role) {
			try {
				in = new DataInputStream(socket.getInputStream());
				out = socket.getOutputStream();
				// handshake: version, then the client's RC4 key in plain text (encMode 1)
				read();
				send(VERSION_RESULT, new byte[] { 0, 0, 0, 1, 1, 0 });
				byte[] key = read()[1];
				byte[] raw = new byte[key[0] & 0x3F];
				System.arraycopy(key, 1, raw, 0, raw.length);
				send(KEY_RESULT);
				rc4In = Cipher.getInstance("ARCFOUR");
				rc4In.init(Cipher.DECRYPT_MODE, new SecretKeySpec(raw, "ARCFOUR"));
				rc4Out = Cipher.getInstance("ARCFOUR");
				rc4Out.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(raw, "ARCFOUR"));
				while (true) {
					byte[][] msg = read();
					Body b = new Body(msg[1]);
					int type = msg[0][0];
					if (type == CONNECT && role == CONNECT) {
						requests.add("SOCKET Connect gdid=" + b.str() + " appid=" + b.u32());
						send(CONNECT_RESULT, new byte[] { 0, 1, 1 }, str(HOST), u16(serverPorts[0]));
						break;
					} else if (type == AUTH && role == AUTH) {
						String g = b.str();
						requests.add("SOCKET Auth gdid=" + g + " appid=" + b.u32() + " aid=" + b.str());
						boolean ok = gdids.containsValue(g) && !invalid.contains(g);
						send(AUTH_RESULT, new byte[] { (byte) (ok ? 0 : 17) }, str(ok ? aidOf(g) : ""), new byte[] { 1 },
								str(HOST), u16(serverPorts[1]));
						break;
					} else if (type == LOGIN && role == LOGIN) {
						String aid = b.str();
						requests.add("SOCKET Login aid=" + aid + " appid=" + b.u32());
						for (String g : gdids.values()) {
							gdid = aidOf(g).equals(aid) ? g : gdid;
						}
						send(LOGIN_RESULT, new byte[] { (byte) (gdid == null ? 1 : 0) });
						if (gdid == null) {
							break;
						}
						sessions.put(gdid, this);
						List<String[]> queued = queues.remove(gdid);
						for (String[] m : queued == null ? new ArrayList<String[]>() : queued) {
							send(PUSH_MSG, str(m[0]), str(m[1]), new byte[] { 0 });
						}
					} else if (type == HEARTBEAT && gdid != null) {
						requests.add("SOCKET HeartBeat aid=" + b.str());
						if (heartBeatReply) {
							send(HEARTBEAT_RESULT, u16(300));
						}
					} else if (type == CLICK && gdid != null) {
						String msgId = b.str();
						requests.add("SOCKET ClickFeedBack msgid=" + msgId + " aid=" + b.str());
						send(CLICK_RESULT, str(msgId), new byte[] { 0 });
					}
				}
			} catch (Exception e) {
				// the client went away
			} finally {
				if (gdid != null) {
					sessions.remove(gdid, this);
				}
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// closed
			}
		}

		/** one packet: {{type}, body}, the body decrypted once RC4 is on */
		byte[][] read() throws IOException {
			int first = in.readUnsignedByte();
			int size = first & 0x3F;
			for (int i = 0; i < first >> 6; i++) {
				size = size << 8 | in.readUnsignedByte();
			}
			byte[] data = new byte[size];
			in.readFully(data);
			byte[] body = new byte[size - 3];
			System.arraycopy(data, 3, body, 0, body.length);
			return new byte[][] { { data[1] }, rc4In == null ? body : rc4In.update(body) };
		}

		/** writes one packet in a single write */
		synchronized void send(int type, byte[]... parts) {
			try {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				for (byte[] part : parts) {
					body.write(part);
				}
				byte[] b = rc4Out == null ? body.toByteArray() : rc4Out.update(body.toByteArray());
				ByteArrayOutputStream packet = new ByteArrayOutputStream();
				packet.write(len(b.length + 3));
				packet.write(new byte[] { (byte) (rc4Out == null ? 0 : 1), (byte) type, (byte) serial++ });
				packet.write(b);
				out.write(packet.toByteArray());
				out.flush();
			} catch (IOException e) {
				close();
			}
		}
	}

	/** reads a client body: varlen strings and fixed ints */
	static class Body {
		final byte[] b;
		int pos;

		Body(byte[] b) {
			this.b = b;
		}

		String str() {
			int n = b[pos] & 0x3F;
			int extra = (b[pos] & 0xFF) >> 6;
			for (int i = 1; i <= extra; i++) {
				n = n << 8 | b[pos + i] & 0xFF;
			}
			pos += extra + 1;
			String s = new String(b, pos, n, StandardCharsets.UTF_8);
			pos += n;
			return s;
		}

		long u32() {
			long v = 0;
			for (int i = 0; i < 4; i++) {
				v = v << 8 | b[pos++] & 0xFF;
			}
			return v;
		}
	}

	/** varlen: the top 2 bits of the first byte count the extra bytes */
	static byte[] len(int n) {
		int extra = n > 0x3FFFFF ? 3 : n > 0x3FFF ? 2 : n > 0x3F ? 1 : 0;
		byte[] out = new byte[extra + 1];
		for (int i = extra; i >= 0; i--, n >>= 8) {
			out[i] = (byte) n;
		}
		out[0] |= extra << 6;
		return out;
	}

	static byte[] str(String s) {
		byte[] data = s.getBytes(StandardCharsets.UTF_8);
		byte[] l = len(data.length);
		byte[] out = new byte[l.length + data.length];
		System.arraycopy(l, 0, out, 0, l.length);
		System.arraycopy(data, 0, out, l.length, data.length);
		return out;
	}

	static byte[] u16(int v) {
		return new byte[] { (byte) (v >> 8), (byte) v };
	}
}
