/*
 * Connects to a DVR set up so that Connect opens a given screen class, then sends that screen a
 * key and a tap and waits for the DVR to print an RS485 request with the expected query and bytes.
 * drive also paints the screen through Painted to check which bottom-row cell is drawn selected,
 * and that no request connection was reported left open. Further tests cover the PTZ screen
 * reached by command, screens that send nothing, taps on the PTZ picture, each cell of DMR16CH's
 * bottom row and the 733 Command= format.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 14: the keys and taps of each device screen send that screen's RS485 command to the DVR. */
public class ScreensTest {
	static final String DVR787 = "/RS485Cmd.cgi?Control=787E&MASTER=1&Cookie=";
	/**
	 * The 732E form of the query adds CH=0, and the PTZ form below also has MASTER=0 in place of
	 * 1.
	 */
	static final String DVR732 = "/RS485Cmd.cgi?Control=787E&CH=0&MASTER=1&Cookie=";
	static final String PTZ_CH0 = "/RS485Cmd.cgi?Control=787E&CH=0&MASTER=0&Cookie=";

	/** Key 5 on the first icon, then a tap on the second cell of the bottom row, which is drawn selected; each command's connection is closed. */
	static void drive(Dvr dvr, Canvas screen, String query, String keyBytes, String tapBytes) throws Exception {
		Phone.key(Canvas.KEY_NUM5);
		dvr.await("RS485 " + query, " : " + keyBytes);
		// x = 21 falls in the second 14-pixel cell, whose selected icon Painted then records at x
		// 14 and at the screen's height.
		Phone.tap(21, screen.getHeight() - 7);
		dvr.await("RS485 " + query, " : " + tapBytes);
		assertEquals("[14," + screen.getHeight() + "]", Painted.paint(screen).selected.toString());
		assertNull(dvr.find("left open"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachScreensKeysAndTapsSendItsCommand() throws Exception {
		// Each row holds the DVR arguments, the screen class that Connect must open, the query,
		// and the bytes expected for key 5 and for the tap.
		Object[][] screens = {
			{new String[] {"--link", "21"}, DVR4CH.class, DVR787, "01370132", "01380132"},
			{new String[] {"--link", "20"}, DVR8CH.class, DVR787, "01370132", "01380132"},
			{new String[] {"--link", "14"}, DVR16CH.class, DVR787, "01370132", "01410132"},
			{new String[] {"--product", "732E", "--mtype", "2,0"}, DVRFULL4CH.class, DVR732, "05ffc001317f0132", "05ffc001327f0132"},
			{new String[] {"--product", "732E", "--mtype", "3,0"}, DVRBASIC4CH.class, DVR732, "05ffc001317f0132", "05ffc001327f0132"},
			{new String[] {"--product", "732E", "--mtype", "4,0"}, DMR4CH.class, DVR732, "05ffc001317f0132", "05ffc001327f0132"},
			{new String[] {"--product", "732E", "--mtype", "5,0"}, DMR9CH.class, DVR732, "05ffc001317f0132", "05ffc001327f0132"},
			{new String[] {"--product", "732E", "--mtype", "6,0"}, DMR16CH.class, DVR732, "05ffc001317f0132", "05ffc001437f0132"},
			{new String[] {"--product", "732E", "--mtype", "7,0"}, DQR4CH.class, DVR732, "05ffc001317f0132", "05ffc001327f0132"},
			{new String[] {"--product", "732E", "--mtype", "8,0"}, PTZ732E.class, PTZ_CH0, "07d0013c5000005d0132", "07d0013c500b00680132"},
			{new String[] {"--product", "732E", "--mtype", "9,0"}, MPEG2DVR4CH.class, DVR732, "05ffc001317f0132", "05ffc001327f0132"},
		};
		for (Object[] s : screens)
			try (Dvr dvr = new Dvr((String[]) s[0])) {
				// Each row gets a new Dvr. Its close stops the MIDlet, and connect starts the next
				// run on an empty store.
				drive(dvr, Phone.connect(dvr, (Class<Canvas>) s[1]), (String) s[2], (String) s[3], (String) s[4]);
			}
		try (Dvr dvr = new Dvr("--ptz", "1")) {
			Phone.connect(dvr, DVR4CH.class);
			Phone.command("PTZ");
			Phone.screen(javax.microedition.lcdui.Form.class);
			// OK with the default channel opens the PTZ screen when the DVR runs with --ptz 1.
			Phone.command("OK");
			drive(dvr, Phone.screen(PTZ.class), PTZ_CH0, "07d0013c5000005d0132", "07d0013c500b00680132");
		}
		for (Class<? extends Canvas> plain : new Class[] {CAMERA.class, DVR1CH.class})
			try (Dvr dvr = new Dvr("--product", "732E", "--mtype", plain == CAMERA.class ? "0" : "1")) {
				Canvas screen = Phone.connect(dvr, plain);
				Phone.key(Canvas.KEY_NUM5);
				Phone.tap(7, screen.getHeight() - 7);
				// Nothing is expected, so a fixed second passes before the check that no RS485
				// line was printed at all.
				Phone.sleep(1000);
				assertNull(dvr.find("RS485"));
			}
	}

	/** The picture is drawn from the screen's left edge: a tap on it sends the cell of its 16 x 12 grid, one right of it nothing. */
	@Test
	public void aTapOnThePtzPictureSendsTheCellOfThePicture() throws Exception {
		try (Dvr dvr = new Dvr()) {
			Phone.startNew();
			MessageData data = new MessageData();
			data.m_strIp = "127.0.0.1";
			data.m_strPort = "" + dvr.port;
			ShowImage picture = new ShowImage(new DecodeBuffer());
			picture.njpgx = 96;
			picture.njpgy = 72;
			PTZ ptz = new PTZ(picture, data);
			// The picture is 96 pixels wide from the left edge, so x = 120 is outside it and must
			// send nothing. A 16 x 12 grid over 96 x 72 pixels makes each cell 6 by 6.
			ptz.pointerPressed(120, 30);
			ptz.pointerPressed(20, 30);
			dvr.await("RS485 ", " : 07d0003c524200a00132");
			Phone.sleep(1000);
			// After a second exactly one command has arrived, so the press outside the picture
			// sent nothing.
			assertEquals(1, dvr.count("RS485"));
		}
	}

	@Test
	public void eachCellOfDmr16chsBottomRowSendsTheIconDrawnThere() throws Exception {
		String[] bytes = {"42", "43", "44", "45", "46", "47", "61", "62", "63", "70"};
		try (Dvr dvr = new Dvr("--product", "732E", "--mtype", "6")) {
			DMR16CH screen = Phone.connect(dvr, DMR16CH.class);
			for (int k = 0; k < 10; k++) {
				// The centre of cell k is at 14k + 7, and its selected icon is recorded at 14k.
				// For k = 3, a tap at 49 selects 42.
				Phone.tap(14 * k + 7, screen.getHeight() - 7);
				dvr.await("RS485 " + DVR732, " : 05ffc001" + bytes[k] + "7f0132");
				assertEquals("[" + 14 * k + "," + screen.getHeight() + "]", Painted.paint(screen).selected.toString());
			}
		}
	}

	@Test
	public void ptz732eOnA732eTakesTheCommandSetOfItsMtype() throws Exception {
		try (Dvr dvr = new Dvr("--product", "732E", "--mtype", "8")) {
			PTZ732E screen = Phone.connect(dvr, PTZ732E.class);
			Phone.tap(91, screen.getHeight() - 7);
			dvr.await("RS485 " + PTZ_CH0, " : 07d0013c4bffef460132");
			Phone.key(Canvas.KEY_NUM6);
			Phone.key(Canvas.KEY_NUM5);
			dvr.await("RS485 " + PTZ_CH0, " : 07d0013c4bf7ff4e0132");
		}
	}

	/** On a 733 each Command= holds the ten bytes that follow the header, two hex digits each. */
	@Test
	public void ptz732eOnA733WritesEachCommandByteAsTwoHexDigits() throws Exception {
		// A negative y counts up from the bottom edge, so -7 taps at height - 7; the first pair is
		// absolute.
		int[][] taps = {{100, 140}, {77, -7}, {91, -7}, {63, -7}, {91, -7}};
		for (String type : new String[] {"8", "18"})
			try (Dvr dvr = new Dvr("--product", "733", "--devtype", type)) {
				PTZ732E screen = Phone.connect(dvr, PTZ732E.class);
				ConnectTest.awaitVideo(screen, 176, 144);
				for (int[] t : type.equals("8") ? new int[][] {taps[0], taps[1], taps[2]} : new int[][] {taps[3], taps[4]}) {
					// Counting before each tap and waiting for the count to grow keeps one tap's
					// command from being taken for the next one's.
					int sent = dvr.count("RS485");
					Phone.tap(t[0], t[1] < 0 ? screen.getHeight() + t[1] : t[1]);
					Phone.await(() -> dvr.count("RS485") > sent, "the command");
				}
				for (String line : dvr.lines)
					if (line.startsWith("RS485 ")) {
						// The text between Command= and &SessionID= must equal what the DVR
						// printed after the colon, and 20 hex digits make ten bytes.
						String hex = line.substring(line.indexOf("Command=") + 8, line.indexOf("&SessionID="));
						assertEquals(line, line.substring(line.indexOf(" : ") + 3), hex);
						assertEquals(20, hex.length());
					}
			}
	}
}
