import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A Graphics that records what a screen's paint() draws: its texts and where each image goes. */
class Painted extends Graphics {
	final List<String> texts = new ArrayList<>();
	final List<String> images = new ArrayList<>();

	public void drawString(String s, int x, int y, int anchor) {
		texts.add(s);
	}

	/** Records "x,y,anchor" of the image. */
	public void drawImage(Image img, int x, int y, int anchor) {
		images.add(x + "," + y + "," + anchor);
	}

	public void setColor(int rgb) {
	}

	public void fillRect(int x, int y, int w, int h) {
	}

	public void drawRect(int x, int y, int w, int h) {
	}

	static Painted paint(Object screen) throws Exception {
		Painted g = new Painted();
		java.lang.reflect.Method m = screen.getClass().getDeclaredMethod("paint", Graphics.class);
		m.setAccessible(true);
		m.invoke(screen, g);
		return g;
	}
}
