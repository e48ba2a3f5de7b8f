import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import content.xml.ContentItem;

/**
 * Starts the MIDlet once in MicroEmulator, headless, in this JVM, and presses the phone's keys.
 * It keeps the SMS that the messaging stand-in prints and the URLs handed to platformRequest.
 */
final class Phone {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int KEY_0 = '0', KEY_1 = '1', KEY_2 = '2', KEY_3 = '3';

	static final List<String> sms = new Vector<>();
	static final List<String> urls = new Vector<>();

	static void start() throws Exception {
		start("catalog.jad");
	}

	static synchronized void start(String jad) throws Exception {
		if (Application.instance != null) return;
		PrintStream out = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			StringBuilder line = new StringBuilder();
			public void write(int b) {
				out.write(b);
				if (b != '\n') { line.append((char) b); return; }
				if (line.toString().startsWith("SMS to ")) sms.add(new String(
						line.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)).substring(7));
				line.setLength(0);
			}
		}, true));
		Message.addListener((level, title, text, error) -> {
			String prefix = "following URL: ";
			if (text != null && text.contains(prefix)) urls.add(text.substring(text.indexOf(prefix) + prefix.length()));
		});
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", jad, "Application"});
		waitFor(() -> ContentScreen.currentScreen != null
				&& ContentScreen.currentScreen.screenType == ContentScreen.screenMain);
	}

	static ContentScreen screen() {
		return ContentScreen.currentScreen;
	}

	/** Presses a key and waits until the canvas loop has handled it. */
	static ContentScreen press(int keyCode) throws Exception {
		ContentScreen before = screen();
		MainCanvas.canvas.keyPressed(keyCode);
		waitFor(() -> before.pendingAction == -1);
		return screen();
	}

	static ContentScreen press(int... keyCodes) throws Exception {
		for (int code : keyCodes) press(code);
		return screen();
	}

	/** Back to the main menu, as the back key takes it, without leaving the catalog. */
	static ContentScreen home() throws Exception {
		while (screen().screenType != ContentScreen.screenMain) press(SOFT_RIGHT);
		return screen();
	}

	/** The rows of the current screen's page. */
	static ContentItem[] page(ContentScreen s) {
		Vector<?> all = s.element.children;
		int size = Integer.parseInt((String) ContentScreen.keyCache.get("ITEMS-ON-PAGE"));
		int from = s.pageTotal > 1 ? (s.currentPage - 1) * size : 0;
		int to = s.pageTotal > 1 ? Math.min(all.size(), from + size) : all.size();
		ContentItem[] rows = new ContentItem[to - from];
		for (int i = from; i < to; i++) rows[i - from] = (ContentItem) all.elementAt(i);
		return rows;
	}

	static String title(ContentItem row) {
		Object title = row.attributes.get("title");
		return title instanceof String[] ? String.join(" ", (String[]) title) : (String) title;
	}

	/** Moves the selection with up/down, and the page with left/right, to the row titled so. */
	static ContentScreen select(String title) throws Exception {
		ContentScreen s = screen();
		for (int turns = 0; turns <= s.pageTotal * 2; turns++) {
			ContentItem[] rows = page(s);
			for (int i = 0; i < rows.length; i++) {
				if (!title.equals(title(rows[i]))) continue;
				while (s.selectedIndex < i) press(DOWN);
				while (s.selectedIndex > i) press(UP);
				return s;
			}
			press(s.currentPage < s.pageTotal ? RIGHT : LEFT);
		}
		throw new AssertionError("no row " + title);
	}

	/** From the main menu, chooses each row in turn with the send key. */
	static ContentScreen open(String... titles) throws Exception {
		home();
		for (String title : titles) {
			select(title);
			press(FIRE);
		}
		return screen();
	}

	static Displayable shown() {
		return Display.getDisplay(Application.instance).getCurrent();
	}

	/** Draws the current screen once on an offscreen image, with the canvas loop held. */
	static int[] draw() throws Exception {
		Application.active = false;
		Thread.sleep(2 * MainCanvas.TICK_LIMIT);
		try {
			Image image = Image.createImage(176, 220);
			ContentScreen screen = screen();
			screen.setMode(ContentScreen.redrawAll);
			MainCanvas.drawScreen(image.getGraphics(), screen);
			int[] rgb = new int[176 * 220];
			image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
			return rgb;
		} finally {
			Application.active = true;
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
}
