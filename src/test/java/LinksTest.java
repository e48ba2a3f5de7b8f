/*
 * Checks the URLs that send-key actions hand to platformRequest, which Phone.urls collects from
 * emulator messages, along with a ring screen's layout and call, a RecordStore record taking the
 * place of a bundled catalog file, and pause and resume of key handling. Tests share the one
 * running MIDlet and reach screens through Phone.open and select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import content.xml.ContentItem;

public class LinksTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** Presses the send key on the current screen and returns the URL it hands to the phone. */
	static String follow() throws Exception {
		int before = Phone.urls.size();
		ContentScreen screen = Phone.screen();
		// Following a link keeps the same screen current; the URL arrives afterwards, so the
		// helper waits for a new entry at the old size.
		assertSame("the screen stays", screen, Phone.press(Phone.FIRE));
		Phone.waitFor(() -> Phone.urls.size() > before);
		return Phone.urls.get(before);
	}

	@Test
	public void linksOpenInTheBrowserWithTheirSuffix() throws Exception {
		Phone.open("Бесплатно", "Игры", "Крестики-нолики");
		assertEquals("http://wap.example.com/free/game1/res/r123", follow());
		Phone.open("Бесплатно", "Мелодии", "Пчёлка");
		assertEquals("http://wap.example.com/free/freepolyfons1/friends/3456", follow());
		Phone.open("Бесплатно", "Мелодии", "Ёлочка");
		assertEquals("http://wap.example.com/free/freepolyfons3", follow());

		Phone.open("Ссылки");
		Phone.select("Каталог");
		assertEquals("http://wap.example.com/res/r123", follow());
		Phone.select("Друзья");
		assertEquals("http://wap.example.com/friends/3456", follow());
		Phone.select("Знакомства");
		// Phone.select turns to the list's second page to reach this row.
		assertEquals("the row of the second page", "http://wap.example.com/dating", follow());
		Phone.select("Обновление");
		assertEquals("http://wap.example.com/catalog/res/r123", follow());

		Phone.open("Сервис");
		Phone.select("WAP-сайт");
		assertEquals("a wap first child opens at once", "http://wap.example.com/res/r123", follow());
		Phone.select("Обновить каталог");
		assertEquals("UPDATE-LINK, listed in FRIEND-LINKS", "http://wap.example.com/update3456", follow());
		Phone.select("Портал");
		// This row first opens a screen of its own, from which follow sends the link.
		Phone.press(Phone.FIRE);
		assertEquals("http://wap.example.com/friends/3456", follow());
		assertTrue(Application.platformOpened);
	}

	@Test
	public void ringScreenCallsItsNumber() throws Exception {
		ContentScreen ring = Phone.open("Сервис", "Служба поддержки");
		assertEquals("call", ring.sendAction);
		ImageSprite picture = ContentScreen.pictureSprite;
		assertNotNull(picture);
		int[] rgb = Phone.draw(), colour = new int[1];
		picture.image.getRGB(colour, 0, 1, 0, 0, 1, 1);
		int pictureLeft = 176, textLeft = 176, textRight = -1;
		// The scan covers image rows 23 to 199: the picture's left edge is taken from pixels of
		// its top-left colour, and the text's extent from black pixels.
		for (int i = 23 * 176; i < 200 * 176; i++) {
			if (rgb[i] == colour[0]) pictureLeft = Math.min(pictureLeft, i % 176);
			if ((rgb[i] & 0xffffff) != 0) continue;
			textLeft = Math.min(textLeft, i % 176);
			textRight = Math.max(textRight, i % 176);
		}
		// The middle of the text must lie within 2 pixels of the picture's centre.
		assertEquals("the text is centred under the picture", pictureLeft + picture.width / 2.0, (textLeft + textRight) / 2.0, 2);
		assertEquals("tel:+78001234567", follow());
	}

	@Test
	public void aStoredRecordTakesThePlaceOfTheBundledFile() throws Exception {
		String stored = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><list type=\"links\" title=\"Новые ссылки\">"
				+ "<item title=\"Почта\" link=\"http://wap.example.com/mail\"/></list>";
		// A record saved under the file's name is loaded in place of the bundled links file.
		Application.saveRecord("links", stored.getBytes("UTF-8"));
		try {
			ContentScreen links = Phone.open("Ссылки");
			assertEquals("Новые ссылки", links.labelText);
			assertEquals(1, links.element.children.size());
			assertEquals("http://wap.example.com/mail", follow());
			Application.saveRecord("links", stored.replace("Новые ссылки", "Ещё ссылки").getBytes("UTF-8"));
			// Saving again replaces record 1 instead of adding a second one, so the new title is
			// read back.
			assertEquals("record 1 is overwritten", "Ещё ссылки", Application.loadStored("links").attributes.get("title"));
		} finally {
			RecordStore.deleteRecordStore("links");
		}
		ContentItem bundled = Application.loadStored("links");
		assertEquals("Ссылки", bundled.attributes.get("title"));
		// Once the store is deleted, loadStored falls back to the bundled file, and a name with
		// neither a record nor a file gives null.
		assertEquals(7, bundled.children.size());
		assertNull(Application.loadStored("nothing"));
	}

	@Test
	public void pauseStopsKeysAndResumeRedrawsTheWholeScreen() throws Exception {
		ContentScreen menu = Phone.home();
		MIDletAccess phone = MIDletBridge.getMIDletAccess(Application.instance);
		phone.pauseApp();
		assertFalse(Application.active);
		int selected = menu.selectedIndex;
		// While paused the key is ignored; five ticks give the canvas loop time to act if it were
		// still running.
		MainCanvas.canvas.keyPressed(Phone.DOWN);
		Thread.sleep(5 * MainCanvas.TICK_LIMIT);
		assertEquals(selected, menu.selectedIndex);

		// Setting redrawNone first shows that startApp itself sets redrawAll.
		menu.setMode(ContentScreen.redrawNone);
		phone.startApp();
		assertEquals(ContentScreen.redrawAll, menu.stateFlags);
		// Waits until the menu is idle, so the next DOWN is handled as a fresh press.
		Phone.waitFor(() -> menu.pendingAction == -1 && menu.isIdle());
		selected = menu.selectedIndex;
		Phone.press(Phone.DOWN);
		assertEquals(selected + 1, menu.selectedIndex);
	}
}
