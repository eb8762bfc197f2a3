import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that records what a screen's paint() draws: its texts and where each image goes. */
class Painted extends Graphics {
	final List<String> texts = new ArrayList<>();
	final List<String> images = new ArrayList<>();
	final List<String> selected = new ArrayList<>();

	public void drawString(String s, int x, int y, int anchor) {
		texts.add(s);
	}

	/** Records "x,y,anchor" of the image, and "x,y" of a grey one: the placeholder of a selected icon. */
	public void drawImage(Image img, int x, int y, int anchor) {
		images.add(x + "," + y + "," + anchor);
		int[] rgb = new int[1];
		// Only the centre pixel is sampled.
		img.getRGB(rgb, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
		int r = rgb[0] >> 16 & 0xff, g = rgb[0] >> 8 & 0xff, b = rgb[0] & 0xff;
		// Grey here: red and green within 16 of blue, and blue strictly between 0x80 and 0xc0.
		if (Math.abs(r - b) < 16 && Math.abs(g - b) < 16 && b > 0x80 && b < 0xc0) selected.add(x + "," + y);
	}

	/**
	 * Colour and rectangles are ignored; only strings and images are recorded.
	 */
	public void setColor(int rgb) {
	}

	public void fillRect(int x, int y, int w, int h) {
	}

	public void drawRect(int x, int y, int w, int h) {
	}

	/** Paints the screen into a recorder on the host's event thread, where the host paints it too. */
	static Painted paint(Object screen) throws Exception {
		Painted g = new Painted();
		java.lang.reflect.Method m = screen.getClass().getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		Exception[] failed = new Exception[1];
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs on the event thread, so this paint does not overlap the host's own.
		Phone.display().getDisplay().callSerially(() -> {
			try {
				m.invoke(screen, g);
			} catch (Exception e) {
				failed[0] = e;
			}
			done.countDown();
		});
		// Blocks until the paint has run; its failure is rethrown here.
		done.await();
		if (failed[0] != null) throw failed[0];
		return g;
	}
}
