/*
 * Feeds hand-built byte streams to Login's frame readers by replacing its private input stream,
 * then checks the flags, times and frames they leave behind. It also runs Decode on a real JPEG
 * and checks the order and the limit of RecieveBuffer and DecodeBuffer. One MIDlet, started before
 * the first test and stopped after the last, serves every Login made here. frame builds the
 * 787/732E layout with a 16-bit little-endian size, and packet builds the 733 layout with a 14-bit
 * size in its header.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the video jobs rest on: Login's stream reading, Decode and the two buffers. */
public class StreamTest {
	static V787MIDlet midlet;

	@BeforeClass
	public static void start() {
		midlet = Phone.startNew();
	}

	@AfterClass
	public static void stop() {
		Phone.stop();
	}

	/** A Login whose connection reads these bytes; the end of them ends the reading. */
	static Login login(byte[] stream) throws Exception {
		Login login = new Login(midlet, "admin", "admin", new RecieveBuffer(), new ShowImage(new DecodeBuffer()), new MessageData());
		Field is = Login.class.getDeclaredField("is");
		is.setAccessible(true);
		// Reading the last byte sets m_bStop, so the reader stops at the end of the bytes instead
		// of waiting for more.
		is.set(login, new DataInputStream(new ByteArrayInputStream(stream) {
			public synchronized int read(byte[] b, int off, int len) {
				int n = super.read(b, off, len);
				if (available() == 0) login.m_bStop = true;
				return n;
			}
		}));
		return login;
	}

	static byte[] bytes(int... b) {
		byte[] r = new byte[b.length];
		// The cast keeps the low 8 bits, so 0xFF becomes byte -1.
		for (int i = 0; i < b.length; i++) r[i] = (byte) b[i];
		return r;
	}

	static byte[] join(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) o.write(p, 0, p.length);
		return o.toByteArray();
	}

	/** A 787/732E frame: two flag bytes and two more, the size field, the other fields, the JPEG. */
	static byte[] frame(int flags0, int flags1, byte[] fields, byte[] jpeg, int size) {
		// Bit 0 of the first flag byte is always set. The size goes little-endian into bytes 4 and
		// 5, so 300 is written as 44, 1.
		return join(bytes(flags0 | 0x01, flags1, 0, 0), bytes(size, size >> 8, 0, 0), fields, jpeg);
	}

	static byte[] frame(int flags0, int flags1, byte[] fields, byte[] jpeg) {
		return frame(flags0, flags1, fields, jpeg, jpeg.length);
	}

	@Test
	public void theAlarmTriggerAndMotionFlagsSetTheAlarmAndNeitherClearsIt() throws Exception {
		byte[] jpeg = bytes(0xFF, 0xD8, 1, 2);
		Login trigger = login(frame(0x80, 0x00, new byte[2], jpeg));
		trigger.RecieveImageString();
		assertTrue(trigger.m_CSImage.m_bAlarm);

		Login motion = login(frame(0x00, 0x01, new byte[2], jpeg));
		motion.RecieveImageString();
		assertTrue(motion.m_CSImage.m_bAlarm);

		Login neither = login(frame(0x00, 0x00, new byte[0], jpeg));
		// Set to true first, so the test can see that a frame with neither flag clears it.
		neither.m_CSImage.m_bAlarm = true;
		neither.RecieveImageString();
		assertFalse(neither.m_CSImage.m_bAlarm);
	}

	@Test
	public void eachFlagAddsItsFieldAndOnlyAJpegFrameWithASignalIsKept() throws Exception {
		byte[] jpeg = bytes(0xFF, 0xD8, 9, 8, 7, 6, 5);
		// 2031-11-07 23:05:59, bit-packed: seconds, minutes, hour, day, month, year - 2000
		int t = 59 | 5 << 6 | 23 << 12 | 7 << 17 | 11 << 22 | 31 << 26;
		// The bit-packed time t is written least significant byte first, after 32 zero bytes for
		// the other fields, 36 bytes in all.
		byte[] allFields = join(new byte[16 + 2 + 1 + 1 + 4 + 1 + 2 + 2 + 2 + 1], bytes(t, t >> 8, t >> 16, t >> 24));
		// Of these four frames only the second one's JPEG should reach the buffer. The fourth,
		// whose payload does not begin with FF D8, leaves its message.
		Login login = login(join(
			frame(0x00, 0x04, new byte[0], new byte[0], 3),
			frame(0xFE, 0x01 | 0x02 | 0x08 | 0x20, allFields, jpeg),
			frame(0x00, 0x10, new byte[0], bytes(0xFF, 0xD8, 1)),
			frame(0x00, 0x00, new byte[0], bytes(1, 2, 3))));
		// str_Messenge is static, so it is cleared here to see only this run's message.
		ShowImage.str_Messenge = "";
		login.RecieveImageString();

		RecieveBuffer kept = (RecieveBuffer) Phone.get(login, "RBuffer");
		assertArrayEquals(jpeg, kept.b_RecieveBuffer[0]);
		assertNull(kept.b_RecieveBuffer[1]);
		assertEquals("not FF D8", ShowImage.str_Messenge);
		assertArrayEquals(new String[] {"2031", "11", "07", "23", "05", "59"}, new String[] {login.m_strServerTime_Year,
			login.m_strServerTime_Month, login.m_strServerTime_Day, login.m_strServerTime_Hour, login.m_strServerTime_Min, login.m_strServerTime_Sec});
		assertFalse(Login.m_bHeader_No_Signal);
	}

	/** A 733 packet: the 8-byte header with the packet size and flags, then the rest. */
	static byte[] packet(int flags6, int flags7, byte[]... rest) {
		byte[] body = join(rest);
		int size = 8 + body.length;
		// For a body of 15146 bytes, the size 15154 is written as 0x32, 0x3B; the mask keeps only
		// 6 bits of the high byte.
		return join(bytes(0, 0, size, size >> 8 & 0x3f, 0, 0, flags6, flags7), body);
	}

	@Test
	public void a733FrameIsReadPastEachExtensionAndSkippedPacketOverSeveralPacketsAndUnswapped() throws Exception {
		byte[] data = new byte[40000];
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7 + i / 256);
		byte[] wire = data.clone();
		// Each pair of bytes is swapped on the wire, and the reader must swap it back to give
		// data.
		for (int i = 0; i < wire.length; i += 2) {
			wire[i] = data[i + 1];
			wire[i + 1] = data[i];
		}
		// 0x04 alarm 2 + 0x80 16, 0x01 1; sticker 4 + 3; privacy 4 + 4 + 5 (its length in bytes 2-3); OSD 1 + 2
		byte[] ext = join(new byte[19], bytes(0, 3, 0, 0), new byte[3], bytes(0, 4, 0, 0), bytes(0, 0, 5, 0), new byte[5], bytes(2), new byte[2]);
		int total = 4 + 28 + 72 + data.length;
		byte[] frameHeader = new byte[28];
		frameHeader[17] = 'S';
		// Bits 8-10 and bits 11-14 of the total share byte 20, bits 15-21 go in byte 21 and the
		// low byte goes in byte 23. The total 4 + 28 + 72 + 40000 = 40104 is stored as 0x34, 1 and
		// 0xA8.
		frameHeader[20] = (byte) ((total >> 8 & 0x07) | (total >> 11 & 0x0f) << 4);
		frameHeader[21] = (byte) (total >> 15 & 0x7f);
		frameHeader[23] = (byte) total;
		// The 40000 data bytes are split over three packets as 15000, 16000 and 9000 bytes.
		int[] parts = {0, 15000, 31000, 40000};
		// the frame goes on in packets whose header is as long as the first one's: 8 + 42 = 50 bytes
		byte[] stream = join(
			packet(0, 0, bytes(0, 1, 0, 0), new byte[100]),
			packet(0x84, 0xE1, ext, bytes(0, 0, 0xD1, 0x01), frameHeader, new byte[72], Arrays.copyOfRange(wire, 0, parts[1])),
			packet(0, 0, new byte[42], Arrays.copyOfRange(wire, parts[1], parts[2])),
			packet(0, 0, new byte[42], Arrays.copyOfRange(wire, parts[2], parts[3])));
		Login login = login(stream);
		login.RecieveImageString733();

		assertEquals(50, login.m_nHeaderLength);
		assertTrue(login.m_CSImage.m_bAlarm);
		RecieveBuffer kept = (RecieveBuffer) Phone.get(login, "RBuffer");
		assertEquals(data.length, kept.n_num[0]);
		// The buffer may be longer than the frame, so only its first n_num[0] bytes are compared.
		assertArrayEquals(data, Arrays.copyOf(kept.b_RecieveBuffer[0], data.length));
	}

	/** A frame with no 'S' extension is kept whole; a stream that ends inside the next packet's marker ends the reading. */
	@Test(timeout = 10000)
	public void a733FrameWithNoExtensionIsKeptAndAStreamThatEndsInAMarkerEnds() throws Exception {
		byte[] data = bytes(1, 2, 3, 4, 5, 6);
		byte[] frameHeader = new byte[28];
		// 4 + 28 + 6 = 38 fits in the low byte, so the higher size bytes stay zero.
		frameHeader[23] = (byte) (4 + 28 + data.length);
		// Next come an empty packet and two stray bytes. The timeout fails the test if the reader
		// waits on the cut-off marker instead of ending.
		Login login = login(join(packet(0, 0, bytes(0, 0, 0xD1, 0x01), frameHeader, bytes(2, 1, 4, 3, 6, 5)), packet(0, 0), bytes(0, 0)));
		login.RecieveImageString733();

		RecieveBuffer kept = (RecieveBuffer) Phone.get(login, "RBuffer");
		assertArrayEquals(data, kept.b_RecieveBuffer[0]);
	}

	@Test
	public void decodeRebuildsAFrameIntoAnImageOfItsSize() throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		byte[] j = jpg.toByteArray();
		// Bytes 4 and 5 hold the length of the segment after FF D8, counted from byte 4, so app0
		// is where the next segment starts. The frame keeps FF D8 and drops that first segment.
		int app0 = 4 + ((j[4] & 0xff) << 8 | (j[5] & 0xff));
		byte[] frame = join(bytes(0xFF, 0xD8), Arrays.copyOfRange(j, app0, j.length));
		RecieveBuffer in = new RecieveBuffer();
		DecodeBuffer out = new DecodeBuffer();
		Decode decode = new Decode(in, out);
		Thread t = new Thread(decode);
		t.setDaemon(true);
		t.start();
		in.addBuffer(frame, frame.length);
		// delBuffer waits until Decode has put an image there, and m_bStop is set only after that.
		Image image = out.delBuffer();
		decode.m_bStop = true;
		assertEquals(40, image.getWidth());
		assertEquals(30, image.getHeight());
	}

	@Test(timeout = 10000)
	public void theBuffersGiveFramesInTheirOrderAndAFullOneWaits() throws Exception {
		RecieveBuffer frames = new RecieveBuffer();
		DecodeBuffer images = new DecodeBuffer();
		byte[][] f = new byte[5][];
		Image[] im = new Image[5];
		for (int i = 0; i < 5; i++) {
			f[i] = new byte[] {(byte) i};
			im[i] = Image.createImage(1, 1);
		}
		// After three frames go in and one comes out, the fourth fits and the fifth must wait, so
		// each buffer holds at most three.
		for (int i = 0; i < 3; i++) {
			frames.addBuffer(f[i], 1);
			images.addBuffer(im[i]);
		}
		// For the arrays, assertEquals passes only when the very same object comes back, because
		// Object.equals compares arrays by identity.
		assertEquals(f[0], frames.delBuffer());
		assertEquals(im[0], images.delBuffer());
		frames.addBuffer(f[3], 1);
		images.addBuffer(im[3]);
		Thread fifth = new Thread(() -> {
			frames.addBuffer(f[4], 1);
			images.addBuffer(im[4]);
		});
		fifth.start();
		Thread.sleep(300);
		// Still alive after 300 ms, so the fifth add is waiting for room.
		assertTrue(fifth.isAlive());
		// Taking items out in order frees room, so the blocked thread finishes and its items come
		// out last.
		for (int i = 1; i < 5; i++) {
			assertEquals(f[i], frames.delBuffer());
			assertEquals(im[i], images.delBuffer());
		}
	}
}
