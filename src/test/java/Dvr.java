/*
 * Starts the DVR program under stubs/ in a child JVM on a given or random loopback port, and
 * collects every line it prints, standard error included, on a daemon thread. Tests wait for, find
 * or count lines by substring, and access to the list is guarded by synchronizing on it. The
 * constructor returns only once a line containing "listening" appears, and close stops the MIDlet
 * before it kills the process.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/** The DVR stand-in of stubs/, started with its README command on a free four-digit port. */
class Dvr implements AutoCloseable {
	final int port;
	final Process process;
	final List<String> lines = new ArrayList<>();

	Dvr(String... args) throws Exception {
		this(freePort(), args);
	}

	Dvr(int port, String... args) throws Exception {
		this.port = port;
		// Uses the java of the running JVM and launches the source file directly; the relative
		// path is resolved from the working directory.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
			"stubs/DvrStandIn.java", "--port", "" + port));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		Thread reader = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				for (String l; (l = r.readLine()) != null; )
					synchronized (lines) { lines.add(l); }
			} catch (Exception e) {
			}
		});
		// Daemon, so a read that never ends cannot keep the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Allows a minute, longer than the usual wait, because the child JVM compiles the source
		// before it starts listening.
		Phone.await(() -> find("listening") != null, "the stand-in to start: " + lines, 60000);
	}

	static int freePort() {
		Random r = new Random();
		while (true) {
			// 6000 plus 0 to 2999 gives a port from 6000 to 8999. It is returned once a bind on it
			// succeeds, and the bind is released again on return.
			int p = 6000 + r.nextInt(3000);
			try (ServerSocket s = new ServerSocket(p, 1, InetAddress.getByName("127.0.0.1"))) {
				return p;
			} catch (Exception busy) {
			}
		}
	}

	/** Waits for a printed line that contains all these parts, and returns it. */
	String await(String... parts) {
		String[] found = new String[1];
		Phone.await(() -> (found[0] = find(parts)) != null, "the DVR to print " + Arrays.toString(parts) + " in " + lines);
		return found[0];
	}

	String find(String... parts) {
		synchronized (lines) {
			// The labelled continue moves to the next line at the first missing part, so the
			// earliest line that holds every part is returned.
			next: for (String l : lines) {
				for (String p : parts)
					if (!l.contains(p)) continue next;
				return l;
			}
		}
		return null;
	}

	int count(String part) {
		int n = 0;
		synchronized (lines) {
			for (String l : lines)
				if (l.contains(part)) n++;
		}
		return n;
	}

	public void close() {
		Phone.stop();
		process.destroy();
	}
}
