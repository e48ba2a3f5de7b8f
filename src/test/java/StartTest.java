import static org.junit.Assert.assertEquals;

import org.junit.Test;

import content.xml.ContentItem;

public class StartTest {

	@Test
	public void startsOnTheMainMenuFromMainXml() throws Exception {
		Phone.start();
		ContentScreen menu = ContentScreen.currentScreen;
		ContentItem main = Application.loadStored("main");
		assertEquals(main.children.size(), menu.element.children.size());
		assertEquals("Полифония", ((String[]) ((ContentItem) menu.element.children.elementAt(0))
				.attributes.get("title"))[0]);
		assertEquals("view", menu.sendAction);
		assertEquals("conf", menu.backAction);

		int[] rgb = Phone.draw();
		// The selected first row: its number cell in myellow, its title band in mred, below the logo.
		assertEquals(0xf0c000, rgb[70 * 176 + 12] & 0xffffff);
		assertEquals(0xb02020, rgb[66 * 176 + 100] & 0xffffff);
		assertEquals(0x404080, rgb[30 * 176 + 88] & 0xffffff);
	}
}
