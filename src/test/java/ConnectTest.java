import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/** Jobs 9-12: Connect logs in to the DVR stand-in and shows its video on the screen for the device. */
public class ConnectTest {

	/** Waits until the screen has painted two different decoded frames of this size. */
	static void awaitVideo(Displayable screen, int width, int height) throws Exception {
		ShowImage image = (ShowImage) Phone.get(screen, "m_CSImage");
		Phone.await(() -> image.njpgx == width && image.njpgy == height, "a painted frame of " + width + "x" + height);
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
	public void a787ShowsItsVideoOnTheScreenForItsChannels() throws Exception {
		try (Dvr dvr = new Dvr("--product", "785E", "--link", "20", "--ptz", "3")) {
			DVR8CH screen = Phone.connect(dvr, DVR8CH.class);
			dvr.await("GET /Getdeviceinfo.cgi?Cookie=", "&RES=2&QUA=2 HTTP/1.1");
			dvr.await("GET /Getvideo.cgi?Cookie=", "&Mobile=1 HTTP/1.1");
			awaitVideo(screen, 176, 144);
			assertEquals(1, screen.m_CMessageData.n_stype[2]);
			assertEquals(0, screen.m_CMessageData.n_stype[1]);
			assertEquals(8, screen.m_CMessageData.n_sid[7]);
		}
	}

	@Test
	public void a732EShowsTheScreenThatChannel1sMtypePicks() throws Exception {
		try (Dvr dvr = new Dvr("--product", "732E", "--mtype", "7,2")) {
			DQR4CH screen = Phone.connect(dvr, DQR4CH.class);
			dvr.await("GET /Getdeviceinfo.cgi?Cookie=", "&RES=2&QUA=2&CH=1 HTTP/1.1");
			awaitVideo(screen, 176, 144);
			assertEquals(2, screen.m_CMessageData.n_mtype[1]);
		}
	}

	@Test
	public void a733ShowsItsStreamAtItsOwnScaleAndKeepsItAlive() throws Exception {
		try (Dvr dvr = new Dvr("--product", "733", "--devtype", "5", "--devid", "3")) {
			DMR9CH screen = Phone.connect(dvr, DMR9CH.class);
			dvr.await("GET /RequestStream.cgi?SessionID=");
			dvr.await("STREAM Start Play");
			awaitVideo(screen, 176, 144);
			assertEquals(3, screen.m_CMessageData.n_DeviceId);
			dvr.await("UDP keep-alive: Session:");
			assertTrue(screen.m_CSImage.m_bV733);
		}
	}

	@Test
	public void whatAFramesHeaderSaysShowsOnTheScreen() throws Exception {
		try (Dvr dvr = new Dvr("--alarm")) {
			DVR4CH screen = Phone.connect(dvr, DVR4CH.class);
			Phone.await(() -> screen.m_CSImage.m_bAlarm, "the alarm flag");
			String corner = screen.getWidth() + "," + screen.getHeight() + "," + (Graphics.BOTTOM | Graphics.RIGHT);
			assertTrue(Painted.paint(screen).images.contains(corner));
		}
		try (Dvr dvr = new Dvr("--nosignal")) {
			DVR4CH screen = Phone.connect(dvr, DVR4CH.class);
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
}
