import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** V787MIDlet in MicroEmulator with no window: started, driven and stopped as the host does it. */
class Phone {

	/** Starts the MIDlet on the store that the last run left (target/home, see pom.xml). */
	static V787MIDlet start() {
		// --rms file keeps the store on disk between starts.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "V787MIDlet"});
		await(() -> current() != null, "the main form");
		return (V787MIDlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Starts the MIDlet on a new, empty store. */
	static V787MIDlet startNew() {
		// Each profile folder loses its Data787.rs; with no folder list there is nothing to
		// delete.
		File[] dirs = new File(System.getProperty("user.home"), ".microemulator").listFiles();
		for (File f : dirs == null ? new File[0] : dirs)
			new File(f, "Data787.rs").delete();
		return start();
	}

	/** The host closing the MIDlet. */
	static void stop() {
		// Acts only while this MIDlet runs, so stop can be called again after it has ended.
		if (MIDletBridge.getCurrentMIDlet() instanceof V787MIDlet) MIDletBridge.notifyDestroyed();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** The commands on the current screen, as the host's soft keys show them. */
	static Vector<?> commands() throws Exception {
		// getCommands is not public, so it is reached through reflection.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(current());
	}

	/** Fires the command with this label on the current screen, as the host's soft key does. */
	static void command(String label) throws Exception {
		// The screen is taken once, so the action goes to the screen the label was found on.
		Displayable d = current();
		for (Object c : commands())
			if (((Command) c).getLabel().equals(label)) {
				display().commandAction((Command) c, d);
				return;
			}
		throw new AssertionError("no command " + label + " on " + d);
	}

	static String[] labels() throws Exception {
		Vector<?> v = commands();
		String[] s = new String[v.size()];
		for (int i = 0; i < s.length; i++) s[i] = ((Command) v.get(i)).getLabel();
		return s;
	}

	/** Types into the main form's IP, PORT, UserName and PassWord fields. */
	static void type(String ip, String port, String user, String password) {
		Form f = (Form) current();
		((TextField) f.get(1)).setString(ip);
		((TextField) f.get(2)).setString(port);
		((TextField) f.get(3)).setString(user);
		((TextField) f.get(4)).setString(password);
	}

	/** Logs in to the stand-in and waits for the screen that it opens. */
	static <T> T connect(Dvr dvr, Class<T> screen) throws Exception {
		startNew();
		type("127.0.0.1", "" + dvr.port, "admin", "admin");
		command("Connect");
		return screen(screen);
	}

	@SuppressWarnings("unchecked")
	static <T> T screen(Class<T> screen) {
		await(() -> screen.isInstance(current()), "screen " + screen.getSimpleName());
		return (T) current();
	}

	static void key(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
	}

	static void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
	}

	static void await(BooleanSupplier condition, String what) {
		await(condition, what, 15000);
	}

	static void await(BooleanSupplier condition, String what, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			// The message names the screen shown then, to tell what the app did instead.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + ", on " + current());
			// Polls every 50 ms.
			sleep(50);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked, so callers and lambdas need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** A field of an app object that the default package reaches but the class keeps private. */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
