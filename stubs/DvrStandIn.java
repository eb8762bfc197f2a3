/*
 * Stand-in for the DVR / video server device (787E, 785E, 783E, 732E, 777W, 733) that V787 logs in to.
 * No such device is on these machines: this plays its side of what Login, V787MIDlet and the device
 * screens send and read, on 127.0.0.1, and prints each request and each RS485 command it receives,
 * and whether the app closes each request's connection or leaves it open.
 * JDK only; run it as:
 *   java stubs/DvrStandIn.java --port 8787 [--product 787E|785E|783E|732E|777W|733]
 *     [--link 21|20|14] [--multich] [--ptz 1,3]      787 family: channels, PTZ channels (STYPE 1)
 *     [--mtype 2,6]                                  732E/777W: MTYPE of channel 1 and 2
 *     [--devtype 8] [--devid 1]                      733: Device-Type0 and Device-ID0
 *     [--user admin] [--password admin]              the account
 *     [--alarm] [--motion] [--nosignal] [--backup]   frame flags to raise
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class DvrStandIn {
	static int port = 8787, link = 21, devType = 8, devId = 1, streamPort;
	static String product = "787E", user = "admin", password = "admin", session = "";
	static boolean multich, alarm, motion, noSignal, backup;
	static Set<Integer> ptz = new HashSet<>();
	static int[] mtype = {2, 6};
	static volatile int channel = 1;
	static InetAddress local;

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[++i]); break;
				case "--product": product = args[++i]; break;
				case "--link": link = Integer.parseInt(args[++i]); break;
				case "--multich": multich = true; break;
				case "--ptz": for (String s : args[++i].split(",")) ptz.add(Integer.parseInt(s.trim())); break;
				case "--mtype": String[] m = args[++i].split(","); mtype[0] = Integer.parseInt(m[0]); if (m.length > 1) mtype[1] = Integer.parseInt(m[1]); break;
				case "--devtype": devType = Integer.parseInt(args[++i]); break;
				case "--devid": devId = Integer.parseInt(args[++i]); break;
				case "--user": user = args[++i]; break;
				case "--password": password = args[++i]; break;
				case "--alarm": alarm = true; break;
				case "--motion": motion = true; break;
				case "--nosignal": noSignal = true; break;
				case "--backup": backup = true; break;
				default: throw new IllegalArgumentException("unknown argument " + args[i]);
			}
		}
		local = InetAddress.getByName("127.0.0.1");
		ServerSocket http = new ServerSocket(port, 50, local);
		if (product.equals("733")) {
			ServerSocket stream = openStreamPort();
			streamPort = stream.getLocalPort();
			daemon(() -> { while (true) { Socket s = stream.accept(); daemon(() -> serveStream733(s)); } });
			DatagramSocket udp = new DatagramSocket(port, local);
			daemon(() -> {
				byte[] b = new byte[2048];
				while (true) {
					DatagramPacket p = new DatagramPacket(b, b.length);
					udp.receive(p);
					String text = new String(b, 0, p.getLength(), StandardCharsets.ISO_8859_1);
					System.out.println("UDP keep-alive: " + text.substring(Math.max(0, text.indexOf("Session:"))).replace("\r\n", " ").trim());
				}
			});
		}
		System.out.println("DVR stand-in " + product + " listening on 127.0.0.1:" + port + (streamPort > 0 ? ", stream port " + streamPort : ""));
		while (true) {
			Socket s = http.accept();
			daemon(() -> serve(s));
		}
	}

	interface Job { void run() throws Exception; }

	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try { job.run(); } catch (Exception e) { }
		});
		t.setDaemon(true);
		t.start();
	}

	/** The 733's stream port: its Stream-Port field holds four digits. */
	static ServerSocket openStreamPort() throws IOException {
		for (int p = 5000; p < 10000; p++) {
			try { return new ServerSocket(p, 50, local); } catch (IOException busy) { }
		}
		throw new IOException("no free four-digit port");
	}

	/** Reads a request header up to its blank line, byte by byte, so that what follows stays unread. */
	static String readHeader(InputStream in) throws IOException {
		StringBuilder h = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			h.append((char) c);
			if (h.length() >= 4 && h.substring(h.length() - 4).equals("\r\n\r\n")) break;
		}
		return h.toString();
	}

	static String param(String query, String name) {
		Matcher m = Pattern.compile("[?&]" + name + "\\s*=\\s*([^& ]*)").matcher(query);
		return m.find() ? m.group(1) : "";
	}

	/** A reply whose header is padded to exactly headerSize bytes, the app's fixed first read. */
	static byte[] reply(String status, String body, int headerSize) {
		String head = "HTTP/1.1 " + status + "\r\nContent-Length: " + String.format("%03d", body.length()) + "\nContent-type: text/plain\r\n";
		StringBuilder pad = new StringBuilder("Server: DVR stand-in");
		while (head.length() + pad.length() + 4 < headerSize) pad.append(' ');
		return (head + pad + "\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1);
	}

	static void serve(Socket s) {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String header = readHeader(in);
			if (header.isEmpty()) return;
			String line = header.substring(0, header.indexOf("\r\n"));
			String query = line.substring(line.indexOf(' ') + 1, line.lastIndexOf(" HTTP/")).trim();
			if (query.startsWith("/RS485Cmd.cgi")) {
				String command = hex(readCommand(socket, in));
				System.out.println("RS485 " + query + " : " + command + (closedByApp(socket, in) ? "" : " left open by the app"));
				out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				return;
			}
			System.out.println("REQ " + line);
			if (query.startsWith("/Login.cgi")) {
				if (!param(query, "Username").equals(user) || !param(query, "Password").equals(password)) {
					out.write("HTTP/1.1 202 Illegal user\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					return;
				}
				session = newSession();
				String id = product.equals("733") ? "733;" : product;
				out.write(reply("200 OK", "Session-ID=" + session + "\r\nProduct-ID=" + id + "\r\n", 143));
			} else if (query.startsWith("/Getdeviceinfo.cgi") && query.contains("&CH=")) {
				String body = "MID=1;MTYPE=" + mtype[0] + ";\r\n" + (product.equals("777W") ? "" : "MID=2;MTYPE=" + mtype[1] + ";\r\n");
				out.write(reply("200 OK", body, 142));
			} else if (query.startsWith("/Getdeviceinfo.cgi")) {
				StringBuilder body = new StringBuilder("LINKDEVICE=" + link + "\r\n" + (multich ? "MULTICH = 1\r\n" : ""));
				int n = link == 14 ? 16 : link == 20 ? 8 : 4;
				for (int ch = 1; ch <= n; ch++)
					body.append("SID=" + Integer.toHexString(ch) + ";STYPE=" + (ptz.contains(ch) ? 1 : 0) + ";SPROTOCOL=0;\r\n");
				out.write(reply("200 OK", body.toString(), 256));
			} else if (query.startsWith("/RequestStream.cgi")) {
				String body = "Stream-Port=" + streamPort + "\r\nDevice-ID0=" + devId + ";Device-Type0=" + devType + ";Baud-Rate0=9600\r\n";
				out.write(reply("200 OK", body, 147));
			} else if (query.startsWith("/SetChannel.cgi")) {
				channel = Integer.parseInt(param(query, "CH"));
				out.write(reply("200 OK", "CH=" + channel + "\r\n", 143));
			} else if (query.startsWith("/Getvideo.cgi")) {
				try {
					for (int count = 0; ; count++) {
						out.write(frame787(count));
						out.flush();
						Thread.sleep(200);
					}
				} catch (IOException closed) {
					System.out.println("END video stream closed by the app");
				}
			} else {
				out.write("HTTP/1.1 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			out.flush();
			if (!query.startsWith("/Getvideo.cgi"))
				System.out.println("END " + line + (closedByApp(socket, in) ? " closed by the app" : " left open by the app"));
		} catch (Exception e) {
		}
	}

	/** Whether the app closes its side of the connection within 400 ms of what it last sent or read. */
	static boolean closedByApp(Socket socket, InputStream in) {
		try {
			socket.setSoTimeout(400);
			while (in.read() != -1) { }
			return true;
		} catch (SocketTimeoutException open) {
			return false;
		} catch (IOException reset) {
			return true;
		}
	}

	/** The command bytes that follow an RS485 request's header, up to the app's close or a pause of 400 ms. */
	static byte[] readCommand(Socket socket, InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		socket.setSoTimeout(400);
		try {
			int c;
			while ((c = in.read()) != -1) b.write(c);
		} catch (SocketTimeoutException done) {
		}
		return b.toByteArray();
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x & 0xff));
		return s.toString();
	}

	static String newSession() {
		String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		SecureRandom r = new SecureRandom();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 30; i++) s.append(abc.charAt(r.nextInt(abc.length())));
		return s.toString();
	}

	/** A JPEG of the shown channel and a frame counter: SOI, then the segments after its APP0. */
	static byte[] jpeg(int count, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor((count % 50) / 50f, 0.5f, 0.9f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.BLACK);
		g.fillRect((count * 7) % w, h - 8, 12, 8);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 4));
		g.drawString(channel == 0 ? "ALL" : "CH " + channel, 6, h / 3);
		g.drawString("#" + count, 6, 2 * h / 3);
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", b);
		byte[] j = b.toByteArray();
		int skip = 2;
		if ((j[2] & 0xff) == 0xFF && (j[3] & 0xff) == 0xE0) skip = 4 + ((j[4] & 0xff) << 8 | (j[5] & 0xff));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(j, 0, 2);
		o.write(j, skip, j.length - skip);
		return o.toByteArray();
	}

	/** 787/732E frame: flag bytes, the extension fields they announce (size first, server time last), the JPEG. */
	static byte[] frame787(int count) throws IOException {
		byte[] jpg = backup ? new byte[0] : jpeg(count, 176, 72);
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		f.write(0x01 | (alarm ? 0x80 : 0));
		f.write(0x20 | (motion ? 0x01 : 0) | (backup ? 0x04 : 0) | (noSignal ? 0x10 : 0));
		f.write(0);
		f.write(0);
		f.write(new byte[] {(byte) jpg.length, (byte) (jpg.length >> 8), 0, 0});
		if (alarm) f.write(new byte[2]);
		if (motion) f.write(new byte[2]);
		Calendar c = Calendar.getInstance();
		int t = c.get(Calendar.SECOND) | c.get(Calendar.MINUTE) << 6 | c.get(Calendar.HOUR_OF_DAY) << 12
			| c.get(Calendar.DAY_OF_MONTH) << 17 | (c.get(Calendar.MONTH) + 1) << 22 | (c.get(Calendar.YEAR) - 2000) << 26;
		f.write(new byte[] {(byte) t, (byte) (t >> 8), (byte) (t >> 16), (byte) (t >> 24)});
		f.write(jpg);
		return f.toByteArray();
	}

	/** 733 stream: after "Command: Start Play", each frame as one or more packets. */
	static void serveStream733(Socket s) throws Exception {
		try (Socket socket = s) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String request = readHeader(in);
			while (!request.contains("Command: Start Play\r\n")) {
				int c = in.read();
				if (c == -1) return;
				request += (char) c;
			}
			System.out.println("STREAM Start Play");
			for (int count = 0; ; count++) {
				out.write(frame733(count));
				out.flush();
				Thread.sleep(200);
			}
		}
	}

	static final int PART = 3000;

	static byte[] frame733(int count) throws IOException {
		byte[] jpg = jpeg(count, 176, 144);
		byte[] data = new byte[jpg.length + (jpg.length & 1)];
		System.arraycopy(jpg, 0, data, 0, jpg.length);
		for (int i = 0; i < data.length; i += 2) {
			byte t = data[i];
			data[i] = data[i + 1];
			data[i + 1] = t;
		}
		int ext = alarm ? 2 : 0;
		ByteArrayOutputStream f = new ByteArrayOutputStream();
		for (int off = 0; off < data.length; off += PART) {
			int part = Math.min(PART, data.length - off);
			boolean first = off == 0;
			int size = 8 + ext + (first ? 4 + 28 + 72 : 0) + part;
			f.write(new byte[] {0, 0, (byte) size, (byte) ((size >> 8) & 0x3f), 0, 0, (byte) (alarm ? 0x04 : 0), 0});
			f.write(new byte[ext]);
			if (first) {
				f.write(new byte[] {0, 0, (byte) 0xD1, 0x01});
				int total = 4 + 28 + 72 + data.length;
				byte[] fh = new byte[28];
				fh[17] = 'S';
				fh[20] = (byte) (((total >> 8) & 0x07) | ((total >> 11) & 0x0f) << 4);
				fh[21] = (byte) ((total >> 15) & 0x7f);
				fh[23] = (byte) total;
				f.write(fh);
				f.write(new byte[72]);
			}
			f.write(data, off, part);
		}
		return f.toByteArray();
	}
}
