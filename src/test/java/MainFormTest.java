import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/** Jobs 1-8: the main form and the address book, kept in the record store "Data787". */
public class MainFormTest {

	@After
	public void stop() {
		Phone.stop();
	}

	static void put(V787MIDlet m, int id, String value) throws Exception {
		m.anRMS.setRecord(id, value.getBytes(), 0, value.length());
	}

	@Test
	public void startShowsTheSettingsOfRecords1To5() throws Exception {
		V787MIDlet m = Phone.startNew();
		assertEquals(5, m.anRMS.getNumRecords());
		put(m, 1, "0");
		put(m, 2, "127.0.0.1");
		put(m, 3, "8080");
		put(m, 4, "guest");
		put(m, 5, "secret");
		Phone.stop();

		Phone.start();
		Form f = (Form) Phone.current();
		assertEquals("Version:(005)", f.getTitle());
		assertEquals("Login", ((javax.microedition.lcdui.StringItem) f.get(0)).getText());
		assertArrayEquals(new String[] {"127.0.0.1", "8080", "guest", "secret"},
			new String[] {Phone.field(1), Phone.field(2), Phone.field(3), Phone.field(4)});
		assertArrayEquals(new String[] {"Exit", "Connect", "Address"}, Phone.labels());
	}
}
