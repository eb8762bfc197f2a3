/*
 * Checks the main form and the address book against the record store that the MIDlet keeps. Record
 * 1 holds the number of entries and records 2 to 5 the last-used IP, port, user and password.
 * Entry k of the book fills records 5k+1 to 5k+5 as name, IP, port, user and password. Tests write
 * records directly, restart the MIDlet so it reads them, then drive the commands and read the
 * forms back by item position; each test ends with the MIDlet stopped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;

import org.junit.After;
import org.junit.Test;

/** Jobs 1-8: the main form and the address book, kept in the record store "Data787". */
public class MainFormTest {

	@After
	public void stop() {
		Phone.stop();
	}

	static void put(V787MIDlet m, int id, String value) throws Exception {
		// The byte count is the string's length, which matches getBytes only for single-byte
		// characters, as in these ASCII values.
		m.anRMS.setRecord(id, value.getBytes(), 0, value.length());
	}

	@Test
	public void startShowsTheSettingsOfRecords1To5() throws Exception {
		V787MIDlet m = Phone.startNew();
		// A new store is created holding its five main records.
		assertEquals(5, m.anRMS.getNumRecords());
		put(m, 1, "0");
		put(m, 2, "127.0.0.1");
		put(m, 3, "8080");
		put(m, 4, "guest");
		put(m, 5, "secret");
		Phone.stop();

		// Starting again reads the store from the file that the first run wrote.
		Phone.start();
		assertEquals("Version:(005)", ((Form) Phone.current()).getTitle());
		assertArrayEquals(new String[] {"Login", "127.0.0.1", "8080", "guest", "secret"}, main());
		assertArrayEquals(new String[] {"Exit", "Connect", "Address"}, Phone.labels());
	}

	@Test
	public void exitSavesTheFormForTheNextStart() throws Exception {
		Phone.startNew();
		Phone.type("127.0.0.5", "8081", "user1", "pass1");
		Phone.command("Exit");
		// Exit ends the MIDlet from inside the app, and start below must not run before it is
		// gone.
		Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof V787MIDlet), "the MIDlet to end");

		Phone.start();
		assertArrayEquals(new String[] {"Login", "127.0.0.5", "8081", "user1", "pass1"}, main());
	}

	static final String[] OFFICE = {"office", "127.0.0.2", "8002", "u2", "p2"}, HOME = {"home", "127.0.0.3", "8003", "u3", "p3"},
		SHOP = {"shop", "127.0.0.4", "8004", "u4", "p4"};

	/** A store whose last-used settings are 127.0.0.1:8001 and whose address book holds these entries, then Address. */
	static V787MIDlet book(String[]... entries) throws Exception {
		V787MIDlet m = Phone.startNew();
		put(m, 1, "" + entries.length);
		String[] last = {"127.0.0.1", "8001", "u1", "p1"};
		for (int i = 0; i < 4; i++) put(m, 2 + i, last[i]);
		// Appended records follow the five main ones, so the first entry gets ids 6 to 10.
		for (String[] e : entries)
			for (String v : e) m.anRMS.addRecord(v.getBytes(), 0, v.length());
		Phone.stop();
		m = Phone.start();
		Phone.command("Address");
		awaitTitle("Address Book");
		return m;
	}

	static String[] list() {
		ChoiceGroup c = (ChoiceGroup) ((Form) Phone.current()).get(0);
		String[] s = new String[c.size()];
		for (int i = 0; i < s.length; i++) s[i] = c.getString(i);
		return s;
	}

	static void choose(int index) {
		((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(index, true);
	}

	static String[] entry(V787MIDlet m, int k) throws Exception {
		String[] e = new String[5];
		// For k = 2 this reads records 11 to 15, and k = 0 gives the main records 1 to 5.
		for (int i = 0; i < 5; i++) e[i] = new String(m.anRMS.getRecord(5 * k + 1 + i));
		return e;
	}

	static String[] form() {
		Form f = (Form) Phone.current();
		String[] s = new String[f.size()];
		for (int i = 0; i < s.length; i++) s[i] = ((TextField) f.get(i)).getString();
		return s;
	}

	static void fill(String... values) {
		Form f = (Form) Phone.current();
		for (int i = 0; i < values.length; i++) ((TextField) f.get(i)).setString(values[i]);
	}

	static void awaitTitle(String title) {
		Phone.await(() -> Phone.current() instanceof Form && ((Form) Phone.current()).getTitle().equals(title), title);
	}

	@Test
	public void theAddressBookListsEachEntryAndAddAppendsOne() throws Exception {
		V787MIDlet m = book(OFFICE, HOME);
		// Each entry is listed as IP(name), in store order.
		assertArrayEquals(new String[] {"127.0.0.2(office)", "127.0.0.3(home)"}, list());
		assertArrayEquals(new String[] {"Add", "Del", "Edit", "Select", "Cancel"}, Phone.labels());

		Phone.command("Add");
		awaitTitle("Add IP");
		fill(SHOP);
		Phone.command("Save");
		awaitTitle("Address Book");
		assertArrayEquals(new String[] {"127.0.0.2(office)", "127.0.0.3(home)", "127.0.0.4(shop)"}, list());
		assertArrayEquals(SHOP, entry(m, 3));
		// Record 1, the count, goes from 2 to 3 as the new entry becomes entry 3.
		assertEquals("3", new String(m.anRMS.getRecord(1)));
	}

	@Test
	public void editShowsTheEntryAndSavesItInPlace() throws Exception {
		V787MIDlet m = book(OFFICE, HOME, SHOP);
		// List index 1 is store entry 2, HOME.
		choose(1);
		Phone.command("Edit");
		awaitTitle("Edit IP");
		assertArrayEquals(HOME, form());
		fill("garage", "127.0.0.9", "8009", "u9", "p9");
		Phone.command("Save");
		awaitTitle("Address Book");
		assertArrayEquals(new String[] {"127.0.0.2(office)", "127.0.0.9(garage)", "127.0.0.4(shop)"}, list());
		assertArrayEquals(new String[] {"garage", "127.0.0.9", "8009", "u9", "p9"}, entry(m, 2));
		assertArrayEquals(SHOP, entry(m, 3));
	}

	@Test
	public void delMovesTheLaterEntriesDownInTheListAndTheStore() throws Exception {
		V787MIDlet m = book(OFFICE, HOME, SHOP);
		choose(0);
		Phone.command("Del");
		assertArrayEquals(new String[] {"127.0.0.3(home)", "127.0.0.4(shop)"}, list());
		// Deleting the first entry shifts HOME into records 6 to 10 and SHOP into records 11 to
		// 15.
		assertArrayEquals(HOME, entry(m, 1));
		assertArrayEquals(SHOP, entry(m, 2));

		Phone.stop();
		Phone.start();
		Phone.command("Address");
		awaitTitle("Address Book");
		assertArrayEquals(new String[] {"127.0.0.3(home)", "127.0.0.4(shop)"}, list());
	}

	/** With no entry to act on, Del and Edit leave the count and the main entry's records as they are. */
	@Test
	public void delAndEditOnAnEmptyAddressBookChangeNoRecord() throws Exception {
		V787MIDlet m = book();
		Phone.command("Del");
		Phone.command("Edit");
		// Nothing should change on screen, so there is no event to wait for, and a fixed pause
		// gives both commands time to act.
		Phone.sleep(500);
		assertEquals("Address Book", ((Form) Phone.current()).getTitle());
		assertArrayEquals(new String[] {"0", "127.0.0.1", "8001", "u1", "p1"}, entry(m, 0));
	}

	@Test
	public void cancelBringsTheLastUsedSettingsBackAndSelectTheChosenEntry() throws Exception {
		book(OFFICE, HOME);
		choose(1);
		Phone.command("Cancel");
		awaitTitle("Version:(005)");
		// Cancel ignores the chosen entry and shows the last-used settings from records 2 to 5.
		assertArrayEquals(new String[] {"Login", "127.0.0.1", "8001", "u1", "p1"}, main());

		Phone.command("Address");
		awaitTitle("Address Book");
		choose(1);
		Phone.command("Select");
		awaitTitle("Version:(005)");
		assertArrayEquals(new String[] {"Login", "127.0.0.3", "8003", "u3", "p3"}, main());
		assertArrayEquals(new String[] {"Exit", "Connect", "Address"}, Phone.labels());
	}

	/** The main form's Status and its IP, PORT, UserName and PassWord fields. */
	static String[] main() {
		Form f = (Form) Phone.current();
		// Item 0 is the status StringItem and items 1 to 4 are the text fields.
		String[] s = {((StringItem) f.get(0)).getText(), "", "", "", ""};
		for (int i = 1; i < 5; i++) s[i] = ((TextField) f.get(i)).getString();
		return s;
	}
}
