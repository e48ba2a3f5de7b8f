package content.xml;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of a catalog document: its tag, its attributes (strings until ContentScreen wraps
 * them into String[]), its child elements in order and its text.
 */
public class ContentItem {

	public String tag;
	public Hashtable attributes = new Hashtable();
	// Stays null until a child is added.
	public Vector children;
	public String text;

	public ContentItem(String tag) {
		this.tag = tag;
	}

	/**
	 * The children with the given tag, in order; an empty array when there are none.
	 */
	public ContentItem[] getChildren(String tag) {
		Vector found = new Vector();
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				ContentItem child = (ContentItem) children.elementAt(i);
				if (tag.equals(child.tag)) {
					found.addElement(child);
				}
			}
		}
		ContentItem[] result = new ContentItem[found.size()];
		found.copyInto(result);
		return result;
	}
}
