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
import java.lang.reflect.Method;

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
		neither.m_CSImage.m_bAlarm = true;
		neither.RecieveImageString();
		assertFalse(neither.m_CSImage.m_bAlarm);
	}

	@Test
	public void eachFlagAddsItsFieldAndOnlyAJpegFrameWithASignalIsKept() throws Exception {
		byte[] jpeg = bytes(0xFF, 0xD8, 9, 8, 7, 6, 5);
		// 2031-11-07 23:05:59, bit-packed: seconds, minutes, hour, day, month, year - 2000
		int t = 59 | 5 << 6 | 23 << 12 | 7 << 17 | 11 << 22 | 31 << 26;
		byte[] allFields = join(new byte[16 + 2 + 1 + 1 + 4 + 1 + 2 + 2 + 2 + 1], bytes(t, t >> 8, t >> 16, t >> 24));
		Login login = login(join(
			frame(0x00, 0x04, new byte[0], new byte[0], 3),
			frame(0xFE, 0x01 | 0x02 | 0x08 | 0x20, allFields, jpeg),
			frame(0x00, 0x10, new byte[0], bytes(0xFF, 0xD8, 1)),
			frame(0x00, 0x00, new byte[0], bytes(1, 2, 3))));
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
}
