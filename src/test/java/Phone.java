import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator, headless, in this JVM, and presses the phone's keys.
 */
final class Phone {

	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5;
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static synchronized void start() throws Exception {
		if (Application.instance != null) return;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"--propertiesjad", "catalog.jad", "Application"});
		waitFor(() -> ContentScreen.currentScreen != null
				&& ContentScreen.currentScreen.screenType == ContentScreen.screenMain);
	}

	/** Presses a key and waits until the canvas loop has handled it. */
	static ContentScreen press(int keyCode) throws Exception {
		ContentScreen before = ContentScreen.currentScreen;
		MainCanvas.canvas.keyPressed(keyCode);
		waitFor(() -> before.pendingAction == -1);
		return ContentScreen.currentScreen;
	}

	static ContentScreen press(int... keyCodes) throws Exception {
		for (int code : keyCodes) press(code);
		return ContentScreen.currentScreen;
	}

	/** Back to the main menu, as the phone's back key would, without leaving the catalog. */
	static ContentScreen home() throws Exception {
		while (ContentScreen.currentScreen.screenType != ContentScreen.screenMain) press(SOFT_RIGHT);
		return ContentScreen.currentScreen;
	}

	/** Draws the current screen once on an offscreen image, with the canvas loop held. */
	static int[] draw() throws Exception {
		Application.active = false;
		Thread.sleep(2 * MainCanvas.TICK_LIMIT);
		try {
			Image image = Image.createImage(176, 220);
			ContentScreen screen = ContentScreen.currentScreen;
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
