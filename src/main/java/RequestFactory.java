/*
 * Opens a link through the platform and returns null. The link is the current item's link
 * attribute, or on a "links" screen the selected child's, or else UPDATE-LINK. It is then extended
 * with the resource property or the dealer id depending on how it ends.
 */
import content.xml.ContentItem;

final class RequestFactory {
	
	static ContentScreen openLink(ContentScreen currentScreen) {

		String dealerId = Application.instance.getAppProperty("X-MIDlet-Dealer");
		if (dealerId == null || "".equals(dealerId)) {
			dealerId = (String) ContentScreen.keyCache.get("dilerId");
		}
		String resource = Application.instance.getAppProperty("X-MIDlet-Resource");
		String resourceSuffix = (String) ContentScreen.keyCache.get("RESOURCE-SUFFIX");
		
		String link = (String) currentScreen.element.attributes.get("link");
		if (link == null && "links".equals(
				currentScreen.element.attributes.get("type"))) {
			// The child index is selectedIndex + (currentPage - 1) * ITEMS-ON-PAGE; page 2,
			// selection 3 and 5 items per page give 8.
			link = (String) 
				((ContentItem) currentScreen.element.children.
						elementAt(currentScreen.selectedIndex + (currentScreen.currentPage - 1) *
								Integer.parseInt((String) ContentScreen.keyCache.get("ITEMS-ON-PAGE")))).
						attributes.get("link");
		}
		
		if (link == null) { //use UPDATE-LINK
			link = (String) ContentScreen.keyCache.get("UPDATE-LINK");
			// Only UPDATE-LINK is checked against friendLinks. Item links get resource or, for a
			// link ending in /friends/, dealerId.
			if (link.endsWith(resourceSuffix)) {
				link += resource;	
			}
			else 
			if (BillingLinks.friendLinks.indexOf(
					link + ";") > -1) {
				link += dealerId;							
			}
			else
			if (link.endsWith("/friends/")) {
				link += dealerId;
			}
		}
		else { //use LINK from item property
			if (link.endsWith(resourceSuffix)) {
				link += resource;
			}
			else
			if (link.endsWith("/friends/")) {
				link += dealerId;
			}			
		}
		
		// platformOpened is set whenever platformRequest does not throw, whereas CallHandler sets
		// it only on a true result.
		try {
			Application.instance.platformRequest(link);
			Application.platformOpened = true;
		} catch (Exception e) {}

		return null;
	}	
	
}
