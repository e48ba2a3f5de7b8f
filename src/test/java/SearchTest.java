/*
 * Tests the search screens of the content app through a simulated phone. Each test opens a search
 * entry from the menu, picks a letter on the alphabet screen with the letter helper, then checks
 * the titles, attributes and follow-on screens of the result. Phone.start runs once before all
 * tests, so they share one running phone. The last test changes the static view width and restores
 * it so later tests see the default.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import content.xml.ContentItem;

public class SearchTest {

	@BeforeClass
	public static void start() throws Exception {
		Phone.start();
	}

	/** On an alphabet screen, chooses the group that holds the letter, then the letter. */
	static ContentScreen letter(char letter) throws Exception {
		ContentScreen alphabet = Phone.screen();
		assertEquals(ContentScreen.screenAlphabet, alphabet.screenType);
		for (ContentItem group : Phone.page(alphabet)) {
			// The tag check comes first, so a child that is not an item is never searched for the
			// letter.
			if (!"item".equals(group.tag) || Phone.title(group).indexOf(letter) < 0) continue;
			Phone.select(Phone.title(group));
			while (alphabet.letterIndex < Phone.title(group).indexOf(letter)) Phone.press(Phone.RIGHT);
			Phone.press(Phone.FIRE);
			// The result replaces a wait screen only later, so the helper polls until that wait
			// screen is gone.
			Phone.waitFor(() -> Phone.screen().screenType != ContentScreen.screenWait);
			return Phone.screen();
		}
		// Reached only when no item title holds the letter.
		throw new AssertionError("no group with " + letter);
	}

	static String[] titles(ContentScreen list) {
		String[] titles = new String[list.element.children.size()];
		// Titles come in child order; a separator row yields null, as the last test expects.
		for (int i = 0; i < titles.length; i++) titles[i] = Phone.title((ContentItem) list.element.children.elementAt(i));
		return titles;
	}

	@Test
	public void searchByLetterListsTheCardsOfEveryCategory() throws Exception {
		ContentScreen alphabet = Phone.open("Поиск", "Полифония по названию");
		assertEquals("Полифония по", alphabet.labelText);
		ContentScreen found = letter('W');
		assertEquals("Мелодии", found.labelText);
		assertEquals("polyfons", found.element.attributes.get("type"));
		assertArrayEquals(new String[] {"Waterloo", "We Will Rock You"}, titles(found));
		// SOFT_RIGHT must return the same alphabet screen object, so the next letter search starts
		// from it.
		assertSame(alphabet, Phone.press(Phone.SOFT_RIGHT));
		assertArrayEquals(new String[] {"Зимний сад", "Звезда по имени Солнце"}, titles(letter('З')));

		Phone.open("Поиск", "Реалтоны по названию");
		ContentScreen realtones = letter('S');
		assertEquals("realtones", realtones.element.attributes.get("type"));
		assertArrayEquals(new String[] {"Spinning Around", "Show Must Go On", "SOS", "Something"}, titles(realtones));
		ContentScreen card = Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		ContentScreen done = BuyTest.sent(card);
		// The phone records sent messages in order, so the last entry is the purchase just made.
		assertEquals("4442: 481383456", Phone.sms.get(Phone.sms.size() - 1));
		assertEquals("exit3", done.sendAction);

		Phone.open("Поиск", "Реалтоны по названию");
		ContentScreen none = letter('X');
		assertEquals(ContentScreen.screenText, none.screenType);
		assertEquals("Ничего не найдено.", none.element.text);
	}

	@Test
	public void searchBySingerListsTheSingersThenTheirCards() throws Exception {
		Phone.open("Поиск", "Полифония по исполнителю");
		ContentScreen singers = letter('А');
		assertArrayEquals(new String[] {"Алсу", "Агата Кристи"}, titles(singers));
		assertEquals("ps_melodies", singers.element.attributes.get("search"));
		Phone.press(Phone.SOFT_RIGHT);
		ContentScreen latin = letter('A');
		assertArrayEquals(new String[] {"ABBA"}, titles(latin));
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen().screenType == ContentScreen.screenList && Phone.screen() != latin);
		assertArrayEquals(new String[] {"Dancing Queen", "Mamma Mia", "Waterloo", "Fernando"}, titles(Phone.screen()));

		Phone.open("Поиск", "Реалтоны по исполнителю");
		ContentScreen realtoneSingers = letter('К');
		assertArrayEquals(new String[] {"Кино"}, titles(realtoneSingers));
		Phone.press(Phone.FIRE);
		Phone.waitFor(() -> Phone.screen().screenType == ContentScreen.screenList && Phone.screen() != realtoneSingers);
		ContentScreen cards = Phone.screen();
		assertEquals("realtones", cards.element.attributes.get("type"));
		assertArrayEquals(new String[] {"Восьмиклассница"}, titles(cards));

		Phone.open("Поиск", "Реалтоны по исполнителю");
		assertEquals("Ничего не найдено.", letter('Z').element.text);
	}

	@Test
	public void alphabetGroupsAsManyLettersAsTheWidthHolds() throws Exception {
		int width = ContentScreen.viewWidth;
		// One cell is the width of "W" plus 2; ten cells of view width fit nine letters per group,
		// as the asserted titles show.
		int cell = MainCanvas.font.getTextWidth("W") + 2;
		ContentScreen.viewWidth = cell * 10;
		try {
			ContentScreen alphabet = Phone.open("Поиск", "Полифония по названию");
			// The null entry is the separator between the Latin and Cyrillic groups.
			assertArrayEquals(new String[] {"ABCDEFGHI", "JKLMNOPQR", "STUVWXYZ", null, "АБВГДЕЖЗИ", "КЛМНОПРСТ",
				"УФХЦЧШЭЮЯ"}, titles(alphabet));
			Phone.press(Phone.DOWN, Phone.DOWN);
			Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT,
					Phone.RIGHT, Phone.RIGHT);
			// Nine RIGHT presses on "STUVWXYZ" stop at index 7, its last letter.
			assertEquals("the letter stays inside the group", 7, alphabet.letterIndex);
			Phone.press(Phone.DOWN);
			// DOWN from row 2 passes the separator at 3 and lands on 4, resetting the letter
			// cursor to 0.
			assertEquals("the separator is skipped", 4, alphabet.selectedIndex);
			assertEquals(0, alphabet.letterIndex);
		} finally {
			// Restored in finally so a failed assertion cannot leave the narrow width for other
			// tests.
			ContentScreen.viewWidth = width;
		}
	}
}
