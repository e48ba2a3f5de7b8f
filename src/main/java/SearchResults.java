import java.util.Vector;

import content.xml.ContentItem;

/**
 * Singer index for the search by singer: one row per singer id, for the polyphony and the
 * realtone categories.
 */
final class SearchResults {

	static Vector polyphonySingers = new Vector();
	static Vector realtoneSingers = new Vector();

	/**
	 * Walks the cards of every category once. Needs loadResources to have set the categories.
	 */
	static void load() {
		collect(ContentScreen.polyphonyCategories, polyphonySingers);
		collect(ContentScreen.realtoneCategories, realtoneSingers);
	}

	private static void collect(String[] targets, Vector singers) {
		if (targets == null) return;
		Vector ids = new Vector();
		for (int n = 0; n < targets.length; n++) {
			ContentItem category = Application.loadStored(targets[n]);
			if (category == null) continue;
			ContentItem[] cards = category.getChildren("card");
			for (int i = 0; i < cards.length; i++) {
				String id = (String) cards[i].attributes.get("id");
				String singer = (String) cards[i].attributes.get("singer");
				if (id == null || singer == null || ids.contains(id)) continue;
				ids.addElement(id);
				ContentItem row = new ContentItem("item");
				row.attributes.put("title", singer);
				row.attributes.put("id", id);
				singers.addElement(row);
			}
		}
	}

	/**
	 * The singers whose name starts with the letter chosen on the current alphabet screen, as a
	 * simple list whose rows lead to that singer's cards; SONGS-NOT-FOUND when there are none.
	 */
	static ContentItem findSingers(boolean realtones) {
		ContentScreen alphabet = ContentScreen.currentScreen;
		String[] group = (String[]) ((ContentItem) alphabet.element.children.
				elementAt(alphabet.selectedIndex)).attributes.get("title");
		char letter = group[0].charAt(alphabet.letterIndex);
		Vector singers = realtones ? realtoneSingers : polyphonySingers;
		ContentItem list = new ContentItem("list");
		list.children = new Vector();
		for (int i = 0; i < singers.size(); i++) {
			ContentItem singer = (ContentItem) singers.elementAt(i);
			String name = (String) singer.attributes.get("title");
			if (name.length() > 0 && name.charAt(0) == letter) {
				// A fresh row each time, since the list screen wraps its titles in place.
				ContentItem row = new ContentItem("item");
				row.attributes.put("title", name);
				row.attributes.put("id", singer.attributes.get("id"));
				list.children.addElement(row);
			}
		}
		if (list.children.size() == 0) {
			list = new ContentItem("text");
			list.attributes.put("title", ContentScreen.keyCache.get("SONGS"));
			list.attributes.put("arrange", "center");
			list.text = (String) ContentScreen.keyCache.get("SONGS-NOT-FOUND");
		} else {
			list.attributes.put("title", ContentScreen.keyCache.get("SONGS"));
			list.attributes.put("type", "simple");
			list.attributes.put("search", realtones ? "rs_melodies" : "ps_melodies");
		}
		return list;
	}
}
