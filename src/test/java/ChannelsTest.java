/*
 * Drives the running MIDlet through the channel and PTZ commands of the DVR screens, and checks
 * both the screen the app shows next and the lines the DVR process prints for each request. Each
 * test owns a Dvr in try-with-resources, and its close stops the MIDlet and kills the process, so
 * every test connects to a new store and server. Screens are rebuilt on each switch, so next waits
 * for a new instance and not for any screen of the right class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 15-18: PTZ and channel choice on the DVR's screens, and Exit from them. */
public class ChannelsTest {

	/**
	 * Compares by identity, so returning to a class that is already shown passes only once a newly
	 * built object has replaced old.
	 */
	static <T> T next(Class<T> type, Object old) {
		Phone.await(() -> type.isInstance(Phone.current()) && Phone.current() != old, "a new " + type.getSimpleName());
		return type.cast(Phone.current());
	}

	@Test
	public void ptzOnA787OpensThePtzScreenOnlyOnAPtzChannel() throws Exception {
		try (Dvr dvr = new Dvr("--link", "21", "--ptz", "3")) {
			DVR4CH dvrScreen = Phone.connect(dvr, DVR4CH.class);
			Phone.command("PTZ");
			Form set = Phone.screen(Form.class);
			assertEquals("Set Channal", set.getTitle());
			ChoiceGroup channels = (ChoiceGroup) set.get(0);
			assertEquals(4, channels.size());
			// Choosing index 2 of the four channels gives m_nCh 2 below, so the PTZ screen keeps
			// the chosen index unchanged.
			channels.setSelectedIndex(2, true);
			Phone.command("OK");
			PTZ ptz = Phone.screen(PTZ.class);
			assertEquals(2, ptz.m_nCh);
			dvr.await("RS485 /RS485Cmd.cgi?Control=787E&MASTER=1&Cookie=", " : 01390132");

			Phone.command("DVR");
			dvrScreen = next(DVR4CH.class, dvrScreen);
			dvr.await("RS485 /RS485Cmd.cgi?Control=787E&MASTER=1&Cookie=", " : 011a0132");

			Phone.command("PTZ");
			Phone.screen(Form.class);
			Phone.command("OK");
			// No channel is chosen this time, so OK takes the form's default choice, and the app
			// refuses it with this alert.
			assertEquals("PTZ number is not valid", Phone.screen(Alert.class).getString());
			Phone.command("Done");
			Phone.await(() -> Phone.current() instanceof DVR4CH, "the DVR screen");
		}
	}

	@Test
	public void channelNOnAMultiChannel787ShowsThatChannelsScreen() throws Exception {
		try (Dvr dvr = new Dvr("--link", "21", "--multich", "--ptz", "2")) {
			DVR4CH full = Phone.connect(dvr, DVR4CH.class);
			assertArrayEquals(new String[] {"Exit", "DVR", "Channel 1", "Channel 2", "Channel 3", "Channel 4"}, Phone.labels());
			ConnectTest.awaitVideo(full, 176, 144);
			Phone.command("Channel 2");
			dvr.await("REQ GET /SetChannel.cgi?Cookie=", "&CH=2 HTTP/1.1");
			assertTrue(dvr.await("END GET /SetChannel.cgi?Cookie=", "&CH=2 HTTP/1.1").endsWith(" closed by the app"));
			// Channel 2 opens the PTZ screen with m_nCh 1, one below the number in the label.
			assertEquals(1, Phone.screen(PTZ.class).m_nCh);
			Phone.command("Channel 3");
			dvr.await("&CH=3 HTTP/1.1");
			ConnectTest.awaitVideo(Phone.screen(CAMERA.class), 176, 144);
			Phone.command("DVR");
			dvr.await("&CH=0 HTTP/1.1");
			ConnectTest.awaitVideo(next(DVR4CH.class, full), 176, 144);
		}
	}

	@Test
	public void channel2OnA732eShowsTheScreenForItsMtype() throws Exception {
		try (Dvr dvr = new Dvr("--product", "732E", "--mtype", "4,5")) {
			DMR4CH first = Phone.connect(dvr, DMR4CH.class);
			ConnectTest.awaitVideo(first, 176, 144);
			Phone.command("Channel 2");
			// The parts must match the printed line exactly, and the 732E query has spaces around
			// = where the 787 query has none.
			dvr.await("REQ GET /SetChannel.cgi?Cookie=", "&CH = 2 HTTP/1.1");
			assertTrue(dvr.await("END GET /SetChannel.cgi?Cookie=", "&CH = 2 HTTP/1.1").endsWith(" closed by the app"));
			// The second --mtype value, 5, gives this screen for channel 2, just as the first
			// value, 4, gave DMR4CH.
			DMR9CH second = Phone.screen(DMR9CH.class);
			ConnectTest.awaitVideo(second, 176, 144);
			Phone.key(Canvas.KEY_NUM5);
			dvr.await(" : 05ffc002317f0132");
			Phone.command("Channel 1");
			dvr.await("&CH = 1 HTTP/1.1");
			next(DMR4CH.class, first);
		}
	}

	@Test
	public void exitFromAVideoScreenEndsTheMidletAndItsConnection() throws Exception {
		try (Dvr dvr = new Dvr()) {
			ConnectTest.awaitVideo(Phone.connect(dvr, DVR4CH.class), 176, 144);
			Phone.command("Exit");
			Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof V787MIDlet), "the MIDlet to end");
			dvr.await("END video stream closed by the app");
		}
	}
}
