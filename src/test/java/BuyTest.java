/*
 * Checks what sending an SMS does: buying from cards, the texts shown when a send fails, the
 * confirm alert on one model, the friend SMS typed into a phone's text box, tell screens that
 * append the friend link, and line scrolling of a long text. Sent messages are read from
 * Phone.sms, which Phone fills from printed lines that begin with "SMS to ", each in the form
 * "number: text". The screen shown after a send is awaited with sent, because SmsSendThread shows
 * it after the key press has been handled; answer handles the phone's own Alert or TextBox
 * screens. Tests that change keyCache entries restore them in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

public class BuyTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** Buys the card that the path leads to and returns the screen that follows the send. */
	static ContentScreen buy(String... path) throws Exception {
		// FIRE on the card starts the purchase; sent then waits for the result screen.
		ContentScreen card = Phone.open(path);
		Phone.press(Phone.FIRE);
		return sent(card);
	}

	/** Waits for the screen that SmsSendThread shows after a send from the given screen. */
	static ContentScreen sent(ContentScreen from) throws Exception {
		// Requiring a new screen, of text type and labelled SMS, keeps the wait from ending early
		// on the card itself.
		Phone.waitFor(() -> Phone.screen() != from && Phone.screen().screenType == ContentScreen.screenText
				&& "SMS".equals(Phone.screen().labelText));
		return Phone.screen();
	}

	/** Sends a key whose action waits for the phone's own screen, then answers that screen. */
	static Displayable answer(int key, Class<?> kind, String input, boolean ok) throws Exception {
		// The key goes straight to keyPressed, not through Phone.press, because its action waits
		// for the phone's Alert or TextBox and must not be awaited yet.
		ContentScreen before = Phone.screen();
		Displayable old = Phone.shown();
		MainCanvas.canvas.keyPressed(key);
		// Waits for a screen of the expected kind that differs from the one shown before the key,
		// so a stale box is not answered.
		Phone.waitFor(() -> kind.isInstance(Phone.shown()) && Phone.shown() != old);
		Displayable shown = Phone.shown();
		if (input != null) ((TextBox) shown).setString(input);
		// The answer is delivered to a new BillingLinks as an OK or CANCEL command together with
		// the shown Displayable.
		new BillingLinks().commandAction(ok ? new Command("OK", Command.OK, 1)
				: new Command("Cancel", Command.CANCEL, 1), shown);
		// Returns once the screen that took the key has no pending action and the canvas is shown
		// again.
		Phone.waitFor(() -> before.pendingAction == -1 && Phone.shown() == MainCanvas.canvas);
		return shown;
	}

	@Test
	public void buyingSendsOneSmsPricedForTheSection() throws Exception {
		String[][] paths = {
			{"Полифония", "Поп", "Dancing Queen"}, {"Хиты и новинки", "Лучшие полифоны", "Waterloo"},
			{"Хиты и новинки", "Мелодии MMF", "Chiquitita"}, {"Реалтоны", "Хиты", "Hey Jude"},
			{"Хиты и новинки", "Новые реалтоны", "Voulez-Vous"}, {"Хиты и новинки", "Лучшие реалтоны", "SOS"},
			{"Игры", "Аркады", "Тетрис"}, {"Игры", "Аркады", "Пакман"},
			{"Темы", "Море"}, {"Видео", "Прибой"}, {"Видеогудки", "Звонок"}};
		// Each entry is recorded as "number: text"; the first four characters are the short
		// number, which the result text must name.
		String[] expected = {"4441: 081013456", "4441: 081143456", "4441: 081273456", "4442: 481343456",
			"4442: 481463456", "4442: 481403456", "4443: 0010053456", "4444: 0010063456",
			"4443: 0300073456", "4443: 2700073456", "4443: 0200073456"};
		for (int i = 0; i < paths.length; i++) {
			int before = Phone.sms.size();
			ContentScreen done = buy(paths[i]);
			// Each buy adds exactly one SMS, which is read at the old size as its index.
			assertEquals(before + 1, Phone.sms.size());
			assertEquals(expected[i], Phone.sms.get(before));
			String number = expected[i].substring(0, 4);
			assertTrue(done.element.text.startsWith("SMS на номер " + number + " успешно отправлено. Чтобы"));
			assertEquals("exit3", done.sendAction);
		}
	}

	@Test
	public void aFailedSendTellsHowToSendByHand() throws Exception {
		// With the SHORTNUM-0.99 entry replaced by this value, the send is expected to fail: no
		// SMS is recorded, and the failure text names the code and the replaced number.
		Object shortNumber = ContentScreen.keyCache.put("SHORTNUM-0.99", "44-41");
		try {
			int before = Phone.sms.size();
			ContentScreen failed = buy("Полифония", "Поп", "Dancing Queen");
			assertEquals(before, Phone.sms.size());
			assertEquals("Неудача при отправке SMS! Для загрузки выбранного контента: 1. Выйдите из каталога "
					+ "(кнопка 'Выход'). 2. Отправьте SMS 081013456 на короткий номер 44-41", failed.element.text);
		} finally {
			ContentScreen.keyCache.put("SHORTNUM-0.99", shortNumber);
		}

		// From a screen on the main menu the failure tells how to send the catalog's link.
		Object model = ContentScreen.keyCache.put("MODEL", "SEK500");
		try {
			ContentScreen friend = Phone.open("SMS другу");
			// On SEK500 the friend box takes free text instead of a phone number, and this send is
			// expected to fail with the text that gives the catalog's friend link.
			Displayable box = answer(Phone.FIRE, TextBox.class, "Anna", true);
			assertEquals("free text on SEK500", TextField.ANY, ((TextBox) box).getConstraints());
			ContentScreen failed = sent(friend);
			assertEquals("Неудача при отправке SMS! Для отправки SMS другу со ссылкой на этот каталог необходимо: "
					+ "1. Выйти из каталога (кнопка 'Выход'). 2. Отправить другу SMS, содержащую ссылку "
					+ "http://wap.example.com/friends/3456", failed.element.text);
		} finally {
			ContentScreen.keyCache.put("MODEL", model);
		}
	}

	@Test
	public void sek700AsksBeforeSending() throws Exception {
		Object model = ContentScreen.keyCache.put("MODEL", "SEK700");
		try {
			int before = Phone.sms.size();
			ContentScreen list = Phone.open("Темы");
			Phone.press(Phone.FIRE);
			// Cancel on the alert sends nothing and leaves the themes list current.
			answer(Phone.FIRE, Alert.class, null, false);
			assertSame(list, Phone.screen());
			assertEquals(before, Phone.sms.size());

			Phone.press(Phone.FIRE);
			answer(Phone.FIRE, Alert.class, null, true);
			ContentScreen done = sent(list);
			// The OK answer sends the same SMS as buying the Море card in the section test, but
			// the result text has no further instructions after it.
			assertEquals("4443: 0300073456", Phone.sms.get(before));
			assertEquals("SMS на номер 4443 успешно отправлено.", done.element.text);
			// After the alert, the canvas is shown again as the current Displayable.
			assertSame(MainCanvas.canvas, Phone.shown());
		} finally {
			ContentScreen.keyCache.put("MODEL", model);
		}
	}

	@Test
	public void phoneInputSendsTheFriendSms() throws Exception {
		ContentScreen friend = Phone.open("SMS другу");
		int before = Phone.sms.size();
		// An empty number sends nothing and leaves the friend screen current, while Cancel with a
		// number typed goes to the main menu.
		Displayable box = answer(Phone.FIRE, TextBox.class, "", true);
		assertEquals(TextField.PHONENUMBER, ((TextBox) box).getConstraints());
		assertSame("an empty number sends nothing", friend, Phone.screen());
		answer(Phone.FIRE, TextBox.class, "5551234", false);
		assertEquals(ContentScreen.screenMain, Phone.screen().screenType);
		assertEquals(before, Phone.sms.size());

		Phone.open("SMS другу");
		answer(Phone.FIRE, TextBox.class, "5551234", true);
		assertEquals("SMS на номер 5551234 успешно отправлено.", sent(friend).element.text);
		assertEquals("5551234: 55 http://wap.example.com/friends/3456", Phone.sms.get(before));

		// Key 2 on a "send SMS and exit" screen asks the same in friend mode: no control code.
		ContentScreen exitSms = Phone.open("Сервис", "SMS другу и выход");
		answer(Phone.KEY_2, TextBox.class, "+7555", true);
		sent(exitSms);
		// The text here has two spaces before the link, where the friend screen sent 55.
		assertEquals("+7555:  http://wap.example.com/friends/3456", Phone.sms.get(before + 1));
	}

	@Test
	public void tellScreensAppendTheFriendLinkByItsRules() throws Exception {
		String[] links = {"http://wap.example.com/res/", "http://wap.example.com/update", "http://wap.example.com/friends/",
			"http://wap.example.com/"};
		// A link ending in res/ gains r123, the update and friends/ links gain 3456, and the bare
		// site link stays as it is.
		String[] appended = {"http://wap.example.com/res/r123", "http://wap.example.com/update3456",
			"http://wap.example.com/friends/3456", "http://wap.example.com/"};
		Object link = ContentScreen.keyCache.get("FRIEND-LINK");
		try {
			for (int i = 0; i < links.length; i++) {
				ContentScreen.keyCache.put("FRIEND-LINK", links[i]);
				assertEquals("Расскажите другу о каталоге: " + appended[i],
						Phone.open("Сервис", "Рассказать другу").element.text);
			}
		} finally {
			ContentScreen.keyCache.put("FRIEND-LINK", link);
		}
		// Opened again from the same Сервис list, each tell screen shows the link once.
		String[][] screens = {{"Рассказать другу", "Расскажите другу о каталоге: "},
			{"Выйти и рассказать", "Отправьте другу ссылку: "},
			{"SMS другу и выход", "Нажмите 2, чтобы отправить SMS другу со ссылкой: "}};
		Phone.open("Сервис");
		for (String[] screen : screens) {
			// Each tell screen is opened twice with a back in between, and the second opening must
			// show the same text as the first.
			for (int i = 0; i < 2; i++) {
				Phone.select(screen[0]);
				assertEquals(screen[1] + "http://wap.example.com/friends/3456", Phone.press(Phone.FIRE).element.text);
				Phone.press(Phone.SOFT_RIGHT);
			}
		}
	}

	@Test
	public void longTextScrollsByLines() throws Exception {
		ContentScreen rules = Phone.open("Сервис", "Правила");
		// The rules text wraps into more lines than visibleRows, so it scrolls.
		int lines = rules.itemTexts[0].length;
		assertTrue(lines > ContentScreen.visibleRows);
		for (int i = 0; i < lines; i++) Phone.press(Phone.DOWN);
		// Pressing DOWN once per line stops at lines - visibleRows + 1; for example, 20 lines with
		// 8 visible rows would stop at 13.
		assertEquals(lines - ContentScreen.visibleRows + 1, rules.scrollOffset);
		Phone.draw();
		Phone.press(Phone.UP);
		assertEquals(lines - ContentScreen.visibleRows, rules.scrollOffset);
		assertTrue(rules.centered);
	}
}
