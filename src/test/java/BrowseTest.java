/*
 * Drives the catalog through Phone key presses and checks the screens that ContentScreen builds:
 * list moves and going back, paging, dates on new lists, card fields and scrolling, the keys that
 * open a card's cost, description and models, and title inheritance. All tests share the one
 * MIDlet that Phone.start launches, so each test reaches its screen with Phone.open, which first
 * returns to the main menu. Tests that change a keyCache entry put the old value back in a finally
 * block, so later tests see the catalog's own settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

import content.xml.ContentItem;

public class BrowseTest {

	@BeforeClass
	public static void start() throws Exception {
		// Phone.start returns at once when Application.instance is already set, so this class runs
		// against whichever MIDlet the first started test class launched.
		Phone.start();
	}

	@Test
	public void browsesListsSkipsSeparatorsAndGoesBack() throws Exception {
		// Phone.home presses back until the main menu is current, so the test starts there
		// whatever screen a previous test left open.
		ContentScreen menu = Phone.home();
		ContentScreen hits = Phone.open("Хиты и новинки");
		assertEquals(ContentScreen.screenList, hits.screenType);
		assertSame(menu, hits.parentScreen);
		// The second DOWN lands on 3 and the UP on 1, so in both directions one row, the separator
		// at index 2, is passed over.
		Phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals("the separator is skipped", 3, hits.selectedIndex);
		Phone.press(Phone.UP);
		assertEquals(1, hits.selectedIndex);
		// Back on a list returns the very parent object, not a rebuilt menu, which is why
		// assertSame holds.
		assertSame(menu, Phone.press(Phone.SOFT_RIGHT));

		// A long list scrolls: the last rows of the main menu come into view.
		Phone.select("О программе");
		// Phone.draw holds the canvas loop by clearing Application.active, forces a full redraw
		// onto a 176×220 image and then resumes, so itemCount is read after a complete paint with
		// the last row selected.
		Phone.draw();
		assertEquals(menu.element.children.size() - 1, menu.itemCount);
	}

	@Test
	public void genreListKeepsTheChosenGenreWithItsTitleAndIcons() throws Exception {
		// The genre screen is expected to hold just the two rows with gid 2, and its element
		// carries that genre's iconA and iconP names.
		ContentScreen games = Phone.open("Игры", "Головоломки");
		assertEquals("Головоломки", games.labelText);
		assertEquals(2, games.element.children.size());
		for (int i = 0; i < 2; i++) {
			assertEquals("2", ((ContentItem) games.element.children.elementAt(i)).attributes.get("gid"));
		}
		assertEquals("gpuz_A", games.element.attributes.get("iconA"));
		assertEquals("gpuz_P", games.element.attributes.get("iconP"));
	}

	@Test
	public void pagedListTurnsPagesAndOpensTheRowOfThePageShown() throws Exception {
		ContentScreen pop = Phone.open("Полифония", "Поп");
		assertEquals("Поп", pop.labelText);
		assertEquals(2, pop.pageTotal);
		// DOWN first moves the selection, yet RIGHT turns to page 2 and resets selectedIndex to 0.
		Phone.press(Phone.DOWN, Phone.RIGHT);
		assertEquals(2, pop.currentPage);
		assertEquals(0, pop.selectedIndex);
		assertEquals(2, Phone.page(pop).length);
		Phone.press(Phone.RIGHT);
		// RIGHT on the last page leaves the page unchanged; it does not wrap to page 1.
		assertEquals(2, pop.currentPage);
		Phone.press(Phone.DOWN);
		ContentScreen card = Phone.press(Phone.FIRE);
		// Row 6 is the second row of page 2, so page 2 starts at index 5: pages hold five rows and
		// the list has seven, which matches the two rows Phone.page returned.
		assertSame(pop.element.children.elementAt(6), card.element);
		// Back from the card returns to the list with page 2 still current, so the single LEFT is
		// what brings it to page 1.
		Phone.press(Phone.SOFT_RIGHT, Phone.LEFT);
		assertEquals(1, pop.currentPage);
	}

	@Test
	public void newListsShowADateWhereItChangesAndAtEachPageStart() throws Exception {
		ContentScreen list = Phone.open("Хиты и новинки", "Новые полифоны");
		String[] dates = new String[list.element.children.size()];
		for (int i = 0; i < dates.length; i++) {
			dates[i] = (String) ((ContentItem) list.element.children.elementAt(i)).attributes.get("date");
		}
		// Rows with no date attribute give null; a date is kept on rows 0, 3 and 5, and row 5 is
		// the first row of page 2 when pages hold five rows.
		assertArrayEquals(new String[] {"01.12", null, null, "08.12", null, "15.12", null}, dates);
		assertEquals(2, list.pageTotal);
	}

	@Test
	public void songCardShowsItsFieldsScrollsAndBuys() throws Exception {
		ContentScreen card = Phone.open("Реалтоны", "Хиты", "Gimme Gimme Gimme (A Man After Midnight) Extended Version");
		assertEquals(ContentScreen.screenCard, card.screenType);
		assertEquals("REALTONE-TITLE", card.titleKey);
		assertEquals("buy", card.sendAction);
		// The long song title is split into three lines and stored back as a String[] in the title
		// attribute.
		assertEquals(3, ((String[]) card.element.attributes.get("title")).length);
		Phone.press(Phone.DOWN);
		// One DOWN moves the card up by 14 pixels; four more stop at viewHeight minus
		// contentHeight instead of going further, and five UPs stop at 0.
		assertEquals(-14, card.scrollOffset);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(ContentScreen.viewHeight - card.contentHeight, card.scrollOffset);
		Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.UP);
		assertEquals(0, card.scrollOffset);
		Phone.draw();
	}

	@Test
	public void eachSectionOpensItsCard() throws Exception {
		String[][] paths = {
			{"Игры", "Аркады", "Гонки 3D"}, {"Темы", "Море"}, {"Видео", "Прибой"}, {"Видеогудки", "Звонок"},
			{"Бесплатно", "Игры", "Сапёр"}, {"Бесплатно", "Мелодии", "Чижик"}, {"Хиты и новинки", "Мелодии MMF", "Innuendo"}};
		// keys and actions pair with paths by index; the two free sections send with link2, all
		// the others with buy.
		String[] keys = {"GAME-TITLE", "THEME-TITLE", "VIDEO-TITLE", "VIDEOTONE-TITLE", "FREEGAME-TITLE", "FREEMELODY-TITLE",
			"POLYPHONY-TITLE"};
		String[] actions = {"buy", "buy", "buy", "buy", "link2", "link2", "buy"};
		for (int i = 0; i < paths.length; i++) {
			ContentScreen card = Phone.open(paths[i]);
			assertEquals(keys[i], card.titleKey);
			assertEquals(keys[i], ContentScreen.keyCache.get(keys[i]), card.labelText);
			assertEquals(actions[i], card.sendAction);
			// Only the first four paths (games, themes, video, videotones) are checked for a
			// loaded picture.
			if (i < 4) assertNotNull("the card loads its picture", ContentScreen.pictureSprite);
			Phone.draw();
		}
	}

	@Test
	public void gameCardWithAWrappedProducerAndAPictureScrollsToItsCostRow() throws Exception {
		ContentScreen games = Phone.open("Игры", "Аркады");
		Phone.select("Пакман");
		// The Пакман row's producer is wrapped into three lines, and setting png on that row
		// before FIRE makes its card show a picture as well.
		assertEquals(3, ((String[]) Phone.page(games)[games.selectedIndex].attributes.get("producer")).length);
		Phone.page(games)[games.selectedIndex].attributes.put("png", "1");
		Phone.press(Phone.FIRE);
		// Twenty DOWN presses are more than the card needs, so scrolling ends at its bottom limit.
		for (int i = 0; i < 20; i++) Phone.press(Phone.DOWN);
		int[] rgb = Phone.draw();
		int[] cost = new int[1];
		MainCanvas.costIcon.image.getRGB(cost, 0, 1, 0, 0, 1, 1);
		int rows = 0;
		// Each screen row is counted when exactly costIcon.width pixels match the icon's top-left
		// colour; the icon shows whole when that count equals its height.
		for (int y = 0; y < 220; y++) {
			int n = 0;
			for (int x = 0; x < 176; x++) if (rgb[y * 176 + x] == cost[0]) n++;
			if (n == MainCanvas.costIcon.width) rows++;
		}
		assertEquals("the cost icon shows whole at the end", MainCanvas.costIcon.height, rows);
	}

	@Test
	public void eroticCardShowsTheWarningFirst() throws Exception {
		ContentScreen themes = Phone.open("Темы");
		Phone.select("Девушки");
		// On this theme, FIRE opens a warning screen whose send action is next, and only the
		// second FIRE opens the card.
		ContentScreen warning = Phone.press(Phone.FIRE);
		assertEquals("next", warning.sendAction);
		assertEquals("Внимание!", warning.labelText);
		ContentScreen card = Phone.press(Phone.FIRE);
		assertEquals(ContentScreen.screenCard, card.screenType);
		assertEquals("Девушки", Phone.title(card.element));
		// Back from the card skips the warning and returns straight to the themes list.
		assertSame(themes, Phone.press(Phone.SOFT_RIGHT));
	}

	@Test
	public void cardKeysShowCostDescriptionAndModels() throws Exception {
		ContentScreen card = Phone.open("Игры", "Аркады", "Тетрис");
		// Keys 0, 1 and 3 on a card open text screens with the cost, the description and the
		// models; back from each returns to the same card.
		assertEquals("Игра - 2.99 у.е. без НДС", Phone.press(Phone.KEY_0).element.text);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("Классическая игра: складывайте фигуры в ряды.", Phone.press(Phone.KEY_1).element.text);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("Nokia 6600, Nokia N70, Siemens S65, Sony Ericsson K700.", Phone.press(Phone.KEY_3).element.text);
		assertSame(card, Phone.press(Phone.SOFT_RIGHT));

		// Back from the card to the Аркады list, where the next card is chosen.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.select("Пакман");
		Phone.press(Phone.FIRE);
		assertEquals("a plain descr is the text", "Съешь все точки и уйди от призраков.", Phone.press(Phone.KEY_1).element.text);
		Phone.press(Phone.SOFT_RIGHT);
		// Two backs: from the description to the card, then from the card to the list.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.select("Гонки 3D");
		Phone.press(Phone.FIRE);
		assertEquals("plain models are the text", "Nokia 6600, Nokia N70", Phone.press(Phone.KEY_3).element.text);

		Phone.open("Темы", "Море");
		assertEquals("Тема - 2.99 у.е. без НДС", Phone.press(Phone.KEY_0).element.text);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("Nokia N70, Sony Ericsson K750.", Phone.press(Phone.KEY_3).element.text);
		Phone.open("Видео", "Прибой");
		assertEquals("Телефоны с проигрывателем 3GP.", Phone.press(Phone.KEY_3).element.text);
		Phone.open("Видеогудки", "Звонок");
		assertEquals("Телефоны с поддержкой видеозвонка.", Phone.press(Phone.KEY_3).element.text);
		Phone.open("Полифония", "Поп", "Mamma Mia");
		assertEquals("Полифоническая мелодия - 0.99 у.е. без НДС", Phone.press(Phone.KEY_0).element.text);

		// Hashtable.put returns the previous MODEL, which the finally block puts back so other
		// tests keep the catalog's model.
		String model = (String) ContentScreen.keyCache.put("MODEL", "N6610");
		try {
			ContentScreen game = Phone.open("Игры", "Аркады", "Тетрис");
			// On N6610 key 1 opens no description, and the card stays current.
			assertSame("no description on N6610", game, Phone.press(Phone.KEY_1));
		} finally {
			ContentScreen.keyCache.put("MODEL", model);
		}
	}

	@Test
	public void aboutShowsTheCopyrightScreen() throws Exception {
		ContentScreen about = Phone.open("О программе");
		assertEquals(ContentScreen.screenAbout, about.screenType);
		// The about screen goes back with the back action rather than a send action.
		assertEquals("back", about.backAction);
		Phone.draw();
	}

	@Test
	public void loadCodeFollowsTheSectionAndTheDealer() {
		// The same id gives codes that differ only in what precedes it: the two polyphony sections
		// share one prefix, bestrealtones has another and games has none.
		assertEquals("081233456", ContentScreen.buildUrl("polyfons", "123"));
		assertEquals("081233456", ContentScreen.buildUrl("mmfpolyfons", "123"));
		assertEquals("481233456", ContentScreen.buildUrl("bestrealtones", "123"));
		assertEquals("1233456", ContentScreen.buildUrl("games", "123"));
	}

	@Test
	public void titlesAreInheritedOnlyFromPlainLists() throws Exception {
		Phone.open("Сервис");
		Phone.select("Выйти и рассказать");
		// Each row opens a screen whose title comes from the list or the row, according to the
		// placeholder or empty title that screen carries.
		assertEquals("':p' takes the list's title", "Сервис", Phone.press(Phone.FIRE).labelText);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.select("SMS другу и выход");
		assertEquals("an empty title takes the list's title", "Сервис", Phone.press(Phone.FIRE).labelText);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.select("Картинка");
		assertEquals("':title' takes the row's", "Картинка", Phone.press(Phone.FIRE).labelText);

		ContentItem text = new ContentItem("text");
		text.attributes.put("title", ":title");
		// applyInherited runs with the main menu current, and the ':title' placeholder is expected
		// to stay as it is.
		Phone.home();
		ContentScreen.applyInherited(text, "title");
		assertEquals("not from the main menu", ":title", text.attributes.get("title"));
	}
}
