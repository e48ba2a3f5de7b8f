package content.xml;

import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a document with the kXML pull parser into a tree of ContentItem.
 */
public class XmlParser {

	/**
	 * Returns the root element. With ignoreWhitespace, text of white space alone (the indentation
	 * between elements) is left out; with processNamespaces, the parser resolves namespace prefixes
	 * and tags are the local names.
	 */
	public ContentItem parse(InputStream stream, boolean ignoreWhitespace, boolean processNamespaces)
			throws Exception {
		KXmlParser parser = new KXmlParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, processNamespaces);
		parser.setInput(stream, null);
		parser.nextTag();
		return readElement(parser, ignoreWhitespace);
	}

	private ContentItem readElement(KXmlParser parser, boolean ignoreWhitespace) throws Exception {
		ContentItem item = new ContentItem(parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			item.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		StringBuffer text = new StringBuffer();
		int event;
		while ((event = parser.next()) != XmlPullParser.END_TAG) {
			if (event == XmlPullParser.START_TAG) {
				if (item.children == null) {
					item.children = new Vector();
				}
				item.children.addElement(readElement(parser, ignoreWhitespace));
			} else if (event == XmlPullParser.TEXT) {
				text.append(parser.getText());
			}
		}
		String value = text.toString();
		if (value.length() > 0 && !(ignoreWhitespace && value.trim().length() == 0)) {
			item.text = value;
		}
		return item;
	}
}
