/*
 * Builds and drives the screens of a menu-driven catalogue. The constructor turns one parsed
 * ContentItem into a screen kind and precomputes its wrapped text, row heights and offsets, total
 * content height and soft-key action names. handleKey then consumes one queued key, scrolling,
 * paging or handing the screen's action names to handleAction, which builds the next screen and
 * switches to it with setCurrent. Screens chain through parentScreen, and the static currentScreen
 * is read by constructors and searches, so a screen must be built while its source list is still
 * current. loadResources must run once before any screen exists: it fills MainCanvas with fonts
 * and sprites, fills keyCache with strings and properties, and derives viewWidth and viewHeight,
 * which most layout sums depend on.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import content.xml.ContentItem;

public class ContentScreen
{
	/**
	 * Monospace fonts shared by every screen; smallFont's height sets the row height of alphabet
	 * lists.
	 */
	static Font boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	static Font smallBoldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
	static Font smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Action names passed to handleAction when fire (sendAction) or back (backAction) is pressed;
	 * a null name matches no branch there, so the key then does nothing.
	 */
	protected String sendAction = null;
	protected String backAction = null;
	protected String extraAction = null;

	/**
	 * Pages of wrapped text lines; text screens fill only index 0, which currentPage selects
	 * because it stays 0 on those screens.
	 */
	String[] itemTexts[];
	/**
	 * Parallel per-row arrays for list screens: itemHeights[i] is row i's pixel height and
	 * itemOffsets[i] the sum of the heights before it, so the last offset plus its height equals
	 * contentHeight.
	 */
	int itemHeights[];
	int itemOffsets[];
	int itemCount;
	ContentItem element;
	int cursorRow;

	String labelText = "";
	String titleKey = "";

	/**
	 * One key action constant queued for handleKey; noSelection means none is waiting, and
	 * handleKey resets it after processing.
	 */
	int pendingAction = noSelection;
	int stateFlags = 0;
	/**
	 * On paged lists a 1-based page number; other screens leave it 0, which the view index in
	 * handleAction treats as no paging. scrollOffset counts lines on plain text screens and
	 * non-positive pixel offsets on picture, ring and card screens.
	 */
	int currentPage = 0;
	int scrollOffset = 0;
	boolean hasMore = true;
	int contentHeight = 0;

	static boolean loading = true;
	int selectedIndex = 0;
	int letterIndex = 0;
	/**
	 * Static layout values set by loadResources from sprite sizes and shared by all screens.
	 */
	static int viewHeight = 0;
	/**
	 * The screen shown now; constructors, applyInherited and the song searches read it, and
	 * setCurrent replaces it.
	 */
	static ContentScreen currentScreen;
	static int viewWidth = 0;

	ContentScreen parentScreen;
	ContentScreen nextScreen;

	/**
	 * Fixed once per screen by the constructor from the element's tag and, for lists, its type.
	 */
	final int screenType;
	int rowHeight;
	int reservedIndex;
	int reservedOffset;
	static int visibleRows = 0;
	static int scrollPosition = 4;
	static int titleFontSize = 5;
	static int separatorHeight = 3;
	char separatorChar = '\0';
	/**
	 * String table keyed by name, filled by loadStrings and then by the stored propsext and
	 * propsint constants, later puts replacing earlier ones; captions, layout switches and billing
	 * text all read from it.
	 */
	static final Hashtable keyCache = new Hashtable(2);

	// screen types
	static final int screenEmpty = 0;
	/**
	 * Screen kinds; screenMain and screenMenu share one value, so they denote the same kind.
	 */
	static final int screenWait = 1;
	static final int screenText = 2;
	static final int screenList = 3;
	static final int screenCard = 4;
	static final int screenAbout = 5;
	static final int screenWap = 6;
	static final int screenMain = 7;
	static final int screenMenu = 7;
	static final int screenAlphabet = 8;

	// redraw flags
	static final int redrawNone = 0;
	/**
	 * Redraw bits combined by setMode: redrawAll is redrawContent and redrawLabel together.
	 */
	static final int redrawContent = 1;
	static final int redrawLabel = 2;
	static final int redrawAll = 3;

	// key actions
	static final int noSelection = -1;
	/**
	 * Values for pendingAction. Arrows and fire are handled per screen type; any key a screen type
	 * leaves unhandled goes to the common actions at the end of handleKey.
	 */
	static final int keyRight = 0;
	static final int keyLeft = 1;
	static final int keyUp = 2;
	static final int keyDown = 3;
	static final int keyFire = 4;
	static final int keyBack = 5;
	static final int keyCost = 6;
	static final int keyDescription = 7;
	static final int keyModels = 8;
	static final int keySms = 9;

	/**
	 * Static state shared across screens: the progress dot count, the phone number of the last
	 * ring screen, the category target lists used by song searches, and the picture of the last
	 * picture or card screen built, which each new such screen replaces.
	 */
	static byte progressDots = 0;
	static String ringPhone;
	static final int maxLines = 2;
	static String[] polyphonyCategories,
					 realtoneCategories;
	static ImageSprite pictureSprite;
	/**
	 * Decoded images keyed by resource name, filled by loadImages; loadResources empties it and
	 * sets it to null once the sprites are made.
	 */
	public static Hashtable imageCache = new Hashtable();
	static String screenTitle;
	static ContentItem currentElement;
	boolean centered = false;
	int pageTotal = 0;

	/**
	 * Chooses the screen kind from the element's tag (and a list's type attribute), then prepares
	 * titles, wrapped text, row geometry, contentHeight and action names for that kind. An unknown
	 * tag throws, and the callers shown catch it, so the current screen stays. Except for the
	 * empty screen, building reads currentScreen: titles and search are inherited from it, and
	 * cards take their list type from it.
	 */
	ContentScreen(ContentItem element, ContentScreen parent) throws Exception
	{
		// Both arguments null yield the empty screen, which returns before anything reads
		// currentScreen.
		if (element == null && parent == null)
		{
			screenType = screenEmpty;
			return;
		}
		else
			parentScreen = parent;
		if ("wait".equals(element.tag))
			screenType = screenWait;
		else if ("about".equals(element.tag))
			screenType = screenAbout;
		else if ("wap".equals(element.tag))
			screenType = screenWap;
		else if ("text".equals(element.tag))
			screenType = screenText;
		else if ("list".equals(element.tag))
		{
			// A list's type attribute refines its kind: main and alphabet get their own kinds, any
			// other value or none gives a plain list.
			String type = (String)element.attributes.get("type");
			if ("main".equals(type))
				screenType = screenMain;
			else if ("alphabet".equals(type))
				screenType = screenAlphabet;
			else
				screenType = screenList;
		}
		else if ("main".equals(element.tag))
			screenType = screenMain;
		else if ("card".equals(element.tag))
			screenType = screenCard;
		else
			throw new Exception();

		// initialize title
		if (screenType != screenCard)
		{
			// Search and title are copied from the current list before the title is read, so a
			// placeholder title such as ":title" is replaced with the selected row's text first;
			// cards set their label from titleKey further down instead.
			applyInherited(element, "search");
			applyInherited(element, "title");
			applyInherited(element, "icon");
			String title = (String) element.attributes.get("title");
			if (title != null)
			{
				setLabel(title);
			}
		}
		// Every screen counts as one page unless the paged list branch recomputes pageTotal.
		pageTotal = 1;

		// initialize content
		switch (screenType)
		{
			case screenText:
			{
				String type = (String)element.attributes.get("type");
				// Picture and ring texts put an optional picture above the wrapped text; without a
				// picture attribute nothing is wrapped and itemTexts stays null. Example: a
				// 40-pixel picture and 3 lines at font height 10 give contentHeight 44 + 3 × 12 =
				// 80.
				if ("pic".equals(type) || "ring".equals(type))
				{
					pictureSprite = null;
					String icon = (String)element.attributes.get("picture");
					if ("ring".equals(type))
						ringPhone = (String)element.attributes.get("phone");
					if (icon != null)
					{
						try
						{
							pictureSprite = new ImageSprite(icon, true);
						}
						catch (Exception ex)
						{
							pictureSprite = null;
						}
						contentHeight = 0;
						String[] curLines = MainCanvas.wrapText(element.text, (4 + MainCanvas.scrollTrack.width), MainCanvas.font);
						if (pictureSprite != null)
						{
							contentHeight += pictureSprite.height + 4;
						}
						for (int line = 0; line < curLines.length; line++)
						{
							contentHeight += MainCanvas.font.getHeight() + 2;
						}
						itemTexts = new String[1][];
						itemTexts[0] = curLines;
						backAction = "back";
						if ("ring".equals(type))
							sendAction = "call";
					}
				}
				else
				{
					// Sharing texts get the friend link appended, followed by the resource
					// property when the link ends in RESOURCE-SUFFIX, or by the dealer id when the
					// link is in the ';'-separated FRIEND-LINKS list or ends in "/friends/";
					// otherwise the link alone. The list test searches for the link plus ';', so a
					// link "b" matches "a;b;" but not "a;bc;". The text is changed on the element
					// itself.
					if ("tell".equals(type) || "exittell".equals(type) || "exittellsms".equals(type))
					{
						String dealer = Application.instance.getAppProperty("X-MIDlet-Dealer");
						if (dealer == null || "".equals(dealer))
							dealer = (String) keyCache.get("dilerId");
						String friendLink = (String) keyCache.get("FRIEND-LINK");
						if (friendLink.endsWith((String) keyCache.get("RESOURCE-SUFFIX")))
						{
							String resource = Application.instance.getAppProperty("X-MIDlet-Resource");
							element.text = element.text + friendLink + resource;
						}
						else if (BillingLinks.friendLinks.indexOf(friendLink + ";") > -1)
							element.text = element.text + friendLink + dealer;
						else if (friendLink.endsWith("/friends/"))
							element.text = element.text + friendLink + dealer;
						else
							element.text = element.text + friendLink;
					}
					TextFont fnt = MainCanvas.font;
					// visibleRows is computed by the first plain text screen and reused by later
					// ones. Example: top height 20, leftCap height 140 and font height 10 give 160
					// / 12 − 1 = 12 rows.
					if (visibleRows == 0)
						visibleRows = (MainCanvas.top.height +
								MainCanvas.leftCap.height) / (fnt.getHeight() + 2) - 1;

					if ("center".equals((String)element.attributes.get("arrange")))
						centered = true;

					String[] curLines = MainCanvas.wrapText(element.text, (4 + MainCanvas.scrollTrack.width), fnt);

					itemTexts = new String[1][];
					itemTexts[0] = curLines;
					// Each text type picks its fire action; the three exit names differ, but
					// handleAction treats them all as exit.
					backAction = "back";
					if ("complex".equals(type))
						sendAction = "send";
					if ("exit".equals(type) || "exittell".equals(type) || "exittellsms".equals(type))
						sendAction = "exit3";
					if ("exitquestion".equals(type))
						sendAction = "exit2";
					if ("erotic".equals(type))
						sendAction = "next";
					if ("wap".equals(type))
						sendAction = "wap";
				}
				break;
			}
			case screenList:
			case screenMain:
			case screenAlphabet:
			{
				Vector children = element.children;
				String type = (String)element.attributes.get("type");

				// The arrays are sized from the children, and every branch below walks the
				// children, so a list element is expected to have them.
				if (children != null)
				{
					cursorRow = 0;
					itemCount = children.size();
					itemHeights = new int[children.size()];
					itemOffsets = new int[children.size()];
				}

				// set the flags, compute content positions
				contentHeight = 0;
				// The main menu uses the separator tile's height for every row. Example: tile
				// height 30 and three children give offsets 0, 30, 60 and contentHeight 90.
				if ("main".equals(type))
				{
					for (int i = 0; i < children.size(); i++)
					{
						ContentItem child = (ContentItem)children.elementAt(i);
						wrapTitle(child, true);
						itemHeights[i] = MainCanvas.separatorTile.height;
						itemOffsets[i] = contentHeight;
						contentHeight += itemHeights[i];
					}
					sendAction = "view";
					backAction = "conf";
				}
				else if ("simple".equals(type) ||
						 (type != null && type.startsWith("genres")))
				{
					// Simple and genres lists use the rowFill height per row; wrapTitle keeps a
					// title already wrapped by an earlier build.
					rowHeight = MainCanvas.rowFill.height;
					for (int i = 0; i < children.size(); i++)
					{
						ContentItem child = (ContentItem)children.elementAt(i);
						wrapTitle(child, false);
						itemHeights[i] = rowHeight;
						itemOffsets[i] = contentHeight;
						contentHeight += itemHeights[i];
					}
					sendAction = "view";
					backAction = "back";
				}
				else if ("polyfons".equals(type) ||
						 "bestpolyfons".equals(type) ||
						 "realtones".equals(type) ||
						 "bestrealtones".equals(type) ||
						 "newpolyfons".equals(type) ||
						 "newrealtones".equals(type) ||
						 "games".equals(type) ||
						 "links".equals(type) ||
						 "freegames".equals(type) ||
						 "freerealtones".equals(type) ||
						 "freepolyfons".equals(type) ||
						 "mmfpolyfons".equals(type) ||
						 "themes".equals(type) ||
						 "videos".equals(type) ||
						 "videotones".equals(type))
				{
					// Paged catalogue lists: rows are rowFill high and each child's fields are
					// wrapped in place. For the new* types currentPage serves here as a page
					// counter, advancing each time i reaches k × currentPage, and is reset to 1
					// after the loop.
					currentPage = 1;
					rowHeight = MainCanvas.rowFill.height;
					String lastDate = "";
					// Rows per page from the string table; a missing or non-numeric value makes
					// parseInt throw out of the constructor.
					int k = Integer.parseInt((String) keyCache.get("ITEMS-ON-PAGE"));
					for (int i = 0; i < children.size(); i++)
					{
						ContentItem child = (ContentItem)children.elementAt(i);
						wrapFields(child);
						itemHeights[i] = rowHeight;
						String date;
						if ("newpolyfons".equals(type) ||
							"newrealtones".equals(type))
						{
							date = (String)child.attributes.get("date");
							// A row gets a date header, adding dateSep height + 1, when its date
							// differs from the last header's date or when it opens a new page;
							// otherwise its date attribute is removed. Example with k = 10: row 10
							// sharing row 9's date still gets a header because 10 = k × 1, and
							// currentPage then becomes 2.
							if (lastDate != null && !"".equals(date) && !lastDate.equals(date))
							{
								itemHeights[i] += (MainCanvas.dateSep.height + 1);
								lastDate = date;
							}
							else if (lastDate != null && i == k * currentPage)
							{
								itemHeights[i] += (MainCanvas.dateSep.height + 1);
							}
							else if (lastDate != null)
							{
								child.attributes.remove("date");
							}
							if (i == k * currentPage)
								currentPage++;
						}

						itemOffsets[i] = contentHeight;
						contentHeight += itemHeights[i];
					}
					if ("links".equals(type))
						sendAction = "link";
					else
						sendAction = "view";
					backAction = "back";
					currentPage = 1;
					// Ceiling of children / k. Example: 23 children and k = 10 give 23 / 10 = 2,
					// and 23 > 20 raises it to 3.
					pageTotal = children.size() / k;

					if (children.size() > pageTotal * k) pageTotal++;
				}
				else if ("alphabet".equals(type))
				{
					String alphabet = (String)keyCache.get("ALPHABET");
					String ABC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

					// Each letter takes the width of "W" plus 2. rows is the number of letters per
					// group, one less than fit in viewWidth. With viewWidth 120 and a cell
					// of 10, rows is 11, so the letters split into groups of 11, 11 and 4.
					// viewWidth must be set by loadResources first, and rows must be at least
					// 1.
					int columns = MainCanvas.font.getTextWidth("W") + 2;
					int rows = (viewWidth / columns) - 1; // allowing margins

					// create 'A-C'
					int latinGroupCount = ABC.length() / rows;
					// Group count is the ceiling of length / rows; the loop below takes rows
					// letters per group and the remainder in the last.
					if ((rows * latinGroupCount) != ABC.length())
						++latinGroupCount;

					String abc[] = new String[latinGroupCount];
					int num = ABC.length();

					for (int i = 0; i < abc.length; i++)
					{
						int cur = (num < rows) ? num : rows;
						abc[i] = ABC.substring(i*rows, i*rows + cur);
						num -= cur;
					}

					// create the ALPHABET groups
					int alphabetGroupCount = alphabet.length() / rows;
					if ((rows * alphabetGroupCount) != alphabet.length())
						++alphabetGroupCount;

					String alphabetGroups[] = new String[alphabetGroupCount];
					num = alphabet.length();

					for (int i = 0; i < alphabetGroups.length; i++)
					{
						int cur = (num < rows) ? num : rows;
						alphabetGroups[i] = alphabet.substring(i*rows, i*rows + cur);
						num -= cur;
					}

					// change list contents
					element.children = new Vector();

					// The list is rebuilt in place on the passed element: the Latin groups, one
					// separator row, then the ALPHABET groups. Titles are stored as one-element
					// arrays because handleKey and applyInherited read titles as String[].
					for (int i = 0; i < abc.length; i++)
					{
						ContentItem item2 = new ContentItem("item");
						item2.attributes.put("title", new String[] {abc[i]});
						element.children.addElement(item2);
					}

					// add separator
					ContentItem separator2 = new ContentItem("separator");
					element.children.addElement(separator2);

					for (int i = 0; i < alphabetGroups.length; i++)
					{
						ContentItem item3 = new ContentItem("item");
						item3.attributes.put("title", new String[] {alphabetGroups[i]});
						element.children.addElement(item3);
					}
					children = element.children;

					itemHeights = new int[children.size()];
					itemOffsets = new int[children.size()];
					for (int i = 0; i < children.size(); i++)
					{
						// Every row, separator included, is smallFont height + 4 + separatorHeight
						// high. Example: smallFont height 12 gives 19, so 3 Latin groups, the
						// separator and 2 other groups make contentHeight 114.
						itemHeights[i] = smallFont.getHeight() + 4 + separatorHeight;
						itemOffsets[i] = contentHeight;
						contentHeight += itemHeights[i];
					}

					sendAction = "view";
					backAction = "back";
				}

				break;
			}
			case screenCard:
			{
				pictureSprite = null;
				// The list type comes from currentScreen, so a card must be built while the list
				// it was chosen from is current; it picks the caption key, the layout branch and
				// the fire action.
				String listType = (String)currentScreen.element.attributes.get("type");
				titleKey = "POLYPHONY-TITLE";
				if ("games".equals(listType))
					titleKey = "GAME-TITLE";
				else if ("freegames".equals(listType))
					titleKey = "FREEGAME-TITLE";
				else if ("freerealtones".equals(listType) ||
						 "freepolyfons".equals(listType))
					titleKey = "FREEMELODY-TITLE";
				else if ("realtones".equals(listType) ||
						 "newrealtones".equals(listType) ||
						 "bestrealtones".equals(listType))
					titleKey = "REALTONE-TITLE";
				else if ("themes".equals(listType))
					titleKey = "THEME-TITLE";
				else if ("videos".equals(listType))
					titleKey = "VIDEO-TITLE";
				else if ("videotones".equals(listType))
					titleKey = "VIDEOTONE-TITLE";

				// A key missing from keyCache gives null, which setLabel ignores, leaving the
				// empty label.
				setLabel((String)keyCache.get(titleKey));
				contentHeight = 0;

				// Width threshold for single-line fields: a genre or producer at least this wide
				// is counted with an extra tile row.
				int width = viewWidth - (84 + MainCanvas.labelBar.width);

				if ("videos".equals(listType) ||
					"videotones".equals(listType) ||
					"themes".equals(listType))
				{
					String[] title = (String [])element.attributes.get("title");
					String icon = (String)element.attributes.get("png");
					String[] genre = (String [])element.attributes.get("genre");
					// Each text block adds a header of dateSep height + 1, then separatorTile
					// height + 1 for one line, or rowFill height + 1 for two lines plus font
					// height + 2 for each further line. Example: a 4-line title at font height 10
					// adds 2 × 12 on top of the rowFill row.
					contentHeight += (MainCanvas.dateSep.height + 1);
					if (title.length > 2)
						contentHeight += ((title.length - 2) *
								(MainCanvas.font.getHeight() + 2));

					if (title.length > 1)
						contentHeight += MainCanvas.rowFill.height + 1;
					else
						contentHeight += MainCanvas.separatorTile.height + 1;

					// Genre rows are counted only when the screen two levels up, the list's
					// parent, has a type not starting with genres; that screen must exist.
					String superType = (String)this.parentScreen.parentScreen.element.attributes.get("type");

					if (superType != null && !superType.startsWith("genres"))
					{
						contentHeight += MainCanvas.dateSep.height + 1;
						if (genre.length > 0)
						{
							if (genre.length > 1)
							{
								if (genre.length > 2)
									contentHeight += ((genre.length - 2) *
													  (MainCanvas.font.getHeight() + 2));
								if (genre.length > 1)
									contentHeight += 1 + MainCanvas.rowFill.height;
								contentHeight += MainCanvas.separatorLine.height + 1;
							}
							else
							{
								int x = MainCanvas.font.getTextWidth(genre[0]);

								if (x >= width)
									contentHeight += MainCanvas.separatorTile.height + 1;
							}
						}
					}

					// The picture name is the png attribute with a per-type prefix; if loading
					// throws, neither its height nor its separator is counted and pictureSprite
					// stays null.
					if (icon == null)
					{
						contentHeight += 4;
					}
					else
					{
						try
						{
							if ("videos".equals(listType))
								pictureSprite = new ImageSprite("vid" + icon, true);
							else if ("themes".equals(listType))
								pictureSprite = new ImageSprite("thm" + icon, true);
							else
								pictureSprite = new ImageSprite("vidt" + icon, true);
							contentHeight += pictureSprite.height + 2;
							contentHeight += MainCanvas.separatorLine.height + 1;
						}
						catch (Exception ex)
						{
						}
					}

					contentHeight += 4;
					contentHeight += MainCanvas.compatIcon.height + 4;
					contentHeight += MainCanvas.costIcon.height + 2;
					contentHeight--;
				}
				else if ("freegames".equals(listType))
				{
					String[] title = (String [])element.attributes.get("title");
					contentHeight += MainCanvas.dateSep.height + 1;
					if (title.length > 2)
						contentHeight += ((title.length - 2) *
							(MainCanvas.font.getHeight() + 2));

					if (title.length > 1)
						contentHeight += MainCanvas.rowFill.height + 1;
					else
						contentHeight += MainCanvas.separatorTile.height + 1;

					contentHeight += MainCanvas.separatorLine.height + 1;
					contentHeight += 4;
					contentHeight += MainCanvas.gameDescIcon.height + 2;
					contentHeight--;
				}
				else if ("freerealtones".equals(listType) ||
						 "freepolyfons".equals(listType))
				{
					String[] title = (String [])element.attributes.get("title");
					contentHeight += (MainCanvas.dateSep.height + 1);

					if (title.length > 2)
						contentHeight += ((title.length - 2) *
								(MainCanvas.font.getHeight() + 2));

					if (title.length > 1)
						contentHeight += MainCanvas.rowFill.height + 1;
					else
						contentHeight += MainCanvas.separatorTile.height + 1;
					contentHeight += MainCanvas.dateSep.height + 1;
					contentHeight--;
				}
				else if ("games".equals(listType))
				{
					String[] title = (String [])element.attributes.get("title");
					String producer[] = (String [])element.attributes.get("producer");
					String icon = (String)element.attributes.get("png");
					String[] genre = (String [])element.attributes.get("genre");
					String g3d = (String)element.attributes.get("g3d");
					String mophun = (String)element.attributes.get("mophun");
					// The separator under a wrapped producer, which a picture draws in its stead.
					int producerLine = 0;

					// Game cards count title, genre and producer blocks, then an optional
					// screenshot, the option rows and the key rows.
					if (title.length > 0)
					{
						contentHeight += (MainCanvas.dateSep.height + 1);

						if (title.length > 1)
						{
							if (title.length > 2)
								contentHeight += ((title.length - 2) *
												  (MainCanvas.font.getHeight() + 2));
							contentHeight += MainCanvas.rowFill.height + 1;
						}
						else
						{
							contentHeight += MainCanvas.separatorTile.height + 1;
						}
					}

					String superType = (String)this.parentScreen.parentScreen.element.attributes.get("type");

					if (superType != null && !superType.startsWith("genres"))
					{
						contentHeight += MainCanvas.dateSep.height + 1;
						if (genre.length > 0)
						{
							if (genre.length > 1)
							{
								if (genre.length > 2)
									contentHeight += ((genre.length - 2) *
													  (MainCanvas.font.getHeight() + 2));
								if (genre.length > 1)
									contentHeight += MainCanvas.rowFill.height + 1;
							}
							else
							{
								int x = MainCanvas.font.getTextWidth(genre[0]);

								if (x >= width)
									contentHeight += MainCanvas.separatorTile.height + 1;
							}
						}
					}

					if (producer.length == 0)
					{
					}
					else if (producer.length > 1)
					{
						contentHeight += (MainCanvas.dateSep.height + 1);
						contentHeight += ((producer.length - 2) *
										  (MainCanvas.font.getHeight() + 2));
						contentHeight += MainCanvas.rowFill.height + 1;

						// pictureSprite was set to null at the start of the card case and is
						// assigned only further down, so this test, like the one for a wide single
						// producer, holds whenever it is reached: the separator under a wrapped
						// producer is counted first and subtracted again once a screenshot loads.
						if (icon == null || pictureSprite == null)
						{
							producerLine = MainCanvas.separatorLine.height + 1;
							contentHeight += producerLine;
						}
					}
					else
					{
						if (MainCanvas.font.getTextWidth(producer[0]) < width)
						{
							contentHeight += (MainCanvas.dateSep.height + 1);
						}
						else
						{
							contentHeight += (MainCanvas.dateSep.height + 1);
							contentHeight += MainCanvas.separatorTile.height + 1;

							if (icon == null || pictureSprite == null)
							{
								producerLine = MainCanvas.separatorLine.height + 1;
								contentHeight += producerLine;
							}
						}
					}

					if (icon != null)
					{
						try
						{
							pictureSprite = new ImageSprite("scr" + icon, true);
							contentHeight += pictureSprite.height + 2;
							contentHeight += MainCanvas.separatorLine.height + 1 - producerLine;
						}
						catch (Exception ex)
						{
						}
					}

					// A g3d or mophun flag equal to "1" adds a tile row each; any option adds a
					// separator line, and two options one more pixel.
					int options = 0;

					if (g3d != null && "1".equals(g3d))
					{
						contentHeight += MainCanvas.separatorTile.height;
						++options;
					}

					if (mophun != null && "1".equals(mophun))
					{
						contentHeight += MainCanvas.separatorTile.height;
						++options;
					}

					if (options > 0)
					{
						contentHeight += MainCanvas.separatorLine.height + 1;
					}

					if (options > 1)
					{
						++contentHeight;
					}

					contentHeight += 4;
					// The description row is left out for one MODEL value, the same value for
					// which the description key does nothing.
					if (!"N6610".equals((String)keyCache.get("MODEL")))
					{
						contentHeight += MainCanvas.gameDescIcon.height + 2 + 2;
					}

					contentHeight += MainCanvas.compatIcon.height + 2 + 2;
					contentHeight += MainCanvas.costIcon.height + 2;
				}
				else
				{
					String[] title = (String [])element.attributes.get("title");
					String[] singer = (String [])element.attributes.get("singer");
					String[] genre = (String [])element.attributes.get("genre");

					// Melody cards: a genre block with header, then singer (only with several
					// lines or one non-empty line), title, an SMS section, the cost row and, for
					// realtone and mmf types, the wrapped MP3-NOTE text.
					contentHeight += (MainCanvas.dateSep.height + 1);
					if (genre.length > 1)
					{
						if (genre.length > 2)
							contentHeight += ((genre.length - 2) *
											  (MainCanvas.font.getHeight() + 2));
						contentHeight += MainCanvas.rowFill.height + 1;
					}
					else
					{
						contentHeight += MainCanvas.separatorTile.height + 1;
					}

					if (singer.length > 0)
					{
						if (singer.length > 1)
						{
							contentHeight += MainCanvas.dateSep.height + 1;
							if (singer.length > 2)
								contentHeight += ((singer.length - 2) *
												  (MainCanvas.font.getHeight() + 2));
							contentHeight += MainCanvas.rowFill.height + 1;
						}
						else if (!"".equals(singer[0]))
						{
							contentHeight += MainCanvas.dateSep.height + 1;
							contentHeight += MainCanvas.separatorTile.height + 1;
						}
					}

					if (title.length > 0)
					{
						contentHeight += MainCanvas.dateSep.height + 1;
						if (title.length > 1)
						{
							if (title.length > 2)
								contentHeight += ((title.length - 2) *
												  (MainCanvas.font.getHeight() + 2));
							contentHeight += MainCanvas.rowFill.height + 1;
						}
						else
						{
							contentHeight += MainCanvas.separatorTile.height + 1;
						}
					}

					// Unless SMS is "1", the section takes a header plus, on canvases 128 pixels
					// wide or less, a further tile row; with SMS "1" only a separator line.
					if (!"1".equals((String)keyCache.get("SMS")))
					{
						contentHeight += MainCanvas.dateSep.height + 1;
						if (MainCanvas.canvas.getWidth() <= 128)
							contentHeight += MainCanvas.separatorTile.height + 1;
					}
					else
					{
						contentHeight += MainCanvas.separatorLine.height + 1;
					}

					contentHeight += 4;
					contentHeight += MainCanvas.costIcon.height + 2;

					if ("realtones".equals(listType) ||
						"newrealtones".equals(listType) ||
						"bestrealtones".equals(listType) ||
						"mmfpolyfons".equals(listType))
					{
						contentHeight += MainCanvas.separatorLine.height + 1;
						contentHeight += 4;
						String[] noteLines = MainCanvas.wrapText((String)keyCache.get("MP3-NOTE"),
								2 + MainCanvas.scrollTrack.width, MainCanvas.font);
						for (int line = 0; line < noteLines.length; line++)
							contentHeight += MainCanvas.font.getHeight() + 2;
					}
				}

				// Free items link out with link2; every other card buys.
				if ("freerealtones".equals(listType) ||
					"freepolyfons".equals(listType))
					sendAction = "link2";
				else if ("freegames".equals(listType))
					sendAction = "link2";
				else
					sendAction = "buy";

				backAction = "back";
				break;
			}
			case screenAbout:
				backAction = "back";
				break;
			default:
				break;
		}

		this.element = element;
	}

	/**
	 * Builds a search target list: the target attribute of each child of the stored category item,
	 * followed by target1 and target2. Example: three children give a five-entry array with
	 * target1 at index 3 and target2 at index 4. When the category item is not stored, the passed
	 * array is returned unchanged.
	 */
	static final String[] appendTargets(String targets[], String categoryName, String target1, String target2)
	{
		ContentItem category, target;
		int n = 2;
		int n2 = 0;
		category = Application.loadStored(categoryName);

		if (category != null)
			n += (n2 = category.children.size());

		if ((n > 0) && category != null)
		{
			targets = new String[n];

			// extract targets
			for (int i=0; i < category.children.size(); i++)
			{
				target = (ContentItem) category.children.elementAt(i);
				targets[i] = (String) target.attributes.get("target");
			}

			// append best/new
			targets[n2] = target1;
			targets[n2 + 1] = target2;
		}

		return targets;
	}

	/**
	 * The dealer id comes from the application property, or from the cached dilerId when that is
	 * missing or empty. For the polyphony types it must be non-null, since its length is read.
	 * Example: type polyfons, loadKey "123", dealer "4567" gives "081234567", with any
	 * X-MIDlet-Letter appended.
	 */
	static String buildUrl(String type, String loadKey)
	{
		String dealer = Application.instance.getAppProperty("X-MIDlet-Dealer");

		if (dealer == null || "".equals(dealer))
		{
			dealer = (String) keyCache.get("dilerId");
		}
		String code = loadKey + dealer;

		// prepend prefix
		if ("polyfons".equals(type) ||
			"newpolyfons".equals(type) ||
			"bestpolyfons".equals(type) ||
			"mmfpolyfons".equals(type))
		{
			if (dealer.length() >= 4)
				code = "08" + code;
		}
		else if ("realtones".equals(type) ||
				 "newrealtones".equals(type) ||
				 "bestrealtones".equals(type))
		{
			// Realtone codes get their prefix whatever the dealer length, unlike polyphony codes,
			// which need a dealer of at least four characters.
			code = "48" + code;
		}

		// append letter
		String letter = Application.instance.getAppProperty("X-MIDlet-Letter");

		if (letter != null)
			code += letter;

		return code;
	}

	/**
	 * Splits text into lines no wider than width pixels. A break is considered only at a space, a
	 * newline or the end, and only once the pending line both exceeds maxLineLength characters and
	 * measures wider than width; it then breaks at the last space, or cuts at maxLineLength
	 * characters when no earlier space exists. Newlines force breaks; null or empty text gives one
	 * empty line.
	 */
	static String[] wrapText(String text, int width, Font font)
	{
		Vector lines = new Vector();

		if (text == null)
			return new String[] {""};

		int start = 0;
		int lastSpace = 0;

		// Character budget from the width of "A". Example: width 30 with a 5-pixel A gives 6.
		int maxLineLength = width / font.stringWidth("A");
		int len = text.length();

		for (int offset=0; offset <= len; offset++)
		{
			// Example, width 30 and 5-pixel characters, text "hello big world": the space after
			// "big" finds 9 characters over 6 and 45 pixels over 30, so "hello" is emitted and
			// scanning resumes at "big"; the end of text emits "big" the same way, and then the
			// short tail "world".
			if (((offset == len) ||
				 (text.charAt(offset) == '\n') ||
				 (text.charAt(offset) == ' ')) &&
				((offset - start) > maxLineLength) &&
				(font.stringWidth(text.substring(start, offset)) > width))
			{
				// check if we can break at a space
				if (start < (lastSpace - 1))
				{
					// Break at the last space; the space itself is dropped because start moves
					// past it.
					lines.addElement(text.substring(start, lastSpace));
					offset = start = lastSpace + 1;
				}
				else
				{
					lines.addElement(text.substring(start, start + (maxLineLength)));
					offset = start = start + (maxLineLength);
				}
			}
			else if ((offset == len) || // end of text
					 (text.charAt(offset) == '\n')) // forced line break
			{
				// Two newlines in a row yield an empty line, so blank lines survive.
				if (start != offset)
					lines.addElement(text.substring(start, offset));
				else
					lines.addElement("");
				start = offset + 1;
			}
			else if ((offset == len) || // end of text
					 (text.charAt(offset) == ' ')) // remember last space
			{
				lastSpace = offset;
			}
		}

		// finish up
		if (lines.isEmpty())
			return new String[] {""};

		else
		{
			String tmp[] = new String[lines.size()];

			for (int i=0; i < tmp.length; i++)
				tmp[i] = (String) lines.elementAt(i);

			return tmp;
		}
	}

	/**
	 * Collects cards whose letter attribute starts with the chosen letter. The wait screen is
	 * current when this runs, so its parent is the alphabet screen: the selected group's title and
	 * letterIndex give the letter. Each target names a stored item whose card children are
	 * scanned; a card lacking a usable letter attribute throws inside the try and is skipped. No
	 * match gives a centered text screen with SONGS-NOT-FOUND, otherwise a list titled SONGS with
	 * the given type.
	 */
	public static ContentItem findSongsByLetter(String targets[], String type)
	{
		ContentScreen parentScreen = currentScreen.parentScreen;
		String[] string;
		string = (String[]) ((ContentItem) parentScreen.element.children.elementAt(parentScreen.selectedIndex)).attributes.get("title");
		String string2 = string[0];
		char ch = string2.charAt(parentScreen.letterIndex);
		ContentItem result = new ContentItem("list");
		int n = 0;
		while (n < targets.length)
		{
			String target = targets[n];
			ContentItem item2 = null;
			item2 = Application.loadStored(target);
			if (item2 != null)
			{
				ContentItem[] contentItems = item2.getChildren("card");
				int n2 = 0;
				do
				{
					if (n2 >= contentItems.length) break;
					ContentItem item4 = contentItems[n2];
					try
					{
						String string4 = (String) item4.attributes.get("letter");
						if (string4.charAt(0) == ch)
						{
							if (result.children == null)
								result.children = new Vector();
							result.children.addElement(item4);
						}
					}
					catch (Exception exception)
					{
						++n2;
						continue;
					}
					++n2;
				}
				while (true);
			}
			++n;
			continue;
		}
		if (result.children == null || result.children.size() == 0)
		{
			result = new ContentItem("text");
			result.attributes.put("title", keyCache.get("SONGS"));
			result.attributes.put("arrange", "center");
			result.text = (String)keyCache.get("SONGS-NOT-FOUND");
		}
		else
		{
			result.attributes.put("title", keyCache.get("SONGS"));
			result.attributes.put("type", type);
		}
		return result;
	}


	/**
	 * Works like findSongsByLetter but keeps cards whose id equals the id of the row selected on
	 * the wait screen's parent; equal ids in several targets are all collected.
	 */
	public static ContentItem findSongsById(String targets[], String type)
	{
		ContentScreen parentScreen = currentScreen.parentScreen;
		int n2;
		String string2 = (String) ((ContentItem) parentScreen.element.children.elementAt(parentScreen.selectedIndex)).attributes.get("id");
		ContentItem result = new ContentItem("list");
		ContentItem[] contentItems;

		for (int n = 0; n < targets.length; n++)
		{
			String target = targets[n];
			ContentItem item2 = null;
			Application.loadStored("pop");
			item2 = Application.loadStored(target);

			if (item2 != null)
			{
				contentItems = item2.getChildren("card");

				for (n2 = 0; n2 < contentItems.length; n2++)
				{
					ContentItem item4 = contentItems[n2];
					String string4 = (String) item4.attributes.get("id");

					if (string4.equals(string2))
					{
						if (result.children == null)
							result.children = new Vector();
						result.children.addElement(item4);
					}
				}
			}
		}

		if (result.children == null || result.children.size() == 0)
		{
			result = new ContentItem("text");
			result.attributes.put("title", keyCache.get("SONGS"));
			result.attributes.put("arrange", "center");
			result.text = (String)keyCache.get("SONGS-NOT-FOUND");
		}
		else
		{
			result.attributes.put("title", keyCache.get("SONGS"));
			result.attributes.put("type", type);
		}
		return result;
	}

	/**
	 * Must run once before any screen is built. Images are loaded before the sprites and dropped
	 * after them; strings are loaded before the stored properties, so the properties win on equal
	 * keys; the category lists and view sizes come last.
	 */
	static void loadResources()
	{
		// images
		loadImages();
		// font
		MainCanvas.fontActive = TextFont.load(Application.instance, "/data/yellow", 1, 5);
		MainCanvas.font = TextFont.load(Application.instance,"/data/black", 1, 5);
		MainCanvas.fontPassive = TextFont.load(Application.instance,"/data/white", 1, 5);
		MainCanvas.fontMainPassive = TextFont.load(Application.instance, "/data/blackX", 1, 5);
		MainCanvas.fontMainActive = TextFont.load(Application.instance, "/data/yellowX", 1, 5);
		// misc
		boolean b = false;
		// All sprites are created while imageCache still holds the images loaded above.
		MainCanvas.scrollTop = new ImageSprite("stop", b);
		MainCanvas.menuBottom = new ImageSprite("mbot", b);
		MainCanvas.menuLeft = new ImageSprite("mleft", b);
		MainCanvas.menuRight = new ImageSprite("mright", b);
		MainCanvas.menuTop = new ImageSprite("mtop", b);
		MainCanvas.scrollTrack = new ImageSprite("smid", b);
		MainCanvas.hScrollTrack = new ImageSprite("smid2", b);
		MainCanvas.scrollBottom = new ImageSprite("sbot", b);
		MainCanvas.hScrollStart = new ImageSprite("sleft", b);
		MainCanvas.hScrollEndCap = new ImageSprite("sright", b);
		MainCanvas.scrollThumb = new ImageSprite("sbeg", b);
		MainCanvas.hScrollThumb = new ImageSprite("sbeg2", b);
		MainCanvas.separatorTile = new ImageSprite("mgrey", b);
		MainCanvas.highlightTile = new ImageSprite("mred", b);
		MainCanvas.selectedTile = new ImageSprite("myellow", b);
		MainCanvas.rowFill = new ImageSprite("lgrey", b);
		MainCanvas.rowTile = new ImageSprite("lred", b);
		MainCanvas.cursorTile = new ImageSprite("lyellow", b);
		MainCanvas.bottom = new ImageSprite("_bot", b);
		MainCanvas.leftCap = new ImageSprite("_left", b);
		MainCanvas.rightCap = new ImageSprite("_right", b);
		MainCanvas.top = new ImageSprite("_top", b);
		MainCanvas.separatorLine = new ImageSprite("separator", b);
		MainCanvas.dateSep = new ImageSprite("note_start", b);
		MainCanvas.labelBar = new ImageSprite("note_fin", b);
		MainCanvas.exitCmd = new ImageSprite("btexit", b);
		MainCanvas.viewCmd = new ImageSprite("btview", b);
		MainCanvas.exit3Cmd = new ImageSprite("btexit2", b);
		MainCanvas.backCmd = new ImageSprite("btback", b);
		MainCanvas.sendCmd = new ImageSprite("btok", b);
		MainCanvas.buyCmd = new ImageSprite("btbuy", b);
		MainCanvas.callCmd = new ImageSprite("btring", b);
		// main icons
		MainCanvas.melodyIcon = new ImageSprite("melody_A", b);
		MainCanvas.melodyIconAlt = new ImageSprite("melody_P", b);
		MainCanvas.bestIconOn = new ImageSprite("best_A", b);
		MainCanvas.bestIconOff = new ImageSprite("best_P", b);
		MainCanvas.newPolyfonsIcon = new ImageSprite("new_A", b);
		MainCanvas.newPolyfonsIconAlt = new ImageSprite("new_P", b);
		MainCanvas.realtoneIcon = new ImageSprite("realtone_A", b);
		MainCanvas.realtoneIconAlt = new ImageSprite("realtone_P", b);
		MainCanvas.gameIcon = new ImageSprite("game_A", b);
		MainCanvas.gameIconAlt = new ImageSprite("game_P", b);
		MainCanvas.eroticIcon = new ImageSprite("erotic_A", b);
		MainCanvas.eroticIconAlt = new ImageSprite("erotic_P", b);
		MainCanvas.themeIconOn = new ImageSprite("theme_A", b);
		MainCanvas.themeIconOff = new ImageSprite("theme_P", b);
		MainCanvas.videosIcon = new ImageSprite("video_A", b);
		MainCanvas.videosIconAlt = new ImageSprite("video_P", b);
		MainCanvas.videotoneIcon = new ImageSprite("videotone_A", b);
		MainCanvas.videotoneIconAlt = new ImageSprite("videotone_P", b);
		MainCanvas.freeGameIcon = new ImageSprite("free_A", b);
		MainCanvas.freeGameIconAlt = new ImageSprite("free_P", b);
		MainCanvas.linksIcon = new ImageSprite("link_A", b);
		MainCanvas.linksIconAlt = new ImageSprite("link_P", b);
		MainCanvas.itemIcon = new ImageSprite("ico_A", b);
		MainCanvas.itemIconAlt = new ImageSprite("ico_P", b);
		// genres icons
		MainCanvas.gameGenreIcon = new ImageSprite("ggen_A", b);
		MainCanvas.gameGenreIconAlt = new ImageSprite("ggen_P", b);
		MainCanvas.themeGenreIcon = new ImageSprite("tgen_A", b);
		MainCanvas.themeGenreIconAlt = new ImageSprite("tgen_P", b);
		MainCanvas.videoGenreIcon = new ImageSprite("vgen_A", b);
		MainCanvas.videoGenreIconAlt = new ImageSprite("vgen_P", b);
		MainCanvas.videotoneGenreIcon = new ImageSprite("vtgen_A", b);
		MainCanvas.videotoneGenreIconAlt = new ImageSprite("vtgen_P", b);
		MainCanvas.costIcon = new ImageSprite("key0", b);
		MainCanvas.gameDescIcon = new ImageSprite("key1", b);
		MainCanvas.compatIcon = new ImageSprite("key3", b);

		// From here the image table is gone, so nothing later may read it.
		imageCache.clear();
		imageCache = null;
		// strings
		loadStrings();
		ContentItem propsExt = Application.loadStored("propsext");
		String key, value;

		// Constants with an id are stored, a missing value as the empty string; constants without
		// an id are skipped. propsint is read after propsext, so it wins on shared ids.
		ContentItem[] constants = propsExt.getChildren("constant");

		for (int i=0; i < constants.length; i++)
		{
			// read name/value
			key = (String) constants[i].attributes.get("id");

			if (key != null)
			{
				value = (String) constants[i].attributes.get("value");

				if (value != null)
					keyCache.put(key, value);
				else
					keyCache.put(key, "");
			}
		}

		ContentItem propsInt = Application.loadStored("propsint");
		constants = propsInt.getChildren("constant");

		for (int i=0; i < constants.length; i++)
		{
			// read name/value
			key = (String) constants[i].attributes.get("id");

			if (key != null)
			{
				value = (String) constants[i].attributes.get("value");

				if (value != null)
					keyCache.put(key, value);
				else
					keyCache.put(key, "");
			}
		}

		// read soft key codes
		ContentItem[] keys = propsInt.getChildren("key");

		// Only the first key element counts; a missing or non-numeric code makes parseInt throw
		// out of loadResources.
		if (keys.length > 0)
		{
			MainCanvas.SOFT_LEFT_KEY = Integer.parseInt((String) keys[0].attributes.get("left1"));
			MainCanvas.SOFT_LEFT_KEY_2 = Integer.parseInt((String) keys[0].attributes.get("left2"));
			MainCanvas.SOFT_RIGHT_KEY = Integer.parseInt((String) keys[0].attributes.get("right1"));
			MainCanvas.SOFT_RIGHT_KEY_2 = Integer.parseInt((String) keys[0].attributes.get("right2"));
		}

		// misc
		currentElement = Application.loadStored("main");
		// append best/new to categories
		try
		{
			// Failures here are swallowed, leaving the category lists as they were, null if never
			// set.
			polyphonyCategories = appendTargets(polyphonyCategories,
												"polyfoncat",
												"bestpolyfons",
												"newpolyfons");
			realtoneCategories = appendTargets(realtoneCategories,
											   "realtonecat",
											   "bestrealtones",
											   "newrealtones");
		}
		catch (Exception ex)
		{
		}

		// The ';'-separated link list the text screen's sharing branch searches.
		BillingLinks.friendLinks = (String) keyCache.get("FRIEND-LINKS");
		// viewHeight and viewWidth are derived from sprites loaded above, so screens that use
		// them (alphabet grouping, card widths, scrolling) must be built after loadResources.
		// viewWidth holds a horizontal span: bottom width less leftCap width, one pixel and
		// the scroll track width.
		viewHeight = (MainCanvas.leftCap.height -
				MainCanvas.top.height);
		viewWidth = (MainCanvas.bottom.width - MainCanvas.leftCap.width -
				1 - MainCanvas.scrollTrack.width);
		System.gc();
	}

	// status
	final boolean isIdle()
	{
		// No redraw bits pending; setMode(redrawNone) returns to this state.
		return (stateFlags <= 0);
	}

	/**
	 * Reads the bundled image pack: a short count, then for each image a UTF name, a short byte
	 * length and that many bytes, decoded and stored in imageCache under its name. Any read or
	 * decode failure ends loading silently, keeping the images read so far.
	 */
	static void loadImages()
	{
		DataInputStream stream = null;
		try
		{
			stream =
				new DataInputStream((Application.instance.getClass()).getResourceAsStream("/data/lite.named"));
			short numberOfPics = stream.readShort();
			for (int counter = 0; counter < numberOfPics; counter++)
			{
				String name = stream.readUTF();
				short length = stream.readShort();
				byte[] buffer = new byte[length];
				stream.readFully(buffer);
				Image image = Image.createImage(buffer, 0, length);
				imageCache.put(name, image);
				System.gc();
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}

	}

	/**
	 * Reads UTF strings from the string resource; the loop ends when readUTF throws at end of
	 * stream, which the catch absorbs. Each entry is split at its first ':' (character 58): the
	 * key is the part before it and the value starts two characters after it. Example: "OK: Yes"
	 * stores "OK" → "Yes". Entries without a colon are skipped.
	 */
	private static void loadStrings()
	{
		DataInputStream input = null;
		try
		{
			input = new DataInputStream(Application.instance.getClass().getResourceAsStream("/data/res.dat"));
			String aString;
			while ((aString = input.readUTF()) != null)
			{
				int separator = aString.indexOf(58);
				if (separator > -1)
				{
					String key = aString.substring(0, separator);
					String value = aString.substring(separator + 2, aString.length());
					keyCache.put(key, value);
				}
			}
		}
		catch (Exception ex)
		{
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Replaces the item's singer, title, genre and producer strings with wrapped line arrays in
	 * place, so card layout later reads them as String[]; the casts expect plain strings, so it
	 * runs once per item. With a non-empty singer it also stores titleX, the wrap of "singer -
	 * title", and singerX, the prefix length as text. Example: singer "Xy" gives singerX "5".
	 */
	static final void wrapFields(ContentItem item)
	{
		int strWidth = MainCanvas.font.getTextWidth("...");

		TextFont fnt = MainCanvas.font;
		String singer = (String)item.attributes.get("singer");

		// wrap singer
		if (singer != null)
		{
			String[] curLines = MainCanvas.wrapText(singer,
										 26,
										 fnt);
			item.attributes.put("singer", curLines);
		}

		String title = (String)item.attributes.get("title");

		// wrap title
		if (title != null)
		{
			String[] curLines = MainCanvas.wrapText(title,
										 26 + strWidth + MainCanvas.scrollTrack.width,
										 fnt);
			item.attributes.put("title", curLines);
		}

		String genre = (String)item.attributes.get("genre");

		if (genre != null)
		{
			String[] curLines = MainCanvas.wrapText(genre,
										 26,
										 fnt);
			item.attributes.put("genre", curLines);
		}
		if (singer != null && !"".equals(singer))
		{
			String complete = singer + " - " + title;
			String[] curLines = MainCanvas.wrapText(complete,
										 26 + strWidth + MainCanvas.scrollTrack.width,
										 fnt);
			int curLen = (singer + " - ").length();
			item.attributes.put("titleX", curLines);
			item.attributes.put("singerX", "" + curLen);
		}

		String producer = (String)item.attributes.get("producer");

		if (producer != null)
		{
			String[] curLines = MainCanvas.wrapText(producer,
										 26,
										 fnt);
			item.attributes.put("producer", curLines);
		}
	}

	/**
	 * Wraps a plain string title once; a title that is already a String[] is left alone, so
	 * rebuilding screens over the same items does not rewrap.
	 */
	static final void wrapTitle(ContentItem item, boolean wrapBack)
	{
		int strWidth = MainCanvas.font.getTextWidth("...");

		Object title = item.attributes.get("title");

		// already wrapped?
		if (title instanceof String[])
			return;

		String title_Str = (String)title;

		// wrap icon + title
		if (title_Str != null)
		{
			String[] curLines = MainCanvas.wrapText(title_Str,
										 26 + strWidth + MainCanvas.scrollTrack.width,
										 MainCanvas.font);
			item.attributes.put("title", curLines);
		}

	}

	/**
	 * Runs a named action for the given screen, usually its own sendAction or backAction; unknown
	 * or null names do nothing. Most branches build a new screen with the given one as parent and
	 * make it current, and construction errors are caught so the current screen stays.
	 */
	static final void handleAction(ContentScreen screen, String action)
	{
		if ("exit".equals(action) || "exit2".equals(action) || "exit3".equals(action))
		{
			Application.finished = true;
		}
		else if ("back".equals(action))
		{
			// A screen without a parent passes null, which setCurrent ignores.
			setCurrent(screen.parentScreen);
		}
		else if ("buy".equals(action))
		{
			// The SMS screen is made current before the confirmation step runs.
			String loadKey = (String)screen.element.attributes.get("loadkey");
			setCurrent(BillingLinks.buildSms(null, loadKey, screen));
			BillingLinks.confirmSms(null, loadKey, screen);
		}
		else if ("send".equals(action))
		{
			BillingLinks.showPhoneInput(false);
		}
		else if ("conf".equals(action))
		{
			ContentItem element = new ContentItem("text");
			element.attributes.put("title", (String)keyCache.get("EXIT-TITLE"));
			element.attributes.put("type", "exitquestion");
			element.attributes.put("arrange", "center");
			element.text = (String)keyCache.get("EXIT-NOTE");

			try
			{
				setCurrent(new ContentScreen(element, screen));
			}
			catch (Exception ex)
			{
			}
		}
		else if ("next".equals(action))
		{
			try
			{
				setCurrent(screen.nextScreen);
			}
			catch (Exception ex)
			{
			}
		}
		else if ("wap".equals(action) || "link".equals(action) || "link2".equals(action))
		{
			try
			{
				setCurrent(RequestFactory.openLink(screen));
			}
			catch (Exception ex)
			{
			}
		}
		else if ("call".equals(action))
		{
			try
			{
				setCurrent(CallHandler.callPhone(screen));
			}
			catch (Exception ex)
			{
			}
		}
		else if ("view".equals(action))
		{

			// Maps the on-page selection to an index into all children. Example: ITEMS-ON-PAGE 10,
			// page 3, selection 4 gives 4 + 30 − 10 = 24. Non-paged lists keep currentPage 0, so
			// the selection is used as is.
			int n = Integer.parseInt((String)ContentScreen.keyCache.get("ITEMS-ON-PAGE"));
			int n2 = screen.selectedIndex;
			if (screen.currentPage > 0)
				n2 += screen.currentPage * n - n;
			ContentItem contentItem2 = (ContentItem) screen.element.children.elementAt(n2);
			String target = (String)contentItem2.attributes.get("target");

			if (target != null)
			{
				ContentItem element = Application.loadStored(target);

				String type = (String)screen.element.attributes.get("type");

				// For a genres list the loaded catalogue is filtered to the children whose gid
				// matches the selected row's gid. The new item shares the loaded item's attribute
				// table rather than a copy, so the title and icon puts below also change the
				// loaded element's attributes.
				if (type != null && type.startsWith("genres"))
				{
					String gid = (String)contentItem2.attributes.get("gid");
					ContentItem newElement = new ContentItem(element.tag);
					newElement.attributes = element.attributes;
					newElement.children = new Vector();
					Enumeration elements = element.children.elements();

					while (elements.hasMoreElements())
					{
						ContentItem child = (ContentItem)elements.nextElement();

						if (gid.equals((String)child.attributes.get("gid")))
							newElement.children.addElement(child);
					}

					// The ":title" placeholder makes applyInherited copy the selected row's first
					// title line when the new screen is built, since a genres list is a plain
					// list.
					element = newElement;

					// get icon
					element.attributes.put("title", ":title");
					element.attributes.put("iconA", contentItem2.attributes.get("iconA"));
					element.attributes.put("iconP", contentItem2.attributes.get("iconP"));
				}

				try
				{
					setCurrent(new ContentScreen(element, screen));
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if ("card".equals(contentItem2.tag)) // song choice
			{
				try
				{
					// An erotic card is preceded by a screen built from the stored erotic item;
					// the card screen is built first, while the list is still current, and kept as
					// that screen's nextScreen for its next action.
					String erotic = (String)contentItem2.attributes.get("erotic");
					if (erotic != null && "1".equals(erotic))
					{
						ContentScreen screen2 = new ContentScreen(Application.loadStored("erotic"), screen);
						screen2.nextScreen = new ContentScreen(contentItem2, screen);
						setCurrent(screen2);
					}
					else
						setCurrent(new ContentScreen(contentItem2, screen));
				}
				catch (Exception ex)
				{
				}
			}
			else
			{
				String title = (String) keyCache.get("SEARCH-TITLE");
				String start = (String) keyCache.get("SEARCH-NOTE");
				ContentItem nextItem = null;
				// Rows with no target that are not cards either run the list's search or open
				// their first child. Each letter and id search first makes a wait screen current
				// and requests a repaint, then searches; the wait screen's parent is this list,
				// which is how the searches reach the selection, and the results screen also takes
				// this list as parent.
				String search = (String)screen.element.attributes.get("search");
				if (search != null)
				{
					if ("p_singers".equals(search))
					{
						nextItem = SearchResults.findSingers(false);
					}
					else if ("p_melodies".equals(search))
					{
						// The wait screen and the result screen both have screen as parent, so back
						// from the results skips the wait screen.
						ContentItem text2 = new ContentItem("wait");

						text2.attributes.put("title", title);
						text2.text = start;

						try
						{
							setCurrent(new ContentScreen(text2, screen));
							MainCanvas.canvas.repaint(); // update shown immediately
						}
						catch (Exception ex)
						{
						}

						// find songs
						nextItem = findSongsByLetter(polyphonyCategories,
														 "polyfons");
					}
					else if ("ps_melodies".equals(search))
					{
						ContentItem text3 = new ContentItem("wait");

						text3.attributes.put("title", title);
						text3.text = start;

						try
						{
							setCurrent(new ContentScreen(text3, screen));
							MainCanvas.canvas.repaint(); // update shown immediately
						}
						catch (Exception ex)
						{
						}

						// find songs
						nextItem = findSongsById(polyphonyCategories,
													 "polyfons");
					}
					else if ("rs_melodies".equals(search))
					{
						// show 'wait'
						ContentItem text3 = new ContentItem("wait");

						text3.attributes.put("title", title);
						text3.text = start;

						try
						{
							setCurrent(new ContentScreen(text3, screen));
							MainCanvas.canvas.repaint(); // update shown immediately
						}
						catch (Exception ex)
						{
						}

						nextItem = findSongsById(realtoneCategories,
													 "realtones");
					}
					else if ("r_melodies".equals(search))
					{
						// show 'wait'
						ContentItem text4 = new ContentItem("wait");

						text4.attributes.put("title", title);
						text4.text = start;

						try
						{
							setCurrent(new ContentScreen(text4, screen));
							MainCanvas.canvas.repaint(); // update shown immediately
						}
						catch (Exception ex)
						{
						}

						// find songs
						nextItem = findSongsByLetter(realtoneCategories,
														 "realtones");
					}
					else if ("r_singers".equals(search))
						nextItem = SearchResults.findSingers(true);
				}
				else
				{
					if (contentItem2.children != null && contentItem2.children.size() > 0)
					{
						nextItem = (ContentItem) contentItem2.children.elementAt(0);
						// A wap child is not shown: a screen is built only to pass to the wap
						// action, and the method returns.
						if ("wap".equals(nextItem.tag))
						{
							try
							{
								ContentScreen wapScreen = new ContentScreen(nextItem, screen);
								ContentScreen.handleAction(wapScreen, "wap");
							}
							catch (Exception exception)
							{
							}

							return;
						}
					}
				}
				// With no result this list is made current again, which also replaces a wait
				// screen shown during a search.
				if (nextItem != null)
				{
					try
					{
						ContentScreen contentScreen = new ContentScreen(nextItem, screen);
						setCurrent(contentScreen);
					}
					catch (Exception exception)
					{
					}
				}
				else
				{
					setCurrent(screen);
				}
			}
		}
	}

	/**
	 * Fills an attribute of a child about to become a screen from the current list screen. For
	 * title, with a plain list current: an empty title or one starting with ":p" takes the list's
	 * own title, any other title starting with ":" takes the first line of the selected row's
	 * title, and other titles stay. For other attribute names, a child of type alphabet takes the
	 * selected row's first title line. For search, a plain list passes on the selected row's
	 * search attribute when present.
	 */
	static void applyInherited(ContentItem child, String attribute)
	{
		if ("title".equals(attribute))
		{
			ContentScreen current = currentScreen;
			String title = (String)child.attributes.get("title");
			if (title != null && (current.screenType == screenList))
			{
				if (!"".equals(title) && !title.startsWith(":p"))
				{
					if ("".equals(title) || title.startsWith(":"))
					{
						// copy the content from the selected element
						String attr[];
						ContentItem selectedItem = (ContentItem) currentScreen.element.children.elementAt(currentScreen.selectedIndex);
						attr = (String[]) selectedItem.attributes.get("title");
						String firstChar = attr[0];
						child.attributes.put("title", firstChar);
					}
				}
				else
				{
					title = (String)currentScreen.element.attributes.get("title");
					child.attributes.put("title", title);
				}
			}
		}
		else if ("alphabet".equals(child.attributes.get("type")))
		{
			String attr[];
			ContentItem selectedItem = (ContentItem) currentScreen.element.children.elementAt(currentScreen.selectedIndex);
			attr = (String[]) selectedItem.attributes.get("title");
			String firstChar = attr[0];
			child.attributes.put("title", firstChar);
		}

		if ("search".equals(attribute) && (currentScreen.screenType == ContentScreen.screenList))
		{
			String search = (String) ((ContentItem) currentScreen.element.children.elementAt(currentScreen.selectedIndex)).attributes.get("search");

			if (search != null)
			{
				child.attributes.put("search", search);
			}
		}
	}

	/**
	 * Stores the dot count in a shared byte, so values outside −128 to 127 wrap, and marks content
	 * for redraw.
	 */
	final void setProgress(int dots)
	{
		ContentScreen.progressDots = (byte)dots;
		setMode(redrawContent);
	}

	/**
	 * redrawNone clears all bits; any other value is ORed in, so redrawLabel followed by
	 * redrawContent leaves redrawAll (3).
	 */
	final void setMode(int state)
	{
		switch (state)
		{
			case redrawNone:
				stateFlags = redrawNone;
				break;
			default:
				stateFlags |= state;
				break;
		}
	}

	/**
	 * Switches only to a non-null screen different from the current one, marking it for a full
	 * redraw; currentScreen must already be set, since it is dereferenced. The collection hint and
	 * the transition reset happen on every call.
	 */
	static void setCurrent(ContentScreen newVal)
	{
		if (!(newVal == null) && !(currentScreen.equals(newVal)))
		{
			currentScreen = newVal;
			currentScreen.setMode(redrawAll);
		}

		System.gc();

		// reset transition
		MainCanvas.lastCursor = -1;
		MainCanvas.titleTick = 0;
	}

	/**
	 * A null caption is ignored, leaving the old label and redraw bits.
	 */
	public final void setLabel(String text)
	{
		if (text == null)
			return;

		labelText = text;
		setMode(redrawLabel);
	}

	// key handling
	final void handleKey()
	{
		// Processes the single key queued in pendingAction, then clears it. Arrows are handled by
		// screen type; keys a type leaves unhandled fall through to the common actions: fire and
		// back run sendAction and backAction, and the cost, description, models and SMS keys open
		// detail screens for cards or texts.
		int unhandled = 0;

		// prepare list data
		Vector children = null;

		if (element != null)
			children = element.children;

		if (pendingAction != noSelection)
		{
			switch (screenType)
			{
				case screenText:
				{
					String type = (String)element.attributes.get("type");

					switch (pendingAction)
					{
						// Plain text screens scroll by whole lines; pic and ring texts use the
						// pixel scrolling shared with cards.
						case keyUp:
							if (!"pic".equals(type) && !"ring".equals(type))
							{
								if (scrollOffset > 0)
								{
									--scrollOffset;
									setMode(redrawAll);
								}
								break;
							}
							// Picture, ring and card screens scroll in 14-pixel steps, keeping
							// scrollOffset within viewHeight - contentHeight to 0. With
							// contentHeight 200 and viewHeight 150, a step from -42 to -56 is
							// clamped to -50.
							if (scrollOffset < 0)
								scrollOffset += 14;
							if (scrollOffset > 0)
								scrollOffset = 0;
							setMode(redrawAll);
							break;
						case keyDown:
							if (!"pic".equals(type) && !"ring".equals(type))
							{
								// Down is allowed while the window end stays within the lines.
								// Example: 20 lines and visibleRows 12 let scrollOffset grow to 9.
								if (scrollOffset + visibleRows <= itemTexts[currentPage].length)
								{
									++scrollOffset;
									setMode(redrawAll);
								}
								break;
							}
							// Content no taller than the view never scrolls.
							if (contentHeight <= viewHeight)
								break;
							if ((contentHeight + scrollOffset) > viewHeight)
								scrollOffset -= 14;
							if ((contentHeight + scrollOffset) <= viewHeight)
								scrollOffset = (viewHeight - contentHeight);
							setMode(redrawAll);
							break;
						default:
							unhandled = 1;
							break;
					}
					break;
				}
				case screenList:
				case screenMain:
				case screenAlphabet:
				{
					String type = (String)element.attributes.get("type");
					ContentItem[] items;
					// Paged lists work on the current page's slice, and selectedIndex indexes that
					// slice. Example: 23 children, 10 per page, page 3: p starts at 20 and the
					// slice holds 3 items.
					if (pageTotal > 1)
					{
						int num2 = Integer.parseInt((String)keyCache.get("ITEMS-ON-PAGE"));
						int p;

						p = (currentPage * num2) - num2;
						items = new ContentItem[children.size()-p < num2 ? children.size()-p : num2];

						for (int m=0; m < items.length; m++)
						{
							items[m] = (ContentItem) children.elementAt(p);
							++p;
						}
					}
					else
					{
						items = new ContentItem[children.size()];
						children.copyInto(items);
					}

					switch (pendingAction)
					{
						// Right and left change page on paged list types and reset the selection
						// to the page's first row; on alphabet lists they move letterIndex within
						// the selected group's letters, clamped to its first and last.
						case keyRight:
							if ("polyfons".equals(type) ||
								"bestpolyfons".equals(type) ||
								"realtones".equals(type) ||
								"bestrealtones".equals(type) ||
								"newrealtones".equals(type) ||
								"newpolyfons".equals(type) ||
								"games".equals(type) ||
								"links".equals(type) ||
								"freegames".equals(type) ||
								"freerealtones".equals(type) ||
								"freepolyfons".equals(type) ||
								"mmfpolyfons".equals(type) ||
								"themes".equals(type) ||
								"videos".equals(type) ||
								"videotones".equals(type))
							{
								if (currentPage < pageTotal)
								{
									selectedIndex = 0;
									currentPage++;
								}
							}
							else if ("alphabet".equals(type))
							{
								String strVal[] = (String[]) items[selectedIndex].attributes.get("title");

								letterIndex++;

								if (letterIndex > strVal[0].length()-1)
								{
									letterIndex--;
								}
							}
							setMode(redrawAll);
							break;
						case keyLeft:
							if ("polyfons".equals(type) ||
								"bestpolyfons".equals(type) ||
								"realtones".equals(type) ||
								"bestrealtones".equals(type) ||
								"newrealtones".equals(type) ||
								"newpolyfons".equals(type) ||
								"games".equals(type) ||
								"links".equals(type) ||
								"freegames".equals(type) ||
								"freerealtones".equals(type) ||
								"freepolyfons".equals(type) ||
								"mmfpolyfons".equals(type) ||
								"themes".equals(type) ||
								"videos".equals(type) ||
								"videotones".equals(type))
							{
								if (currentPage > 1)
								{
									currentPage--;
									selectedIndex = 0;
								}
							}
							else if ("alphabet".equals(type))
							{
								letterIndex--;

								if (letterIndex < 0)
								{
									letterIndex = 0;
								}
							}
							setMode(redrawAll);
							break;
						case keyUp:
							if (selectedIndex > 0)
								selectedIndex--;
							// Reaching the last row puts its bottom at the view's bottom. Example:
							// offset 180, height 20 and viewHeight 150 give scrollOffset 50.
							// Landing on a separator calls handleKey again with the same pending
							// key, moving one more row, and letterIndex restarts so a new group
							// begins at its first letter.
							if (selectedIndex == items.length-1)
								scrollOffset = itemOffsets[selectedIndex] + itemHeights[selectedIndex] - viewHeight;
							else if (selectedIndex == cursorRow)
								scrollOffset = itemOffsets[cursorRow];
							else if (selectedIndex == cursorRow-1)
								scrollOffset = itemOffsets[cursorRow];
							// skip separators
							if ("separator".equals(items[selectedIndex].tag))
								handleKey();
							letterIndex = 0;
							setMode(redrawAll);
							break;
						case keyDown:
							// Down mirrors up: a separator row is passed over by repeating the
							// move through a recursive handleKey, and letterIndex starts again at
							// 0.
							if (selectedIndex < items.length-1)
								selectedIndex++;
							if (selectedIndex == 0)
								scrollOffset = itemOffsets[0];
							else if (selectedIndex == itemCount)
								scrollOffset = itemOffsets[itemCount] + itemHeights[itemCount] - viewHeight;
							letterIndex = 0;
							// skip separators
							if ("separator".equals(items[selectedIndex].tag))
								handleKey();
							setMode(redrawAll);
							break;
						default:
							unhandled = 1;
							break;
					}
					break;
				}
				case screenCard:
					switch (pendingAction)
					{
						case keyUp:
							if (scrollOffset < 0)
								scrollOffset += 14;
							if (scrollOffset > 0)
								scrollOffset = 0;
							setMode(redrawAll);
							break;
						case keyDown:
							// Cards scroll in the same 14-pixel steps and clamping as picture text
							// screens.
							if (contentHeight <= viewHeight)
								break;
							if ((contentHeight + scrollOffset) > viewHeight)
								scrollOffset -= 14;
							if ((contentHeight + scrollOffset) <= viewHeight)
								scrollOffset = (viewHeight - contentHeight);
							setMode(redrawAll);
							break;
						default:
							unhandled = 1;
							break;
					}
					break;
				default:
					unhandled = 1;
					break;
			}

			// Reached for keys the screen type did not consume; each opens a screen or runs an
			// action through handleAction.
			if (unhandled != 0)
			{
				switch (pendingAction)
				{
					case keyFire:
						handleAction(this, sendAction);
						break;
					case keyBack:
						handleAction(this, backAction);
						break;
					case keyCost:
						// Cost texts are built per card caption: polyphony and realtone use fixed
						// amounts, the others the card's cost attribute. If no text is built,
						// child stays null, the constructor throws on it, and the catch leaves the
						// current screen unchanged.
						if (element.tag.equals("card"))
						{
							ContentItem child = null;
							String costStr;

							if ("GAME-TITLE".equals(titleKey))
							{
								costStr = (String)element.attributes.get("cost");
								if (costStr != null)
								{
									child = new ContentItem("text");
									child.attributes.put("title", keyCache.get("COST-TITLE"));
									child.text = (String)keyCache.get("GAME-COST")
											+" - "+costStr+
											(String)keyCache.get("COST-SUFFIX");
								}
							}
							else if ("POLYPHONY-TITLE".equals(titleKey))
							{
								child = new ContentItem("text");
								child.attributes.put("title", keyCache.get("COST-TITLE"));
								child.text = (String)keyCache.get("POLYPHON-COST")
										+ " - " + "0.99" +
										(String)keyCache.get("COST-SUFFIX");
							}
							else if ("REALTONE-TITLE".equals(titleKey))
							{
								child = new ContentItem("text");
								child.attributes.put("title", keyCache.get("COST-TITLE"));
								child.text = (String)keyCache.get("REALTONE-COST")
										+ " - " + "1.99" +
										(String)keyCache.get("COST-SUFFIX");
							}
							else if ("THEME-TITLE".equals(titleKey))
							{
								costStr = (String)element.attributes.get("cost");
								if (costStr != null)
								{
									child = new ContentItem("text");
									child.attributes.put("title", keyCache.get("COST-TITLE"));
									child.text = (String)keyCache.get("THEME-COST")
											+ " - " + costStr +
											(String)keyCache.get("COST-SUFFIX");
								}
							}
							else if ("VIDEO-TITLE".equals(titleKey))
							{
								costStr = (String)element.attributes.get("cost");
								if (costStr != null)
								{
									child = new ContentItem("text");
									child.attributes.put("title", keyCache.get("COST-TITLE"));
									child.text = (String)keyCache.get("VIDEO-COST") + " - " + costStr + (String)keyCache.get("COST-SUFFIX");
								}
							}
							else if ("VIDEOTONE-TITLE".equals(titleKey))
							{
								costStr = (String)element.attributes.get("cost");
								if (costStr != null)
								{
									child = new ContentItem("text");
									child.attributes.put("title", keyCache.get("COST-TITLE"));
									child.text = (String)keyCache.get("VIDEOTONE-COST")
											+ " - " + costStr +
											(String)keyCache.get("COST-SUFFIX");
								}
							}
							try
							{
								ContentScreen newOne = new ContentScreen(child, this);
								setCurrent(newOne);
							}
							catch (Exception ex)
							{
							}
						}
						break;
					case keyDescription:
						if (element.tag.equals("card") &&
							("GAME-TITLE".equals(titleKey) ||
							 "FREEGAME-TITLE".equals(titleKey)) &&
							!"N6610".equals((String)keyCache.get("MODEL")))
						{
							String descr = (String)element.attributes.get("descr");
							ContentItem child;

							// A numeric descr names a stored item, "descr" plus the parsed number,
							// so "12" loads descr12; a non-numeric descr fails to parse and is
							// shown as the description text itself.
							if (descr != null)
							{
								try
								{
									child = Application.loadStored("descr"+Integer.parseInt(descr));
								}
								catch (Exception ex)
								{
									child = new ContentItem("text");
									child.attributes.put("title", keyCache.get("DESCRIPTION-TITLE"));
									child.text = descr;
								}

								try
								{
									ContentScreen newOne = new ContentScreen(child, this);
									setCurrent(newOne);
								}
								catch (Exception ex)
								{
								}
							}
						}
						break;
					// Games follow the same numeric-or-text rule with model items; themes load
					// "thmcom" plus the number, and videos and videotones each load one fixed
					// item. Other card kinds ignore the key.
					case keyModels:
						if (element.tag.equals("card"))
						{
							String models;
							ContentItem screenItem;

							if ("GAME-TITLE".equals(titleKey))
							{
								models = (String)element.attributes.get("models");

								if (models != null)
								{
									try
									{
										screenItem = Application.loadStored("model" + Integer.parseInt(models));
									}
									catch (Exception ex)
									{
										screenItem = new ContentItem("text");
										screenItem.attributes.put("title", keyCache.get("COMPATIBILITY-TITLE"));
										screenItem.text = models;
									}

									try
									{
										ContentScreen newScreen2 = new ContentScreen(screenItem, this);
										setCurrent(newScreen2);
									}
									catch (Exception ex)
									{
									}
								}

							}
							else if ("THEME-TITLE".equals(titleKey))
							{
								try
								{
									models = (String)element.attributes.get("models");

									if (models != null)
									{
										screenItem = Application.loadStored("thmcom" + Integer.parseInt(models));
										ContentScreen newOne2 = new ContentScreen(screenItem, this);
										setCurrent(newOne2);
									}
								}
								catch (Exception ex)
								{
								}
							}
							else if ("VIDEO-TITLE".equals(titleKey))
							{
								try
								{
									screenItem = Application.loadStored("vidcom");
									ContentScreen newScreen2 = new ContentScreen(screenItem, this);
									setCurrent(newScreen2);
								}
								catch (Exception ex)
								{
								}
							}
							else if ("VIDEOTONE-TITLE".equals(titleKey))
							{
								try
								{
									screenItem = Application.loadStored("vidtcom");
									ContentScreen newOne2 = new ContentScreen(screenItem, this);
									setCurrent(newOne2);
								}
								catch (Exception ex)
								{
								}
							}
						}
						break;
					// The SMS key works only on exittellsms text screens.
					case keySms:
						if (element.tag.equals("text") &&
							"exittellsms".equals((String)element.attributes.get("type")))
						{
							BillingLinks.showPhoneInput(true);
						}
						break;
					default:
						break;
				}
			}

			// Cleared on every path, so the next handleKey does nothing until a new key is queued.
			pendingAction = noSelection;
		}
	}
}
