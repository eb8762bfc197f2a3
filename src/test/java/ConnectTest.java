/*
 * Logs in through the main form's Connect command against a DVR process and checks the outcome. A
 * refused or missing login gives an alert, and a good one gives the video screen whose class the
 * DVR's product, link and mtype pick, with frames being painted. Two tests kill the process
 * mid-stream and start a new one on the same port, then expect the app to log in again by itself
 * without piling up threads. The last test answers FirstLogin from a bare socket, once with each
 * failing HTTP status.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Jobs 9-12: Connect logs in to the DVR stand-in and shows its video on the screen for the device. */
public class ConnectTest {

	/** Waits until the screen has painted a frame of this size, then until the next frame is decoded. */
	static void awaitVideo(Displayable screen, int width, int height) throws Exception {
		ShowImage image = (ShowImage) Phone.get(screen, "m_CSImage");
		Phone.await(() -> image.njpgx == width && image.njpgy == height, "a painted frame of " + width + "x" + height);
		// The second wait passes only once DBuffer.n_i moves away from the value read here, after
		// the size is already right.
		int seen = image.DBuffer.n_i;
		Phone.await(() -> image.DBuffer.n_i != seen, "the next frame");
	}

	@Test
	public void aWrongPasswordShowsIllegalUser() throws Exception {
		try (Dvr dvr = new Dvr("--product", "787E")) {
			Phone.startNew();
			Phone.type("127.0.0.1", "" + dvr.port, "admin", "wrong");
			Phone.command("Connect");
			Alert alert = Phone.screen(Alert.class);
			assertEquals("Illegal user", alert.getString());
			dvr.await("Login.cgi?Username=admin&Password=wrong");
		}
	}

	@Test
	public void a787ShowsItsVideoOnTheScreenForItsChannelsAndLogsInAgainWhenTheStreamBreaks() throws Exception {
		// Not in try-with-resources because this process is killed below, and the second Dvr, on
		// the same port, is the one whose close stops the MIDlet.
		Dvr dvr = new Dvr("--product", "785E", "--link", "20", "--ptz", "3");
		DVR8CH screen = Phone.connect(dvr, DVR8CH.class);
		dvr.await("GET /Getdeviceinfo.cgi?Cookie=", "&RES=2&QUA=2 HTTP/1.1");
		dvr.await("GET /Getvideo.cgi?Cookie=", "&Mobile=1 HTTP/1.1");
		awaitVideo(screen, 176, 144);
		assertEquals(1, screen.m_CMessageData.n_stype[2]);
		assertEquals(0, screen.m_CMessageData.n_stype[1]);
		assertEquals(8, screen.m_CMessageData.n_sid[7]);

		// waitFor makes sure the process is gone and its port is released before a new one is
		// started on that port.
		dvr.process.destroy();
		dvr.process.waitFor();
		// Counted after the old process is gone, so the check below lets the retries made while
		// the new one starts add fewer than 20 threads.
		int threads = Thread.getAllStackTraces().size();
		try (Dvr again = new Dvr(dvr.port, "--product", "785E", "--link", "20")) {
			assertTrue("the retries while the DVR was down left no threads behind", Thread.getAllStackTraces().size() < threads + 20);
			// The cookie is read when this line runs, so it is whatever MessageData holds once the
			// app has logged in again.
			again.await("GET /Getvideo.cgi?Cookie=" + screen.m_CMessageData.m_strCookie);
			awaitVideo(Phone.current(), 176, 144);
		}
	}

	@Test
	public void a732EOr777WShowsTheScreenThatChannel1sMtypePicks() throws Exception {
		// The first --mtype value, 7, picks DQR4CH, while n_mtype[1] holds the second value, 2.
		try (Dvr dvr = new Dvr("--product", "732E", "--mtype", "7,2")) {
			DQR4CH screen = Phone.connect(dvr, DQR4CH.class);
			dvr.await("GET /Getdeviceinfo.cgi?Cookie=", "&RES=2&QUA=2&CH=1 HTTP/1.1");
			awaitVideo(screen, 176, 144);
			assertEquals(2, screen.m_CMessageData.n_mtype[1]);
		}
		try (Dvr dvr = new Dvr("--product", "777W", "--mtype", "3")) {
			DVRBASIC4CH screen = Phone.connect(dvr, DVRBASIC4CH.class);
			awaitVideo(screen, 176, 144);
			assertEquals(0, screen.m_CMessageData.n_mtype[1]);
		}
	}

	@Test
	public void a733ShowsItsStreamAtItsOwnScaleKeepsItAliveAndLogsInAgainWhenItBreaks() throws Exception {
		Dvr dvr = new Dvr("--product", "733", "--devtype", "5", "--devid", "3");
		DMR9CH screen = Phone.connect(dvr, DMR9CH.class);
		// A 733 asks for its stream with RequestStream.cgi and a SessionID, instead of
		// Getvideo.cgi with a cookie.
		dvr.await("GET /RequestStream.cgi?SessionID=");
		dvr.await("STREAM Start Play");
		awaitVideo(screen, 176, 144);
		assertEquals(3, screen.m_CMessageData.n_DeviceId);
		dvr.await("UDP keep-alive: Session:");
		assertTrue(screen.m_CSImage.m_bV733);

		dvr.process.destroy();
		dvr.process.waitFor();
		int threads = Thread.getAllStackTraces().size();
		try (Dvr again = new Dvr(dvr.port, "--product", "733", "--devtype", "5", "--devid", "3")) {
			assertTrue("the retries while the DVR was down left no threads behind", Thread.getAllStackTraces().size() < threads + 20);
			again.await("STREAM Start Play");
			awaitVideo(Phone.current(), 176, 144);
			// The keep-alive of the new session carries the cookie that the screen's MessageData
			// holds at this point.
			again.await("UDP keep-alive: Session: " + screen.m_CMessageData.m_strCookie);
		}
	}

	@Test
	public void whatAFramesHeaderSaysShowsOnTheScreen() throws Exception {
		try (Dvr dvr = new Dvr("--alarm")) {
			DVR4CH screen = Phone.connect(dvr, DVR4CH.class);
			Phone.await(() -> screen.m_CSImage.m_bAlarm, "the alarm flag");
			// Matches the x,y,anchor record that Painted keeps for an image anchored at the
			// screen's bottom-right corner.
			String corner = screen.getWidth() + "," + screen.getHeight() + "," + (Graphics.BOTTOM | Graphics.RIGHT);
			assertTrue(Painted.paint(screen).images.contains(corner));
		}
		try (Dvr dvr = new Dvr("--nosignal")) {
			DVR4CH screen = Phone.connect(dvr, DVR4CH.class);
			// m_bHeader_No_Signal is static on Login, so it is read from the class and not from
			// the screen.
			Phone.await(() -> Login.m_bHeader_No_Signal, "the no-signal flag");
			Painted painted = Painted.paint(screen);
			assertTrue(painted.texts.contains("VideoLoss!"));
			assertEquals(5, painted.images.size());
		}
		try (Dvr dvr = new Dvr("--backup")) {
			DVR4CH screen = Phone.connect(dvr, DVR4CH.class);
			Phone.await(() -> screen.m_CMessageData.b_downloadmessenge, "the backup flag");
			assertTrue(Painted.paint(screen).texts.contains("Network backup, m_bStop video!!"));
		}
	}

	/** Where no DVR answers, FirstLogin tries again a few times, then shows "Off-Line". */
	@Test
	public void aPortWithNoDvrShowsOffLine() throws Exception {
		Phone.startNew();
		// freePort only checks that the port could be bound a moment ago, and nothing is started
		// on it here.
		Phone.type("127.0.0.1", "" + Dvr.freePort(), "admin", "admin");
		Phone.command("Connect");
		assertEquals("Off-Line", Phone.screen(Alert.class).getString());
		Phone.stop();
	}

	/** FirstLogin's rule: a status other than 200 shows its own alert; one it does not know, the general one. */
	@Test
	public void eachLoginStatusShowsItsAlert() throws Exception {
		// The last pair, 299, is a status with no alert of its own, so it gets the general one.
		String[][] codes = {{"201", "Too many user login"}, {"202", "Illegal user"}, {"203", "No 'Option' argument for system config"},
			{"204", "Rs485 command error."}, {"205", "Upgrade firmware m_bChecksum error"}, {"206", "None firmware Content Length"},
			{"207", "None firmware buffer"}, {"208", "Burnning firmware now"}, {"209", "User level too low"}, {"299", "Login procedure failed"}};
		V787MIDlet midlet = Phone.startNew();
		try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
			MessageData data = new MessageData();
			data.m_strIp = "127.0.0.1";
			data.m_strPort = "" + server.getLocalPort();
			for (String[] code : codes) {
				// One thread per status accepts a single connection, reads the request up to its
				// blank line and answers with a bare status line. Its exceptions are dropped, so a
				// failure only shows as the wait below timing out.
				Thread reply = new Thread(() -> {
					try (Socket s = server.accept()) {
						BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
						while (!request.readLine().isEmpty()) { }
						s.getOutputStream().write(("HTTP/1.1 " + code[0] + " Refused\r\n\r\n").getBytes());
					} catch (Exception e) {
					}
				});
				reply.start();
				new Login(midlet, "admin", "admin", new RecieveBuffer(), new ShowImage(new DecodeBuffer()), data).FirstLogin();
				// Waiting on the alert's text, and not just on an Alert, stops the previous
				// status's alert from passing this round.
				Phone.await(() -> Phone.current() instanceof Alert && ((Alert) Phone.current()).getString().equals(code[1]), code[1]);
			}
		} finally {
			Phone.stop();
		}
	}
}
