/*
 * Paints the current ContentScreen on one full-screen MIDP Canvas and turns key presses into that
 * screen's pending action. run() is the tick loop: when a screen exists and the application is
 * active, it calls handleKey, repaints, waits for serviceRepaints, then sleeps out the rest of a
 * 50 ms tick. paint() draws the whole screen through drawScreen unless the screen is idle, then
 * marks it redrawNone. On idle ticks, drawHighlight re-renders only the selected list row so that
 * long titles page through. drawScreen frames the content and dispatches by screen type to list,
 * detail, text and about painters that share the static sprites, fonts and cursor fields.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import content.xml.ContentItem;

/**
 * Runnable so that run() can host the tick loop. The static canvas field is the one instance that
 * is painted, repainted and measured for width and height by every drawing helper.
 */
public final class MainCanvas extends Canvas implements Runnable 
{
	/**
	 * Has two roles: the target loop period in milliseconds in run(), and the number of idle
	 * paints after which drawHighlight wraps titleTick back to 0 and repaints the selected row.
	 */
	static final int TICK_LIMIT = 50;
	/**
	 * Pixel width of the dashed strip drawn before labelBar above dated rows in the newpolyfons
	 * and newrealtones lists; the date text sits on this strip at x = 3.
	 */
	static final int DATE_STRIP_WIDTH = 60;
	
	/**
	 * Raw key codes compared in keyPressed. MIDP defines Canvas.KEY_NUM0 to KEY_NUM9 as the
	 * character codes of the digits, so 48 is '0' and 53 is '5'.
	 */
	static final int KEY_0 = 48;
	static final int KEY_1 = 49;
	static final int KEY_2 = 50;
	static final int KEY_3 = 51;
	static final int KEY_5 = 53;
	
	/**
	 * Width of the label strip in drawLabelRow. Values are drawn from 4 + LABEL_WIDTH +
	 * labelBar.width, and the genre and producer fit tests subtract the same amount from the row
	 * width.
	 */
	static final int LABEL_WIDTH = 80;
	/**
	 * curTop, curBottom, curLeft and curRight hold the frame pieces chosen for one drawScreen
	 * call; they are non-null only while that call runs.
	 */
	private static ImageSprite curBottom;
	/**
	 * Soft-key codes stay 0 until assigned. keyPressed tests them before the digit and game-action
	 * checks, so a code that matches one of them is always treated as a soft key.
	 */
	static int SOFT_LEFT_KEY;
	static int SOFT_LEFT_KEY_2;
	static int SOFT_RIGHT_KEY;
	static int SOFT_RIGHT_KEY_2;
	static final MainCanvas canvas = new MainCanvas();
	private static ImageSprite curLeft;
	private static ImageSprite curRight;
	private static ImageSprite curTop;
	static ImageSprite bottom;
	static ImageSprite leftCap;
	static ImageSprite rightCap;
	static ImageSprite top;
	static ImageSprite bestIconOn;
	static ImageSprite bestIconOff;
	static ImageSprite background;
	/**
	 * Base font for label values, page numbers and detail text. In list rows, unselected titles
	 * use it, while the selected row draws its number with it.
	 */
	static TextFont font;
	static TextFont fontMainPassive;
	static ImageSprite backCmd;
	static ImageSprite buyCmd;
	static ImageSprite callCmd;
	static ImageSprite exitCmd;
	static ImageSprite exit3Cmd;
	static ImageSprite sendCmd;
	static ImageSprite viewCmd;
	/**
	 * Counts idle paints of the selected row. drawHighlight repaints that row only when the count
	 * is 0, and drawListRow resets it to 0 whenever lastCursor changes.
	 */
	static int titleTick;
	static int lastCursor;
	/**
	 * Row icons come in pairs: the plain or On sprite is drawn on the selected row, and the Alt or
	 * Off sprite is drawn on every other row.
	 */
	static ImageSprite eroticIcon;
	static ImageSprite eroticIconAlt;
	static ImageSprite freeGameIcon;
	static ImageSprite freeGameIconAlt;
	static ImageSprite gameIcon;
	static ImageSprite gameIconAlt;
	static 	ImageSprite gameGenreIcon;
	static 	ImageSprite gameGenreIconAlt;
	static ImageSprite itemIcon;
	static ImageSprite itemIconAlt;
	static ImageSprite costIcon;
	static ImageSprite gameDescIcon;
	static ImageSprite compatIcon;
	static ImageSprite rowFill;
	static ImageSprite linksIcon;
	static ImageSprite linksIconAlt;
	static ImageSprite loadingText;
	static ImageSprite logo;
	static ImageSprite rowTile;
	static ImageSprite cursorTile;
	static ImageSprite menuBottom;
	static ImageSprite melodyIcon;
	static ImageSprite melodyIconAlt;
	static ImageSprite separatorTile;
	static ImageSprite menuLeft;
	static ImageSprite highlightTile;
	static ImageSprite menuRight;
	static ImageSprite menuTop;
	static ImageSprite selectedTile;
	static ImageSprite newPolyfonsIcon;
	static ImageSprite newPolyfonsIconAlt;
	static ImageSprite labelBar;
	static ImageSprite dateSep;
	static ImageSprite progressDot;
	static ImageSprite progressBar;
	static ImageSprite realtoneIcon;
	static ImageSprite realtoneIconAlt;
	static ImageSprite scrollThumb;
	static ImageSprite hScrollThumb;
	static ImageSprite scrollBottom;
	static ImageSprite separatorLine;
	static ImageSprite hScrollStart;
	static ImageSprite scrollTrack;
	static ImageSprite hScrollTrack;
	static ImageSprite hScrollEndCap;
	/**
	 * First title line shown in the selected multi-line list row. It advances by 2 on each redraw
	 * of that row and wraps to 0. It is separate from ContentScreen's own scrollOffset.
	 */
	static int scrollOffset;
	static ImageSprite scrollTop;
	static ImageSprite themeGenreIcon;
	static ImageSprite themeGenreIconAlt;
	static ImageSprite themeIconOn;
	static ImageSprite themeIconOff;
	/**
	 * cursorItemX, cursorItemY, cursorItemWidth and cursorItemHeight are the selected row's
	 * rectangle in absolute canvas coordinates. drawListPage records them for simple, alphabet,
	 * genres and content lists so that drawHighlight can repaint just that row.
	 */
	static int cursorItemHeight;
	static int cursorItemWidth;
	static int cursorItemX;
	static int cursorItemY;
	static ImageSprite videoGenreIcon;
	static ImageSprite videoGenreIconAlt;
	static ImageSprite videosIcon;
	static ImageSprite videosIconAlt;
	static ImageSprite videotoneIcon;
	static ImageSprite videotoneIconAlt;
	static ImageSprite videotoneGenreIcon;
	static ImageSprite videotoneGenreIconAlt;
	/**
	 * fontPassive draws labels and the numbers of unselected rows, fontActive draws the selected
	 * row's titles, and fontMainPassive and fontMainActive draw main-menu titles.
	 */
	static TextFont fontPassive;
	static TextFont fontActive;
	static TextFont fontMainActive;
	
	/**
	 * Only the background, logo, progress bar, progress dot and loading text are created here,
	 * which is enough for drawSplash and drawLoading. Framed screens need every other sprite and
	 * font field to be set first.
	 */
	static 
	{
		background = new ImageSprite("bg", true);
		logo = new ImageSprite("logox", true);
		progressDot = new ImageSprite("progress", true);
		progressBar = new ImageSprite("progressbar", true);
		loadingText = new ImageSprite("loading", true);
		
		curTop = null;
		curBottom = null;
		curLeft = null;
		curRight = null;
		scrollOffset = 0;
		lastCursor = -1;
		titleTick = 0;
	}
	
	/**
	 * Full repaint of the current screen. Types 0 and 1 are the splash and loading screens. Types
	 * 2, 3, 4, 5, 7 and 8 share a framed layout whose content area measures (curBottom.width -
	 * curLeft.width) by (curLeft.height - curTop.height), offset by the left and top frame
	 * sprites.
	 */
	static void drawScreen(Graphics g, ContentScreen c) 
	{
		// Clears with a fixed 500 by 500 white rectangle whatever the canvas size; the current
		// clip limits what is actually painted.
		g.setColor(0xffffff);
		g.fillRect(0, 0, 500, 500);
		int sw = canvas.getWidth();
		int sh = canvas.getHeight();
		
		// A screen type that matches none of the cases leaves only the white fill.
		switch (c.screenType) 
		{
			case ContentScreen.screenEmpty:
				drawSplash(g, c);
				break;
			case ContentScreen.screenWait:
				drawLoading(g, c);
				break;
			case ContentScreen.screenText:
			case ContentScreen.screenList:
			case ContentScreen.screenCard:
			case ContentScreen.screenAbout:
			case ContentScreen.screenMain:
			case ContentScreen.screenAlphabet:
				// screen type 7 is the main menu with the logo on top
				curTop = c.screenType == ContentScreen.screenMain ? 
						menuTop : top;
				curBottom = c.screenType == ContentScreen.screenMain ? 
						menuBottom : bottom;
				curLeft = c.screenType == ContentScreen.screenMain ?
						menuLeft : leftCap;
				curRight = c.screenType == ContentScreen.screenMain ?
						menuRight : rightCap;
	
				// The frame is curLeft.width plus curBottom.width wide, because the bottom piece
				// is drawn at x = curLeft.width. Shifting binds looser than subtraction, so the
				// whole difference is halved. Example: sw 176, bottom 150, left 6 gives cx = (176
				// - 156) >> 1 = 10.
				int cx = sw - curBottom.width - curLeft.width >> 1;
				int cy;
				// cy is the frame's top. The main menu sits below the logo with a 20 px gap on
				// screens taller than 176 and 12 px otherwise. Other screens use 23 px, which
				// leaves a strip for the label.
				if (c.screenType == ContentScreen.screenMain)
				{
					if (sh > 176)
						cy = logo.height + 20;
					else
						cy = logo.height + 10 + 2;
				}				
				else
					cy = 23;
				// bit 2: paint the frame and background
				if ((c.stateFlags & ContentScreen.redrawLabel) > 0) 
				{
					// The clip is widened one pixel past the screen so that the full background
					// and the label can be painted.
					g.setClip(0, 0, sw + 1, sh + 1);
					g.setColor(0xffffff);
					background.draw(g, 0, 0);
					
					if (c.screenType == ContentScreen.screenMain)
					{
						if (sh > 176)
							logo.draw(g, (sw >> 1) - (logo.width >> 1), 10);
						else
							logo.draw(g, (sw >> 1) - (logo.width >> 1), 5);
					}
					else if (c.labelText != null) 
					{
						// Centres the label vertically in the cy-high strip above the frame.
						// Example: cy 23 and font height 12 give sy = 11 - 6 = 5.
						int sy = (cy >> 1) - (font.getHeight() >> 1);
						int sx = canvas.getWidth() >> 1;
						int wch = font.getTextWidth("W");
						// A label wider than the screen is cut to (viewWidth / width of "W") - 3
						// characters plus "...". "W" serves as the widest glyph. Example:
						// viewWidth 160 with a 10 px "W" keeps 13 characters.
						if (font.getTextWidth(c.labelText) <= sw) 
						{
							font.drawText(g, c.labelText, sx, sy, Graphics.HCENTER);
						}
						else 
						{
							int lc = (ContentScreen.viewWidth / wch) - 3;
							font.drawText(g,
									c.labelText.substring(0, lc) + "...",
									sx,
									sy,
									Graphics.HCENTER);
						}
					}
	
					// Frame pieces are placed relative to the frame origin: top at 0,0, left under
					// the top, right at the top's width, and bottom at (left.width, left.height).
					g.translate(cx, cy);
					
					g.setClip(0, 0, curBottom.width + 1, curLeft.height + 1);
					curTop.draw(g, 0, 0);
					curLeft.draw(g, 0, curTop.height);
					curRight.draw(g, curTop.width, 0);
					curBottom.draw(g, curLeft.width, curLeft.height);
	
					// Subtracting the current translation returns the origin to the canvas corner
					// whatever offset was applied.
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				}
	
				// bit 1: paint the content area
				if ((c.stateFlags & ContentScreen.redrawContent) > 0)
				{
					// Moves the origin to the inside corner of the frame. The content area is then
					// clipped and filled with the current colour, last set to white in this
					// method, before the type painter draws on it.
					g.translate(cx + curLeft.width, cy + curTop.height);
					g.setClip(0, 0, curBottom.width - curLeft.width,
							   	 	curLeft.height - curTop.height);
					g.fillRect(0, 0, curBottom.width - curLeft.width,
								 	curLeft.height - curTop.height);
					switch (c.screenType) 
					{
						case ContentScreen.screenText: 
						{
							// Text pages whose type is "pic" or "ring" go to the centred
							// picture-and-lines painter. The width passed to both painters is
							// reduced by 1 px and by the scroll track so that the vertical bar
							// fits.
							String textType = (String) c.element.attributes.get("type");
							
							if (textType != null &&
									("pic".equals(textType) || "ring".equals(textType))) 
							{
								drawRingtoneText(g, curBottom.width - curLeft.width - 1 - scrollTrack.width,
										curLeft.height - curTop.height,
										c);
							}
							else 
							{
								drawTextPage(g, curBottom.width - curLeft.width - 1 - scrollTrack.width,
										curLeft.height - curTop.height,
										c);
							}
	
							break;
						}
						case ContentScreen.screenList:
						{
							// titleTick is zeroed here and incremented after the page is drawn, so
							// it always ends at 1. Idle paints then take 49 more ticks, about 2.5
							// s at 50 ms, before drawHighlight repaints the selected row.
							titleTick = 0;
							// With several pages, the rows lose the scroll track's height so that
							// the horizontal page bar fits under them.
							if (c.pageTotal > 1)
							{
								drawListPage(g, curBottom.width - curLeft.width - 1 - scrollTrack.width,
										curLeft.height - curTop.height - scrollTrack.height, c, 
										rowFill.height);
							}
							else
							{
								drawListPage(g, curBottom.width - curLeft.width - 1 - scrollTrack.width,
										curLeft.height - curTop.height, c, 
										rowFill.height);
							}
							titleTick++;
	
							break;
						}
						case ContentScreen.screenCard:
						{
							drawItemDetails(g, curBottom.width - curLeft.width - 1 - scrollTrack.width,
									curLeft.height - curTop.height, c);
							break;
						}
						case ContentScreen.screenAbout: 
						{
							drawCopyright(g, curBottom.width - curLeft.width - 1,
									curLeft.height - curTop.height, c);
							break;
						}
						case ContentScreen.screenMain: 
						{
							// The main menu passes the full inner width less the track, without
							// the extra 1 px, and uses the separator tile's height as its row
							// height.
							drawListPage(g, curBottom.width - curLeft.width - scrollTrack.width,
									curLeft.height - curTop.height, c, separatorTile.height);
							break;
						}
						case ContentScreen.screenAlphabet:
						{
							drawListPage(g, curBottom.width - curLeft.width - 1 - scrollTrack.width,
								curLeft.height - curTop.height, c, separatorTile.height);
							break;
						}
					}
					g.translate(-g.getTranslateX(), -g.getTranslateY());
					g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				}
				
				// Soft-key icons are drawn after the content so that they sit on top at the bottom
				// corners of the canvas.
				if ((c.stateFlags & ContentScreen.redrawLabel) > 0) 
				{
					drawCorners(g, c);
				}
	
				if ((c.stateFlags & ContentScreen.redrawContent) > 0) 
				{
					// The "current/total" page indicator is centred horizontally and centred
					// vertically on the band as tall as viewCmd at the bottom. Screens 128 px wide
					// or narrower use the shorter prefix.
					if (c.pageTotal > 1) 
					{
						String pageStr;
						if (sw > 128) 
						{
							pageStr = "стр "
								+ c.currentPage + "/" + c.pageTotal;
						}
						else 
						{
							pageStr = "с." 
								+ c.currentPage + "/" + c.pageTotal;
						}
						font.drawText(g, pageStr, sw >> 1, 
								sh - (viewCmd.height >> 1) - (font.getHeight() >> 1), Graphics.HCENTER);
					}
				}
	
				// Clearing the frame pieces keeps them meaningful only during a drawScreen call.
				curRight = null;
				curLeft = null;
				curBottom = null;
				curTop = null;
				break;
		}
	}
	
	/**
	 * Runs on idle paints instead of drawScreen. For a list whose selected item has more than two
	 * title lines, every TICK_LIMIT idle paints it redraws just that row inside the recorded
	 * cursorItem rectangle, which advances the two-line title window. Non-list screens and empty
	 * lists return at once.
	 */
	private static void drawHighlight(Graphics g, ContentScreen c) 
	{
		if (c.screenType != ContentScreen.screenList) return;
		if (c.element.children.size() == 0) return;
		// selectedIndex counts from the top of the current page, so with several pages it becomes
		// an absolute child index: selectedIndex + (currentPage - 1) * wsize. Example: page 3, 10
		// items per page, row 4 gives 24. ITEMS-ON-PAGE must hold a decimal number, or parseInt
		// throws.
		int i = c.selectedIndex;
		if (c.pageTotal > 1)
		{
			int wsize = Integer.parseInt((String) ContentScreen.keyCache.get(
					"ITEMS-ON-PAGE"));
			i = c.selectedIndex + (c.currentPage * wsize) - wsize;
		}
		// periodically redraw the selected row when its title has more than two lines
		ContentItem ci = (ContentItem) c.element.children.elementAt(i);
		// titleX is preferred, and the plain title is used when it is missing; one of the two must
		// be present.
		String[] titles = (String[]) ci.attributes.get("titleX");
		
		if (titles == null)
			titles = (String[]) ci.attributes.get("title");
		// Titles of one or two lines already fit in a row, so only longer titles need timed
		// repaints.
		if (titles.length > 2) 
		{
			if (titleTick == 0) 
			{
				// drawListRow still receives the page-relative index, which matches the indices
				// drawListPage uses when it compares with selectedIndex.
				g.translate(cursorItemX, cursorItemY);
				g.setClip(0, 0, cursorItemWidth + 1, cursorItemHeight + 1);
				drawListRow(g, cursorItemWidth, cursorItemHeight, c, ci, 
						c.selectedIndex);
				g.translate(-g.getTranslateX(), -g.getTranslateY());
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			}
			
			titleTick++;
			if (titleTick == TICK_LIMIT)
				titleTick = 0;
		}
	}

	private static final void drawCopyright(Graphics g, int width, int height,
											ContentScreen cs) 
	{
		int x = width >> 1;
		ImageSprite copySprite =new ImageSprite("copyright", true);
		// yn is the top of the two bottom lines. The sprite is centred in the space above them.
		// Example: height 150 and font 12 give yn 120, and a 40 px sprite lands at 75 - 20 - 15 =
		// 40, the centre of 0 to 120.
		int yn = height - (2 * font.getHeight() + 6);
		copySprite.draw(g,
				x - (copySprite.width >> 1),
				(height >> 1) - (copySprite.height >> 1) - (height - yn >> 1));
		font.drawText(g, "All rights reserved.", x, yn, Graphics.HCENTER);
		yn += font.getHeight() + 2;
		font.drawText(g, "Developer Acme Mobile.", x, yn, Graphics.HCENTER);
	}

	/**
	 * The screen's sendAction picks the left corner icon and backAction the right one. An action
	 * that iconForAction does not know gives null, and that corner stays empty. The icons are
	 * placed in absolute coordinates, so the translation must already be reset.
	 */
	static final void drawCorners(Graphics g, ContentScreen c) 
	{
		ImageSprite left = iconForAction(c.sendAction, c);
		ImageSprite right = iconForAction(c.backAction, c);
		if (left != null)
			left.draw(g, 0, canvas.getHeight() - left.height);
		if (right != null)
			right.draw(g, canvas.getWidth() - right.width, 
					canvas.getHeight() - right.height);
	}

	/**
	 * Chooses the detail layout from the parent list's type attribute. Videos and videotones share
	 * the theme layout, and any other type, including a missing one, falls to the song layout.
	 */
	private static void drawItemDetails(Graphics g, int width, int height,
			ContentScreen is) 
	{
		String sectionType = (String) is.parentScreen.element.attributes.get("type");
		if ("games".equals(sectionType)) 
		{
			drawGameItem(g, width, height, is);
		}
		else if ("themes".equals(sectionType))
		{
			drawThemeItem(g, width, height, is);
		}
		else if ("videos".equals(sectionType) || "videotones".equals(sectionType))
		{
			drawThemeItem(g, width, height, is);
		}
		else if ("freegames".equals(sectionType))
		{
			drawFreeGameItem(g, width, height, is);
		}
		else if ("freerealtones".equals(sectionType) || "freepolyfons".equals(sectionType))
		{
			drawFormatItem(g, width, height, is);
		}
		else 
		{
			drawSongItem(g, width, height, is);
		}
	}

	private static void drawFreeGameItem(Graphics g, int width, int height,
			ContentScreen is) 
	{
		// Detail cards are drawn from y = scrollOffset + 1, so a negative scrollOffset moves the
		// content up. The scrollbar later receives -scrollOffset as its position.
		int y = is.scrollOffset + 1;
		String[] names = (String[]) is.element.attributes.get("title");
		y = drawLabelRow(g, width, y, "наименование", null);
		
		// Titles of several lines go through the filled multi-line block, and a single line goes
		// on one tile row; the title array must be non-null with at least one element.
		if (names.length > 1) 
			y = drawTextLines(g, width, y, names);
		else 
			y = drawTextRow(g, width, y, names[0]);

		y = drawSeparators(g, width, 1, y);
		y += 4;
		// left places the icon rows as one block centred on the cost row's width (icon plus
		// label), so the description and compatibility rows share its left edge.
		int left = (width >> 1) - (
					(costIcon.width + 
					font.getTextWidth("стоимость услуг")) >> 1);

		// The game-description row is skipped only when keyCache's MODEL equals the one model
		// string tested here.
		if (!"N6610".equals((String) ContentScreen.keyCache.
				get("MODEL")))
		{
			gameDescIcon.draw(g, left, y);
			font.drawText(g, "описание игры", 
					left + gameDescIcon.width + 2,
					y + (gameDescIcon.height >> 1) - (font.getHeight() >> 1) - 1,
					Graphics.LEFT);
			y += 2;
		}
		
		// y - scrollOffset is the height drawn. When it exceeds the viewport, the thumb moves over
		// contentHeight - height + 1 steps; otherwise position 0 pins it to the top. Example:
		// content 200 and view 120 give size 81, and scrollOffset -40 puts the thumb at 40/80 of
		// its travel.
		if ((y - is.scrollOffset - height) > 0) 
		{
			drawScrollbar(g, width + scrollTrack.width, height,
					-is.scrollOffset, is.contentHeight -height + 1, false);
		}
		else 
		{
			drawScrollbar(g, width + scrollTrack.width, height, 0,
					height, false);
		}
	}

	/**
	 * Free realtone and polyfon cards show the name and then a format row. A null format draws the
	 * label with no value.
	 */
	private static void drawFormatItem(Graphics g, int width, int height,
			ContentScreen c) 
	{
		String sectionType = (String) c.parentScreen.element.attributes.get("type");
		int y = c.scrollOffset + 1;
		String[] names = (String[]) c.element.attributes.get("title");
		String format = (String) c.element.attributes.get("format");
			
		y = drawLabelRow(g, width, y, "наименование", null);

		if (names.length > 1) 
			y = drawTextLines(g, width, y, names);
		else 
			y = drawTextRow(g, width, y, names[0]);
				
		y = drawLabelRow(g, width, y, "формат", format);

		if ((y - c.scrollOffset - height) > 0) 
		{
			drawScrollbar(g, width + scrollTrack.width, height,
					-c.scrollOffset, c.contentHeight -height + 1, false);
		}
		else 
		{
			drawScrollbar(g, width + scrollTrack.width, height, 0, height, 
					false);
		}
	}

	/**
	 * Game card: name, optional genre and producer, optional picture and 3D or Mophun flags, then
	 * description, compatibility and cost rows. The section type is read from the grandparent
	 * screen, and the genre row is skipped when that type is null or starts with "genres".
	 */
	private static void drawGameItem(Graphics g, int width, int height,
			ContentScreen ms) 
	{
		int y = ms.scrollOffset + 1;
		String sectionType = (String) ms.parentScreen.
				parentScreen.element.attributes.get("type");
		String[] names = (String[]) ms.element.attributes.get("title");
		String[] genre = (String[]) ms.element.attributes.get("genre");
		String[] producer = (String[]) ms.element.attributes.get("producer");
		String pngId = (String) ms.element.attributes.get("png");
		String g3dId = (String) ms.element.attributes.get("g3d");
		String mophunId = (String) ms.element.attributes.get("mophun");
		
		y = drawLabelRow(g, width, y, "наименование", null);
		if (names.length > 1) 
			y = drawTextLines(g, width, y, names);
		else 
			y = drawTextRow(g, width, y, names[0]);
		
		if (sectionType != null && !sectionType.startsWith("genres")) 
		{
			// The genre sits beside its label when it fits right of the label strip: width -
			// (LABEL_WIDTH + 4 + labelBar.width). Example: width 150 and a 6 px bar leave 60 px.
			// Otherwise it goes on its own rows below an empty label.
			if (font.getTextWidth(genre[0]) < 
					(width - (LABEL_WIDTH + 4 + labelBar.width))) 
			{
				y = drawLabelRow(g, width, y, "жанр", genre[0]);
			}
			else 
			{
				y = drawLabelRow(g, width, y, "жанр", null);
				if (genre.length > 1)
					y = drawTextLines(g, width, y, genre);
				else
					y = drawTextRow(g, width, y, genre[0]);
			}
		}
		
		// producer must be non-null, because its length is read. A separator follows the producer
		// text only when no picture is drawn, since the picture block adds its own separator.
		if (producer.length != 0) 
		{
			if (producer.length > 1) 
			{
				y = drawLabelRow(g, width, y, "производитель", null);
				y = drawTextLines(g, width, y, producer);
				if (pngId == null || ContentScreen.pictureSprite == null) 
					y = drawSeparators(g, width, 1, y);
			}
			else 
			{
				if (font.getTextWidth(producer[0]) 
						< (width - (LABEL_WIDTH + 4 + labelBar.width))) 
				{
					y = drawLabelRow(g, width, y, "производитель", producer[0]);
				}
				else 
				{
					y = drawLabelRow(g, width, y, "производитель", null);
					y = drawTextRow(g, width, y, producer[0]);
					if (pngId == null || ContentScreen.pictureSprite == null)
						y = drawSeparators(g, width, 1, y);
				}
			}	
		}

		// The picture needs both a png attribute and a sprite already loaded into
		// ContentScreen.pictureSprite. It is centred, and y moves past it plus 2 px.
		if (pngId != null && ContentScreen.pictureSprite != null) 
		{
			ContentScreen.pictureSprite.draw(g, 
					(width >> 1) - (ContentScreen.pictureSprite.width >> 1), y);
			y += (ContentScreen.pictureSprite.height + 2);
			y = drawSeparators(g, width, 1, y);
		}
		// Each flag that equals "1" adds its own text row, and the two share one separator after
		// them.
		if ((g3dId != null && "1".equals(g3dId)) 
				|| (mophunId != null && "1".equals(mophunId))) 
		{
			if (g3dId != null && "1".equals(g3dId))
				y = drawTextRow(g, width, y, "3D Game");
			if (mophunId != null && "1".equals(mophunId))
				y = drawTextRow(g, width, y, "Mophun");
			y = drawSeparators(g, width, 1, y);
		}
		
		y += 4;
		int left = (width >> 1) - (
					(costIcon.width + 
					font.getTextWidth("стоимость услуг")) >> 1);
		if (!"N6610".equals((String) ContentScreen.keyCache.
				get("MODEL")))
		{
			gameDescIcon.draw(g, left, y);
			font.drawText(g, "описание игры", 
					left + gameDescIcon.width + 2,
					y + (gameDescIcon.height >> 1) - (font.getHeight() >> 1) - 1,
					Graphics.LEFT);
			// Each icon row takes its icon's height plus 4 px; the text is centred vertically on
			// the icon and raised 1 px.
			y += (4 + gameDescIcon.height);
		}
		compatIcon.draw(g, left, y);
		font.drawText(g, "совместимость", 
					left + compatIcon.width + 2,
					y + (compatIcon.height >> 1) - (font.getHeight() >> 1) - 1,
					Graphics.LEFT);
		y += (4 + compatIcon.height);
		costIcon.draw(g, left, y);
		font.drawText(g, "стоимость услуг", 
					left + costIcon.width + 2,
					y + (costIcon.height >> 1) - (font.getHeight() >> 1) - 1,
					Graphics.LEFT);
		y += (costIcon.height + 2);
	
		// The final y includes the cost row, so the scroll test covers the whole card.
		if ((y - ms.scrollOffset - height) > 0) 
		{
			drawScrollbar(g, width + scrollTrack.width, height,
					-ms.scrollOffset,
					ms.contentHeight -height + 1, false);
		}
		else 
		{
			drawScrollbar(g, width + scrollTrack.width, height, 0, height, false);
		}
	}

	/**
	 * Paints one list row in coordinates that start at the row's top, in selected styling when
	 * index equals the page-relative selectedIndex. The layout is chosen by the list's type: main
	 * menu, simple or genres, alphabet, or a content section; any other type draws nothing.
	 */
	private static void drawListRow(Graphics g, int width, int height,
			ContentScreen ms, ContentItem item, int index) 
	{
		String section = (String) ms.element.attributes.get("type");
		String iconA = (String) ms.element.attributes.get("iconA");
		String iconP = (String) ms.element.attributes.get("iconP");
		String[] title = (String[]) item.attributes.get("title");
		
		// Selected rows swap fonts: the number font becomes font and the title font becomes
		// fontActive.
		TextFont fontL = fontPassive;
		TextFont fontF = font;
		
		if (index == ms.selectedIndex) 
		{
			fontL = font;
			fontF = fontActive;
		}

		if ("main".equals(section)) 
		{
			TextFont fontM = fontMainPassive;
			if (index == ms.selectedIndex) 
			{
				fontM = fontMainActive;
			}

			// Main menu: separator tiles span the row, and a square number cell as wide as
			// highlightTile is tall is filled from x = 1. The selected row uses selectedTile in
			// the cell and highlightTile for the rest of the row from x = height + 3.
			for (int i = 0; i < width; i += separatorTile.width) 
			{
				separatorTile.draw(g, i, 0);
			}
			for (int i = 1; i < highlightTile.height; i += highlightTile.width) 
			{
				if (index == ms.selectedIndex)
					selectedTile.draw(g, i, 1);
				else
					highlightTile.draw(g, i, 1);
			}
			if (index == ms.selectedIndex) 
			{
				for (int i = highlightTile.height + 3; i < width; i += highlightTile.width) 
				{
					highlightTile.draw(g, i, 1);
				}
			}
			// The number is "." followed by the 1-based position, so index 0 shows ".1", centred
			// in the square cell; the title starts 5 px past the cell.
			fontL.drawText(g, "." + (index + 1), (highlightTile.height >> 1)
					+ 1, (highlightTile.height >> 1) + 1 - (fontL.getHeight() >> 1),
					Graphics.HCENTER);
			fontM.drawText(g, title[0], (highlightTile.height) + 5,
					(highlightTile.height >> 1) + 1 - (fontM.getHeight() >> 1),
					Graphics.LEFT);
		}
		else if ("simple".equals(section) || (section != null && section.startsWith("genres"))) 
		{
			// Simple and genres rows are drawn 1 px narrower than the width passed in.
			width--;
			
			if ("item".equals(((ContentItem) item).tag)) 
			{
				ImageSprite tileIcon = null;
			
				// Genre rows load per-item iconA or iconP sprites on every draw. If either name is
				// missing or loading throws, the section's last character picks the fallback: 2
				// gives theme icons, 3 video, 4 videotone, and anything else game genre icons.
				if (section.startsWith("genres")) 
				{
					boolean useIcon = true;
					String iconOn = (String) item.attributes.get("iconA");
					String iconOff = (String) item.attributes.get("iconP");
					try 
					{
						if (iconOn != null && iconOff != null) 
						{
							if (index == ms.selectedIndex) 
								tileIcon = new ImageSprite(iconOn, true);
							else 
								tileIcon = new ImageSprite(iconOff, true);
						}
						else 
						{
							useIcon = false;
						}
					}
					catch(Exception e) 
					{
						useIcon = false;
					}

					if (!useIcon) 
					{		
						if (section.endsWith("2")) 
						{
							if (index == ms.selectedIndex) 
							{
								tileIcon = themeGenreIcon;
							}
							else 
							{
								tileIcon = themeGenreIconAlt;
							}
						}
						else if (section.endsWith("3")) 
						{
							if (index == ms.selectedIndex) 
							{
								tileIcon = videoGenreIcon;
							}
							else 
							{
								tileIcon = videoGenreIconAlt;
							}
						}
						else if (section.endsWith("4")) 
						{
							if (index == ms.selectedIndex) 
							{
								tileIcon = videotoneGenreIcon;
							}
							else 
							{
								tileIcon = videotoneGenreIconAlt;
							}
						}
						else 
						{
							if (index == ms.selectedIndex) 
							{
								tileIcon = gameGenreIcon;
							}
							else 
							{
								tileIcon = gameGenreIconAlt;
							}
						}
					}
				}
				else 
				{
					// Plain simple rows use the item icon, replaced by the best icons when target
					// is bestpolyfons or bestrealtones, or by the new icons when target is
					// newpolyfons or newrealtones.
					if (index == ms.selectedIndex)
						tileIcon = itemIcon;
					else 
						tileIcon = itemIconAlt;
				
					String target = (String) item.attributes.get("target");
					if (target != null) 
					{
						if (target.equals("bestpolyfons") ||
							target.equals("bestrealtones")) 
						{
							if (index == ms.selectedIndex) 
								tileIcon = bestIconOn;
							else 
								tileIcon = bestIconOff;
						}
					else 
						if ((target != null && target.equals("newpolyfons")) ||
							target.equals("newrealtones")) 
						{
							if (index == ms.selectedIndex) 
								tileIcon = newPolyfonsIcon;
							else 
								tileIcon = newPolyfonsIconAlt;
						}
					}
				}
				// The clip is saved because clipRect only narrows it; each highlight region
				// restores this clip before narrowing again.
				int ox = g.getClipX();
				int oy = g.getClipY();
				int ow = g.getClipWidth();
				int oh = g.getClipHeight();
	
				int i = 0;
				int layer = 0;
				
				// The row background is clipped to rowFill's height so that tiles do not spill
				// into the next row.
				g.clipRect(i, layer,
						   width, rowFill.height);
				for (; i < width; i += rowFill.width) 
				{
					rowFill.draw(g, i, layer);
				}
				
				// left highlight
				i = 1;
				// The icon cell covers x 1 to 18, using cursorTile when selected. The icon is
				// centred on x = 10 and the title starts at x = 24.
				g.clipRect(i, layer + 1,
						   18, rowTile.height);
				for (; i < 19; i += rowTile.width) 
				{
					if (index == ms.selectedIndex) 
						cursorTile.draw(g, i, layer + 1);
					else 
						rowTile.draw(g, i, layer + 1);
				}
					
				// right highlight
				if (index == ms.selectedIndex) 
				{
					// The selected row also fills from x = 20 to the width. The clip is restored
					// first, because the previous clipRect left it on the icon cell.
					i = 20;
					g.setClip(ox, oy, ow, oh);
					g.clipRect(i, layer + 1,
						   	   width - i, rowTile.height);
					for (; i < width; i += rowTile.width) 
					{
						rowTile.draw(g, i, layer + 1);
					}
				}
				
				g.setClip(ox, oy, ow, oh);
				tileIcon.draw(g,
						10 - (tileIcon.width >> 1), 
						layer + (rowTile.height >> 1) - (tileIcon.height >> 1));
	
				String[] titleText = title;
				int tc = titleText.length;
				if (tc > 1) 
				{
					int start = 0;
					int end = 2;
					int ty;

					if (index == ms.selectedIndex)
					{
						if (lastCursor != index) 
							scrollOffset = 0;
						else if (scrollOffset + 1 > tc) 
							scrollOffset = 0;
						end = (scrollOffset + 2 > tc) ? tc : scrollOffset + 2;
						start = scrollOffset;
						scrollOffset += 2;
					}

					// Centres the two-line block, twice the font height plus a 2 px gap, in the
					// row.
					ty = 1 + (rowTile.height >> 1) -
						(((fontF.getHeight() << 1) + 2) >> 1);
					for (int j = start; j < end; j++) 
					{
						String extra = "...";
						String avail = titleText[j];
						if (j > 0 && (j == start))
							avail = extra + avail;
						if (j < tc - 1 && (j == (end - 1)))
							avail = avail + extra;
						fontF.drawText(g, avail,
								24, ty,
								Graphics.LEFT);
						ty += fontF.getHeight() + 2;
					}
				}
				else 
				{
					int ty = layer + 1
						+ (rowTile.height >> 1) - (fontF.getHeight() >> 1);

					fontF.drawText(g, titleText[0],
						 24, ty,
						 Graphics.LEFT);
				}
			
				
				// Runs for every item row drawn, not only the selected one, so after a full page
				// lastCursor holds the last item row painted and titleTick is 0.
				if (lastCursor != index) 
				{
					lastCursor = index;
					titleTick = 0;
				}
			}
			else if ("separator".equals(((ContentItem) item).tag)) 
			{
				// Separator items are a single line drawn from x = 1.
				for (int i = 1; i < width; i += separatorLine.width) 
				{
					separatorLine.draw(g, i, 1);
				}
			}
		}
		
		else if ("alphabet".equals(section)) 
		{
			// Alphabet rows lay each title string out as letter cells of width "W" + 2, centred.
			// Example: "ABCDE" with 12 px cells in 150 px starts at 75 - 30 = 45. letterIndex must
			// be within every line's length, or charAt throws.
			if ("item".equals(((ContentItem) item).tag)) 
			{
				int wc = font.getTextWidth("W") + 2;
				int y = 1;

				for (int i = 0; i < title.length; i++) 
				{
					int x = (width >> 1) - 
						(title[i].length() * wc >> 1);

					for (int j = 0; j < title[i].length(); j++) 
					{
						char ltr = title[i].charAt(j);
						TextFont ft = font;
						
						// Letters are compared by value, so on the selected row every letter equal
						// to the one at letterIndex gets the highlight cell and fontActive.
						if (ms.selectedIndex == index && 
								(ltr == title[i].charAt(ms.letterIndex))) 
						{
							ft = fontActive;
							int ox = g.getClipX();
							int oy = g.getClipY();
							int ow = g.getClipWidth();
							int oh = g.getClipHeight();

							g.setClip(x, y,	
									  wc, 
									  highlightTile.height);
							for (int k = x; k < x + wc; 
								 k += highlightTile.width) 
							{
								highlightTile.draw(g, k, y);
							}
							g.setClip(ox, oy, ow, oh);
						}
						
						ft.drawText(g, String.valueOf(ltr),
								x + (wc >> 1) - 
								(ft.getTextWidth(String.valueOf(ltr)) >> 1) + 1,
								y + (highlightTile.height >> 1) - 
								(ft.getHeight() >> 1), 
								Graphics.LEFT);
						x += wc;
					}
					// Lines advance by font height only, not by the highlight cell's height.
					y += font.getHeight();
				}
			}
			else if ("separator".equals(((ContentItem) item).tag))
			{
				for (int i = 1; i < width; i += separatorLine.width)
				{
					separatorLine.draw(g, i, 1);
				}
			}
		}		

		else if ("polyfons".equals(section) ||
				"bestpolyfons".equals(section) ||
				"realtones".equals(section) ||
				"bestrealtones".equals(section) ||
				"newpolyfons".equals(section) ||
				"newrealtones".equals(section) ||
				"games".equals(section) ||
				"links".equals(section) ||
				"freegames".equals(section) ||
				"freerealtones".equals(section) ||
				"freepolyfons".equals(section) ||
				"mmfpolyfons".equals(section) ||
				"themes".equals(section) ||
				"videos".equals(section) ||
				"videotones".equals(section)
				) 
		{
				// Content sections default to melody icons, and the branches below replace them.
				// Games, themes, videos and videotones use the erotic icons when the item's erotic
				// attribute is "1". Otherwise they try the list's own iconA and iconP names and
				// fall back to the section's genre icons if loading throws.
				ImageSprite tileIcon = melodyIcon;
				ImageSprite tileIconAlt = melodyIconAlt;
				if ("bestpolyfons".equals(section) ||
						"bestrealtones".equals(section)) 
				{
					tileIcon = MainCanvas.bestIconOn;
					tileIconAlt = MainCanvas.bestIconOff;
				} 
				else if ("newpolyfons".equals(section) ||
				"newrealtones".equals(section)) 
				{
					tileIcon = newPolyfonsIcon;
					tileIconAlt = newPolyfonsIconAlt;
				} 
				else if ("realtones".equals(section)) 
				{ 
					tileIcon = realtoneIcon;
					tileIconAlt = realtoneIconAlt;
				}
				else if ("games".equals(section)) 
				{
					String erotic = (String) item.attributes.get("erotic");
				
					if (erotic != null && "1".equals(erotic)) 
					{
						tileIcon = eroticIcon;
						tileIconAlt = eroticIconAlt;
					}
					else 
					{	
						tileIcon = gameIcon;
						tileIconAlt = gameIconAlt;
						if (iconA != null && iconP != null) 
						{
							try 
							{
								tileIcon = new ImageSprite(iconA, true);
								tileIconAlt = new ImageSprite(iconP, true);
							}
							catch (Exception e) 
							{
								tileIcon = gameGenreIcon;
								tileIconAlt = gameGenreIconAlt;
							}
						}
					}
				} 
				else if ("links".equals(section))
				{
					tileIcon = linksIcon;
					tileIconAlt = linksIconAlt;
				}
				else if ("freegames".equals(section) || 
						"freerealtones".equals(section) || 
						"freepolyfons".equals(section)) 
				{
					tileIcon = freeGameIcon;
					tileIconAlt = freeGameIconAlt;
				}
				else if ("themes".equals(section))
				{
					String erotic = (String) item.attributes.get("erotic");
				
					if (erotic != null && "1".equals(erotic)) 
					{
						tileIcon = eroticIcon;
						tileIconAlt = eroticIconAlt;
					}
					else
					{
						tileIcon = themeIconOn;
						tileIconAlt = themeIconOff;
						if (iconA != null && iconP != null) 
						{
							try 
							{
								tileIcon = new ImageSprite(iconA, true);
								tileIconAlt = new ImageSprite(iconP, true);
							}
							catch (Exception e) 
							{
								tileIcon = themeGenreIcon;
								tileIconAlt = themeGenreIconAlt;
							}
						}
					}
				}
				else if ("videos".equals(section))
				{
					String erotic = (String) item.attributes.get("erotic");
				
					if (erotic != null && "1".equals(erotic))
					{ 
						tileIcon = eroticIcon;
						tileIconAlt = eroticIconAlt;
					}
					else
					{
						tileIcon = videosIcon;
						tileIconAlt = videosIconAlt;
						if (iconA != null && iconP != null) 
						{
							try 
							{
								tileIcon = new ImageSprite(iconA, true);
								tileIconAlt = new ImageSprite(iconP, true);
							}
							catch (Exception e) 
							{
								tileIcon = videoGenreIcon;
								tileIconAlt = videoGenreIconAlt;
							}
						}
					}
				}
				else if ("videotones".equals(section))
				{
					String erotic = (String) item.attributes.get("erotic");
					if (erotic != null && "1".equals(erotic)) 
					{
						tileIcon = eroticIcon;
						tileIconAlt = eroticIconAlt;
					}
					else
					{
						tileIcon = videotoneIcon;
						tileIconAlt = videotoneIconAlt;
						if (iconA != null && iconP != null) 
						{
							try 
							{
								tileIcon = new ImageSprite(iconA, true);
								tileIconAlt = new ImageSprite(iconP, true);
							}
							catch (Exception e) 
							{
								tileIcon = videotoneGenreIcon;
								tileIconAlt = videotoneGenreIconAlt;
							}
						}
					}
				}
				String date = (String) item.attributes.get("date");
				int layer = 0;
				// Dated rows in the new lists get a strip above the row: dashes to
				// DATE_STRIP_WIDTH, then labelBar, then a line to the width, with the date text in
				// fontPassive. layer is 1 while the strip is drawn and then becomes dateSep.height
				// + 1, which shifts the row down. drawListPage reserves the same extra height.
				if (date != null && ("newpolyfons".equals(section) 
						|| "newrealtones".equals(section)))
				{
					layer = layer + 1;
					int i = 1;
					
					while (i < DATE_STRIP_WIDTH) 
					{
						dateSep.draw(g, i, layer);
						i += dateSep.width;
					}				
					labelBar.draw(g, i, layer);
					i += labelBar.width;
					while (i < width) 
					{
						separatorLine.draw(g, i,
								labelBar.height - separatorLine.height + 1);
						i += separatorLine.width;
					}
					int ty = (dateSep.height >> 1) - (fontPassive.getHeight() >> 1);
					fontPassive.drawText(g, date, 3, ty, Graphics.LEFT);
					layer = dateSep.height + 1;
				}
				int ox = g.getClipX();
				int oy = g.getClipY();
				int ow = g.getClipWidth();
				int oh = g.getClipHeight();

				int i = 0;
				g.clipRect(i, layer,
					   	   width, rowFill.height);
				for (; i < width; i += rowFill.width) 
				{
					rowFill.draw(g, i, layer);
				}
				
				// left highlight
				i = 1;
				g.clipRect(i, layer + 1,
						   18, rowTile.height);
				for (; i < 19; i += rowTile.width) 
				{
					if (index == ms.selectedIndex) 
						cursorTile.draw(g, i, layer + 1);
					else 
						rowTile.draw(g, i, layer + 1);
				}
					
				// right highlight
				if (index == ms.selectedIndex) 
				{
					i = 20;
					g.setClip(ox, oy, ow, oh);
					g.clipRect(i, layer + 1,
						   	   width - i, rowTile.height);
					for (; i < width; i += rowTile.width) 
					{
						rowTile.draw(g, i, layer + 1);
					}
				}
				
				g.setClip(ox, oy, ow, oh);
				// The selected row draws tileIcon and every other row draws tileIconAlt, centred
				// on x = 10.
				if (index == ms.selectedIndex)
				{
					tileIcon.draw(g,
							10 - (tileIcon.width >> 1), 
							layer + (rowTile.height >> 1) - (tileIcon.height >> 1));
				}
				else
				{
					tileIconAlt.draw(g,
							10 - (tileIconAlt.width >> 1), 
							layer + (rowTile.height >> 1) - (tileIconAlt.height >> 1));
				}
	
				String[] titleText = title;
				// titleX, when present, replaces title, matching the choice drawHighlight makes
				// when it tests the line count.
				String[] wideTitle = (String[]) item.attributes.get("titleX");
				if (wideTitle != null) 
				{
					titleText = wideTitle;
				}
				int tc = titleText.length;
				// The window logic matches the simple-row branch, except that the text is offset
				// by layer so that it sits under any date strip.
				if (tc > 1) 
				{
					int start = 0;
					int end = 2;
					int ty;
					if (index == ms.selectedIndex)
					{
						if (lastCursor != index) 
							scrollOffset = 0;
						else if (scrollOffset + 1 > tc) 
							scrollOffset = 0;
						end = (scrollOffset + 2 > tc) ? tc : scrollOffset + 2;
						start = scrollOffset;
						scrollOffset += 2;
					}
					ty = layer + 1 + (rowTile.height >> 1) -
						(((fontF.getHeight() << 1) + 2) >> 1);
					for (int j = start; j < end; j++) 
					{
						String extra = "...";
						String avail = titleText[j];
						if (j > 0 && (j == start))
							avail = extra + avail;
						if (j < tc - 1 && (j == (end - 1)))
							avail = avail + extra;
						fontF.drawText(g, avail,
								24, ty,
								Graphics.LEFT);
						ty += fontF.getHeight() + 2;
					}
				}
				else 
				{
					int ty = layer + (rowTile.height >> 1) + 1 - (fontF.getHeight() >> 1);
					fontF.drawText(g, titleText[0],
						 24, ty,
						 Graphics.LEFT);
				}
				
				if (lastCursor != index) 
				{
					lastCursor = index;
					titleTick = 0;
				}
			}
	}
	
	/**
	 * Lays out the visible rows of the current page and keeps the selection in view. It works in
	 * two directions: when reverse is true, rows are drawn downward from cursorRow starting at
	 * start; when false, upward from itemCount with its bottom on the viewport's bottom. cursorRow
	 * and itemCount persist on the screen as the first and last visible rows, and hasMore
	 * remembers the direction.
	 */
	private static void drawListPage(Graphics g, int width, int height,
			ContentScreen ms, int rowHeight) 
	{
		int start = 0;
		boolean reverse = ms.hasMore;
		Vector vc = (Vector) ms.element.children;
		ContentItem[] sl = null;
		int pageHeight = 0;
		
		String section = (String) ms.element.attributes.get("type");
		int separatorOffset = separatorLine.height + 1;
		int[] rowHeights;
		
		// With several pages, the slice starts at (currentPage - 1) * wsize and is cut short on
		// the last page. Example: 23 items, 10 per page, page 3 gives pos 20 and 3 rows.
		if (ms.pageTotal > 1) 
		{
			int wsize = Integer.parseInt((String) ContentScreen.keyCache.
					get("ITEMS-ON-PAGE"));
			int pos = (ms.currentPage * wsize) - wsize;
			sl = new ContentItem[(vc.size() - pos) < wsize ? 
						vc.size() - pos : wsize];
			rowHeights = new int[sl.length];
			for (int i = 0; i < sl.length; i++) 
			{
				sl[i] = (ContentItem) vc.elementAt(pos);
				// Separators take the separator line's height plus 1. Dated rows in the new lists
				// take rowHeight + dateSep.height + 1. Every other row takes rowHeight.
				if ("separator".equals(((ContentItem) sl[i]).tag))
				{
					pageHeight = pageHeight + separatorOffset;
					rowHeights[i] = separatorOffset;
				}
				else if (((String) sl[i].attributes.get("date")) != null
						&& ("newpolyfons".equals(section) 
								|| "newrealtones".equals(section)))
				{
					pageHeight = pageHeight + rowHeight + dateSep.height + 1;
					rowHeights[i] = rowHeight + dateSep.height + 1;					
				}
				else
				{
					pageHeight = pageHeight + rowHeight;
					rowHeights[i] = rowHeight;
				}
				pos++;
			}
		}
		else 
		{
			sl = new ContentItem[vc.size()];
			rowHeights = new int[sl.length];
			vc.copyInto(sl);
			for (int i = 0; i < sl.length; i++) 
			{
				if ("separator".equals(((ContentItem) sl[i]).tag)) 
				{
					pageHeight = pageHeight + separatorOffset;
					rowHeights[i] = separatorOffset;
				}
				else if (((String) sl[i].attributes.get("date")) != null
						&& ("newpolyfons".equals(section) 
								|| "newrealtones".equals(section)))
				{
					pageHeight = pageHeight + rowHeight + dateSep.height + 1;
					rowHeights[i] = rowHeight + dateSep.height + 1;					
				}				
				else
				{
					pageHeight = pageHeight + rowHeight;
					rowHeights[i] = rowHeight;
				}
			}
		}
			
		// When the whole slice fits, it is centred vertically and drawn downward from row 0.
		// Example: height 120 and 80 px of rows give start 20.
		if (pageHeight < height) 
		{
			start  = (height >> 1) - (pageHeight >> 1);
			ms.cursorRow = 0;
			ms.itemCount = sl.length - 1;
			reverse = true;
		}
		else 
		{
			// Otherwise: selecting row 0 draws downward from the top. Selecting the last row draws
			// upward from it. A cursor above cursorRow moves cursorRow up by one and draws
			// downward. A cursor past itemCount moves itemCount down by one and draws upward. A
			// cursor equal to itemCount draws upward. Any other case keeps the stored direction.
			if (ms.selectedIndex == 0) 
			{
				start = 0;
				ms.cursorRow = 0;
				reverse = true;
			}
			else if (ms.selectedIndex == sl.length - 1) 
			{
				reverse = false;
				ms.itemCount = ms.selectedIndex;
			}
			else if (ms.cursorRow > ms.selectedIndex) 
			{
				ms.cursorRow--;
				start = 0;
				reverse = true;
			}
			else if (ms.itemCount < ms.selectedIndex)
			{
				ms.itemCount++;
				reverse = false;
			}
			else if (ms.itemCount == ms.selectedIndex)
			{
				reverse = false;
			}
			// Drawing upward starts with the last visible row placed so that its bottom meets the
			// viewport's bottom.
			if (!reverse) 
				start = height - rowHeights[ms.itemCount];
		}
		
		int i = ms.cursorRow;
		if (!reverse) 
		{
			i = ms.itemCount;
			// If that row alone is taller than the viewport, the direction switches to downward
			// with that row at the top.
			if (start < 0) 
			{
				reverse = true;
				ms.cursorRow = i;
				start = 0;
			}
		}

		while (true) 
		{
			// Downward: stops past the slice end or below the viewport, and itemCount tracks each
			// drawn row. Upward: stops before row 0 or once a row lies wholly above the top, and
			// cursorRow tracks each row whose top is visible.
			if (reverse) 
			{
				if (i > sl.length - 1 || start > height) 
					break;
				ms.itemCount = i;
			}
			else 
			{
				if (i < 0 || (start + rowHeights[i] < 0)) 
					break;
				if (start >= 0) 
					ms.cursorRow = i;
			}
			
			int rowh = rowHeights[i];
			
			if ("main".equals(section)) 
			{
				int vox = g.getTranslateX();
				int voy = g.getTranslateY();
				g.translate(0, start);
				// Rows cut by the top or bottom edge get a clip covering only their visible part
				// in row coordinates; afterwards the translation and the content clip are
				// restored.
				if (start < 0) 
					g.setClip(0, -start, width + 1, start + rowh + 1);
				else if (start + rowh > height)
					g.setClip(0, 0, width + 1, height - start);
				else 
					g.setClip(0, 0, width + 1, rowh + 1);
				drawListRow(g, width, rowh, ms, sl[i], i);
				g.translate(vox - g.getTranslateX(), voy - g.getTranslateY());
				g.setClip(0, 0, width + 1, height + 1);
			}
			else if ("simple".equals(section) || "alphabet".equals(section) || 
					(section != null && section.startsWith("genres"))) 
			{
				// The selected row's absolute rectangle is recorded here for drawHighlight;
				// main-menu rows record none.
				if (i == ms.selectedIndex) 
				{
					cursorItemX = g.getTranslateX();
					cursorItemY = g.getTranslateY() + start;					
					cursorItemWidth = width;
					cursorItemHeight = rowh;					
				}

				int vox = g.getTranslateX();
				int voy = g.getTranslateY();
				g.translate(0, start);
				if (start < 0)
					g.setClip(0, -start, width + 1, start + rowh + 1);
				else if (start + rowh > height) 
					g.setClip(0, 0, width + 1, height - start);
				else
					g.setClip(0, 0, width + 1, rowh + 1);
				drawListRow(g, width, rowh, ms, sl[i], i);
				g.translate(vox - g.getTranslateX(), voy - g.getTranslateY());
				g.setClip(0, 0, width + 1, height + 1);
			}
			
			else if ("polyfons".equals(section) ||
				"bestpolyfons".equals(section) ||
				"realtones".equals(section) ||
				"bestrealtones".equals(section) ||
				"newpolyfons".equals(section) ||
				"newrealtones".equals(section) ||
				"games".equals(section) ||
				"links".equals(section) ||
				"freegames".equals(section) || 
				"freerealtones".equals(section) || 
				"freepolyfons".equals(section) ||
				"mmfpolyfons".equals(section) ||
				"themes".equals(section) ||
				"videos".equals(section) ||
				"videotones".equals(section)
				) 
			{
				if (i == ms.selectedIndex) 
				{
					cursorItemX = g.getTranslateX();
					cursorItemY = g.getTranslateY() + start;
					cursorItemWidth = width - 1;
					cursorItemHeight = rowh;					
				}
				int vox = g.getTranslateX();
				int voy = g.getTranslateY();
				g.translate(0, start);
				if (start < 0)
					g.setClip(0, -start, width + 1, start + rowh + 1);
				else if (start + rowh > height) 
					g.setClip(0, 0, width + 1, height - start);
				else
					g.setClip(0, 0, width + 1, rowh + 1);
				
				// Content rows are drawn 1 px narrower, and their recorded width matches that.
				drawListRow(g, width - 1, rowh, ms, sl[i], i);
			
				g.translate(vox - g.getTranslateX(), voy - g.getTranslateY());
				g.setClip(0, 0, width + 1, height + 1);
			}
	
			if (reverse)
			{
				start += rowHeights[i];
				i++;
			}
			else 
			{
				i--;
				if (i > -1)
					start -= rowHeights[i];
			}
		}

		// The direction is stored so that the next call resumes it when none of the cursor rules
		// above applies.
		ms.hasMore = reverse;
		
		// The main menu shows one vertical bar over all its children. Other lists add a horizontal
		// page bar below the rows when there are several pages, then a vertical bar over the
		// current slice.
		if ("main".equals(section))
		{
			drawScrollbar(g, width + scrollTrack.width, 
					height, ms.selectedIndex,
					ms.element.children.size(), false);
		}
		else
		{
			if (ms.pageTotal > 1) 
			{
				drawScrollbar(g, width, height + scrollTrack.height,
						ms.currentPage, ms.pageTotal, true);
			}

			drawScrollbar(g, width + scrollTrack.width, 
					height, ms.selectedIndex,
					sl.length, false);
		}
	}

	/**
	 * Splits text into lines that fit the frame (bottom less leftCap), less rightMargin. null returns
	 * one empty line. A 0x0A character forces a break, and consecutive ones give empty lines.
	 */
	static String[] wrapText(String text, int rightMargin, TextFont font) 
	{
		if (text == null) return new String[] { "" };
		// The wrap width is the frame content width from the standard pieces, whatever the canvas
		// size. wc is how many "W" glyphs fit, and a line is measured only after it passes wc
		// characters. Example: 100 px and a 10 px "W" give wc = 10.
		int width = bottom.width - leftCap.width - 1 - rightMargin;
		Vector v = new Vector();
		int lastSpace = 0;
		int start = 0;
		
		int wc = width / font.getTextWidth("W");
		int len = text.length();
		for (int i = 0; i <= len; i++) 
		{
			// Breaks are tested only at a space, a newline or the end. On overflow, the line ends
			// at the last space when that space lies past start + 1; otherwise it is cut hard at
			// wc characters.
			if ((i == len || text.charAt(i) == 0xa || text.charAt(i) == ' ') 
					&& (
							i - start > wc
							&& font.getTextWidth(text.substring(start, i)) 
							> width)
					) 
			{
				// lastSpace is not reset after a break, so this test rejects a space at or before
				// the current line start and falls back to the hard cut.
				if (start < lastSpace - 1) 
				{
					v.addElement(text.substring(start, lastSpace));
					start = lastSpace + 1;
				}
				else 
				{
					v.addElement(text.substring(start, start + wc));
					start += wc;
				}
				// Resuming from the new start re-scans the remaining text, so a long remainder may
				// be broken several times.
				i = start;
			}
			else if (i == len || text.charAt(i) == 0xa) 
			{
				// The end of the text always adds one element, so text ending in a newline gets a
				// trailing empty line, and empty text gives one empty line.
				if (start != i) 
					v.addElement(text.substring(start, i));
				else 
					v.addElement("");
				start = i + 1;
			}
			else if (i != len && text.charAt(i) == ' ') 
			{
				lastSpace = i;
			}
		}
		
		if (v.isEmpty()) 
			return (new String[] { "" });
		else 
		{
			String[] sa = new String[v.size()];
			for (int i = 0; i < sa.length; i++) 
				sa[i] = (String) v.elementAt(i);
			return sa;
		}
	}

	private static void drawSplash(Graphics g, ContentScreen c) 
	{
		int sw = canvas.getWidth();
		int sh = canvas.getHeight();
		// The splash repaints the whole screen: background, logo, the progress bar centred on the
		// screen, then dots and loading text over it.
		g.setClip(0, 0, sw + 1, sh + 1);
		g.setColor(0xffffff);
		background.draw(g, 0, 0);
		logo.draw(g, (sw >> 1) - (logo.width >> 1),
				10);
		progressBar.draw(g, (sw >> 1) - (progressBar.width >> 1), (sh >> 1) - (progressBar.height >> 1));
		// ContentScreen.progressDots is the number of dots. The clip keeps them 2 px inside each
		// end of the bar, so dots beyond it are hidden.
		if (ContentScreen.progressDots != 0) 
		{
			int xoffset = 2;
			g.setClip((sw >> 1) - (progressBar.width >> 1) + xoffset, 
					(sh >> 1) - (progressDot.height >> 1), 
					progressBar.width - (xoffset << 1), progressDot.height + 1);
			for (int i = 0; i < ContentScreen.progressDots; i++)
			{
				progressDot.draw(g, (sw >> 1) - (progressBar.width >> 1) 
						+ xoffset + i * progressDot.width,
						(sh >> 1) - (progressDot.height >> 1));	
			}
		}

		// The loading text is drawn last, centred over the bar and dots.
		loadingText.draw(g, (sw >> 1) - (loadingText.width >> 1),
				(sh >> 1) - (loadingText.height >> 1));

	}
	
	/**
	 * Song card: genre, singer when present, name, a load code unless keyCache's SMS is "1", then
	 * the cost row and, for realtone-type and mmfpolyfons lists, a note from keyCache. genre must
	 * be non-null with at least one entry; singers may be null.
	 */
	private static void drawSongItem(Graphics g, int width, int height,
			 ContentScreen ms) 
	{
		String sectionType = (String) ms.parentScreen.element.attributes.
				get("type");
		int y = ms.scrollOffset + 1;
		String[] titles = (String[]) ms.element.attributes.get("title");
		String[] singers = (String[]) ms.element.attributes.get("singer");
		String[] genre = (String[]) ms.element.attributes.get("genre");
		String loadKey = (String) ms.element.attributes.get("loadkey");
		
		y = drawLabelRow(g, width, y, "жанр", null);

		if (genre.length > 1)
			y = drawTextLines(g, width, y, genre);
		else
			y = drawTextRow(g, width, y, genre[0]);
		
		if (singers != null && singers.length > 0) 
		{
			if (singers.length > 1) 
			{
				y = drawLabelRow(g, width, y, "исполнитель", null);
				y = drawTextLines(g, width, y, singers);
			}
			else 
			{
				// A single empty singer string skips the singer rows entirely.
				if (!"".equals(singers[0])) 
				{
					y = drawLabelRow(g, width, y, "исполнитель", null);
					y = drawTextRow(g, width, y, singers[0]);
				}
			}
		}
		
		y = drawLabelRow(g, width, y, "наименование", null);
		if (titles.length > 1)
			y = drawTextLines(g, width, y, titles);
		else
			y = drawTextRow(g, width, y, titles[0]);

		if (!"1".equals((String) ContentScreen.keyCache.
				get("SMS"))) 
		{
			// The load code comes from buildUrl with the parent list's type and the item's
			// loadkey. It sits beside its label on screens wider than 128 px and on its own row
			// otherwise.
			String loadCode = ContentScreen.buildUrl(sectionType, loadKey);
			if (canvas.getWidth() > 128) 
			{
				y = drawLabelRow(g, width, y, "код загрузки", loadCode);
			}
			else 
			{
				y = drawLabelRow(g, width, y, "код загрузки", null);
				y = drawTextRow(g, width, y, loadCode);
			}			
		}
		else 
		{
			y = drawSeparators(g, width, 1, y);
		}

		y += 4;		
		int left = (width >> 1) - ((costIcon.width + font.getTextWidth(
				"стоимость услуг")) >> 1);
		costIcon.draw(g, left, y);
		font.drawText(g, "стоимость услуг", left + costIcon.width + 2, 
				y + (costIcon.height >> 1) - (font.getHeight() >> 1) - 1, Graphics.LEFT);
		y += 2;
				
		if ("realtones".equals(sectionType) || 
				"newrealtones".equals(sectionType) || 
				"bestrealtones".equals(sectionType) || 
				"mmfpolyfons".equals(sectionType))
		{
			y += costIcon.height;
			String note = null;
			// mmfpolyfons lists show MMF-NOTE, and the realtone lists show MP3-NOTE. The note is
			// wrapped with a 2 px plus scroll-track margin, and a missing note becomes one empty
			// line.
			if (!"mmfpolyfons".equals(sectionType))
				note = (String) ContentScreen.keyCache.get("MP3-NOTE");				
			else
				note = (String) ContentScreen.keyCache.get("MMF-NOTE");
			String[] noteLines = wrapText(note, 2 + scrollTrack.width, font);
			y = drawSeparators(g, width, 1, y);
			y += 4;

			for (int i = 0; i < noteLines.length; i++) 
			{
				font.drawText(g, noteLines[i], width >> 1, y,
						Graphics.HCENTER);
				y += font.getHeight() + 2;
			}
		}		

		if ((y - ms.scrollOffset - height) > 0) 
		{
			drawScrollbar(g, width + scrollTrack.width, height,
					- ms.scrollOffset,
					ms.contentHeight - height + 1, false);
		}
		else 
		{
			drawScrollbar(g, width + scrollTrack.width, height,
					0,
					height, false);
		}
	}	

	/**
	 * Draws a label row: dateSep tiles from x = 1 until LABEL_WIDTH is reached, then labelBar,
	 * then a line to the width, aligned with the bar's bottom. Example: 8 px tiles end at 81,
	 * where the bar starts. Returns y advanced by dateSep.height + 1.
	 */
	private static int drawLabelRow(Graphics g, int width, int y, String label, String value) 
	{
		int i = 1;
		while (i < LABEL_WIDTH ) 
		{
			dateSep.draw(g, i, y);
			i += dateSep.width;
		}
		labelBar.draw(g, i, y);
		i += labelBar.width;
		while (i < width) 
		{
			separatorLine.draw(g, i, y + 
					labelBar.height - separatorLine.height);
			i += separatorLine.width;
		}
		int ty = y + (dateSep.height >> 1) - (fontPassive.getHeight() >> 1);
		fontPassive.drawText(g, label, 4, ty, Graphics.LEFT);
		if (value != null)
			font.drawText(g, value, 4 + LABEL_WIDTH + labelBar.width,
					ty, Graphics.LEFT);
		return y + (dateSep.height + 1);
	}

	/**
	 * Fills a rowFill band and centres one line just above its middle and one just below; returns
	 * y past the band plus 1 px.
	 */
	private static int drawTwoLineRow(Graphics g, int width, int y, String line1, String line2) 
	{
		for (int i = 0; i < width; i += rowFill.width) 
		{
			rowFill.draw(g, i, y);
		}
		font.drawText(g, line1, width >> 1, y + 
							(rowFill.height >> 1) - font.getHeight() - 1, 
							Graphics.HCENTER);
		font.drawText(g, line2, width >> 1, y + 
							(rowFill.height >> 1) + 1, 
							Graphics.HCENTER);
		return y + (rowFill.height + 1);

	}

	private static int drawTextLines(Graphics g, int width, int y,
			String[] text) 
	{
		// Exactly two lines use the compact band. Otherwise the band is placed under the last two
		// lines at y + (n - 2) * (font height + 2), and the return value is below that band.
		// Example: 4 lines with font 12 put the band at y + 28.
		if (text.length == 2)
			return drawTwoLineRow(g, width, y, text[0], text[1]);
		int fillY = y + (text.length - 2) * (font.getHeight() + 2);
		for (int i = 0; i < width; i += rowFill.width) 
		{
			rowFill.draw(g, i, fillY);
		}
		y += 2;
		for (int i = 0; i < text.length; i++) 
		{
			font.drawText(g, text[i], width >> 1, y, 
						Graphics.HCENTER);
			y += font.getHeight() + 2;
		}
		return fillY + (rowFill.height + 1);
	}

	/**
	 * A single centred line on a separatorTile band; returns y past the band plus 1 px.
	 */
	private static int drawTextRow(Graphics g, int width, int y, String string) 
	{
		for (int i = 0; i < width; i += separatorTile.width) 
		{
			separatorTile.draw(g, i, y);
		}
		font.drawText(g, string, width >> 1, y + 
				(separatorTile.height >> 1) - (font.getHeight() >> 1), Graphics.HCENTER);
		return y + (separatorTile.height + 1);
	}

	/**
	 * Shows the waiting screen's element text centred inside the progress bar under the logo.
	 */
	private static void drawLoading(Graphics g, ContentScreen c) 
	{
		int w = canvas.getWidth();
		int h = canvas.getHeight();
		g.setClip(0, 0, w + 1, h + 1);
		g.setColor(0xffffff);
		background.draw(g, 0, 0);
		logo.draw(g, (w >> 1) - (logo.width >> 1),
				10);
		int y = (h >> 1) - (progressBar.height >> 1);
		progressBar.draw(g, (w >> 1) - (progressBar.width >> 1), y);
		font.drawText(g, c.element.text,
				w >> 1,
				y + (progressBar.height >> 1) - (font.getHeight() >> 1),
				Graphics.HCENTER);
		
	}

	private static void drawScrollbar(Graphics g, int width, int height,
			int position, int size, boolean horizontal) 
	{
		int ox = g.getClipX();
		int oy = g.getClipY();
		// The clip is narrowed to width by height from the current clip origin and is left that
		// way; callers reset it afterwards.
		g.setClip(ox, oy, width, height);
		if (!horizontal) 
		{
			// The vertical track is tiled over the full canvas height and cut by the clip. The
			// thumb moves between the caps, and a position of 0 or below pins it to the top.
			for (int i = 1; i < canvas.getHeight(); i += 
						scrollTrack.height) 
			{
				scrollTrack.draw(g, width - scrollTop.width, i);
			}
			scrollTop.draw(g, width - scrollTop.width, 1);
			scrollBottom.draw(g, width - scrollBottom.width, height - 
					scrollBottom.height);

			int tpos = scrollTop.height + 1 + 1;
			int tlen = height - scrollBottom.height - (scrollTop.height + 3);

			if (position > 0) 
			{
				// The thumb offset is (travel - thumb) * position / (size - 1). Example: size 81
				// and position 40 put it halfway.
				tpos += (tlen - scrollThumb.height) * position /
					(size - 1);
			}
			scrollThumb.draw(g, width - scrollThumb.width, tpos);
		}
		else 
		{
			for (int i = 1; i < canvas.getWidth(); i += 
				hScrollTrack.width) 
			{
				hScrollTrack.draw(g, i, height - hScrollStart.height + 1);
			}
			hScrollStart.draw(g, 0, height - hScrollStart.height + 1);
			hScrollEndCap.draw(g, width - hScrollEndCap.width + 1, 
					height - hScrollEndCap.height + 1);

			int tpos = hScrollStart.width;
			int tlen = width - hScrollEndCap.width + 1 - hScrollStart.width;
			// Page numbers start at 1, so the position is decremented first: page 1 of 4 sits at
			// the start, and page 3 is at 2/3 of the travel.
			if (--position > 0) 
			{
				tpos += (tlen - hScrollThumb.width) * position /
					(size - 1);
			}
			
			hScrollThumb.draw(g, tpos,	height - hScrollThumb.height);
		}
	}

	/**
	 * Draws a line from left to width; returns y advanced by the line's height with no gap.
	 */
	private static int drawSeparators(Graphics g, int width, int left, int y) 
	{
		for (int i = left; i < width; i += separatorLine.width) 
		{
			separatorLine.draw(g, i, y);
		}
		return y + separatorLine.height;
	}

	private static void drawTextPage(Graphics g, int width, int height,
			ContentScreen c) 
	{
		int x = 2;
		int y = 2;
		int anchor = Graphics.LEFT;
		String textType = (String) c.element.attributes.get("type");
		TextFont ft = font;
		
		// Centred pages anchor each line on the middle of the width instead of x = 2.
		if (c.centered) 
		{
			anchor = Graphics.HCENTER;
			x = width >> 1;
		}
		
		String[] rows = c.itemTexts[c.currentPage];

		// A page with no more than visibleRows lines is centred vertically. Multiplication binds
		// before the shift. Example: 8 visible rows, 5 lines and font 12 give y = 36 >> 1 = 18.
		if (rows.length <= ContentScreen.visibleRows) 
		{
			y = (ContentScreen.visibleRows - rows.length) * ft.getHeight() >> 1;
		}
		
		// At most visibleRows lines are drawn, starting at scrollOffset, which here is a line
		// index. A null line leaves its slot blank.
		int rc = rows.length - c.scrollOffset;
		rc = rc > ContentScreen.visibleRows ? ContentScreen.visibleRows : rc;
		for (int i = c.scrollOffset; i < rc + c.scrollOffset; i++)
		{
			if (rows[i] != null)
				ft.drawText(g, rows[i], x, y, anchor);
			y += ft.getHeight() + 2;
		}

		drawScrollbar(g, width + scrollTrack.width, height,
				c.scrollOffset,
				rows.length - ContentScreen.visibleRows + 2, false);
	}

	/**
	 * Draws the picture, if one is loaded, then every line of the current page centred on
	 * viewWidth / 2, starting at scrollOffset. It returns -1, and drawScreen ignores the value.
	 */
	private static int drawRingtoneText(Graphics g, int width, int height,
			ContentScreen c) 
	{
		int y = c.scrollOffset;
		String[] rows = c.itemTexts[c.currentPage];
		if (ContentScreen.pictureSprite != null) 
		{
			y += 2;
			ContentScreen.pictureSprite.draw(g, 
					(width >> 1) - (ContentScreen.pictureSprite.width >> 1), y);
			y += (ContentScreen.pictureSprite.height + 2);
		}
		for (int i = 0; i < rows.length; i++)
		{
			font.drawText(g, rows[i], 
					ContentScreen.viewWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += font.getHeight() + 2;
		}
		
		if ((y - c.scrollOffset - height) > 0) 
		{
			drawScrollbar(g, width + scrollTrack.width, height,
					-c.scrollOffset, c.contentHeight - height + 1, false);
		}
		else 
		{
			drawScrollbar(g, width + scrollTrack.width, height, 0,
					height, false);
		}
		
		return -1;
	}

	/**
	 * Theme, video and videotone card: name, optional genre, optional picture, then compatibility
	 * and cost rows. The genre row is skipped when the grandparent type is null or starts with
	 * "genres".
	 */
	private static void drawThemeItem(Graphics g, int width, int height,
			ContentScreen is) 
	{
		int y = is.scrollOffset + 1;
		String sectionType = (String) is.parentScreen.
				parentScreen.element.attributes.get("type");
		String[] name = (String[]) is.element.attributes.get("title");
		String[] genre = (String[]) is.element.attributes.get("genre");
		String pngId = (String) is.element.attributes.get("png");
		
		y = drawLabelRow(g, width, y, "наименование", null);
		if (name.length > 1) 
			y = drawTextLines(g, width, y, name);
		else 
			y = drawTextRow(g, width, y, name[0]);
		
		if (sectionType != null && !sectionType.startsWith("genres")) 
		{
			if (font.getTextWidth(genre[0]) < (width - (LABEL_WIDTH + 4 + labelBar.width))) 
			{
				y = drawLabelRow(g, width, y, "жанр", genre[0]);
			}
			else 
			{
				y = drawLabelRow(g, width, y, "жанр", null);
				if (genre.length > 1)
					y = drawTextLines(g, width, y, genre);
				else
					y = drawTextRow(g, width, y, genre[0]);
				// Only the wrapped genre gets a following separator; the inline form relies on the
				// label row's own line.
				y = drawSeparators(g, width, 1, y);
			}
		}

		if (pngId != null && ContentScreen.pictureSprite != null) 
		{
			ContentScreen.pictureSprite.draw(g, 
					(width >> 1) - (ContentScreen.pictureSprite.width >> 1),
					y);
			y += (ContentScreen.pictureSprite.height + 2);
			y = drawSeparators(g, width, 1, y);
		}

		y += 4;
		int left = (width >> 1) - (
				   (costIcon.width + 
				   font.getTextWidth("стоимость услуг")) >> 1);
		compatIcon.draw(g, left, y);
		font.drawText(g, "совместимость", left + compatIcon.width + 2, 
				y + (compatIcon.height >> 1) - (font.getHeight() >> 1) - 1,
				Graphics.LEFT);
		y += (4 + compatIcon.height);
		costIcon.draw(g, left, y);
		font.drawText(g, "стоимость услуг", left + costIcon.width + 2, 
				y + (costIcon.height >> 1) - (font.getHeight() >> 1) - 1,
				Graphics.LEFT);

		if ((y - is.scrollOffset - height) > 0) 
		{
			drawScrollbar(g, width + scrollTrack.width, height,
					-is.scrollOffset, is.contentHeight -height + 1, false);
		}
		else 
		{
			drawScrollbar(g, width + scrollTrack.width, height, 0, height, 
					false);
		}
	}

	/**
	 * Maps an action name to its soft-key sprite. Several names share sprites: exit2, next and wap
	 * use sendCmd, link uses viewCmd, link2 uses buyCmd, and conf uses exitCmd. Null or unknown
	 * names give null, and no icon is drawn.
	 */
	static ImageSprite iconForAction(String action, ContentScreen c) 
	{
		if ("back".equals(action)) 
		{
			return backCmd;
		}
		else if ("exit".equals(action)) 
		{
			return exitCmd;
		}
		else if ("exit3".equals(action))
		{
			return exit3Cmd;
		}
		else if ("view".equals(action)) 
		{
			return viewCmd;
		}
		else if ("send".equals(action)) 
		{
			return sendCmd;
		}
		else if ("exit2".equals(action))
		{
			return sendCmd;
		}
		else if ("next".equals(action))
		{
			return sendCmd;
		}
		else if ("wap".equals(action))
		{
			return sendCmd;
		}
		else if ("link".equals(action))
		{
			return viewCmd;
		}
		else if ("link2".equals(action))
		{
			return buyCmd;
		}
		else if ("conf".equals(action))
		{
			return exitCmd;
		}
		else if ("buy".equals(action)) 
		{
			return buyCmd;
		}
		else if ("call".equals(action)) 
		{
			return callCmd;
		}
		
		return null;
	}


	
	/**
	 * Translates a device key code into the screen's action id. The left soft key's codes, key 5
	 * and FIRE give keyFire; the right soft key's codes give keyBack; digits 0, 1, 3 and 2 give
	 * keyCost to keySms; right, left, up and down give keyRight to keyDown. Any other key gives
	 * noSelection.
	 */
	protected final void keyPressed(int keyCode) 
	{
		int key = ContentScreen.noSelection;
		
		// Key 5 acts as fire together with the left soft key, before any game-action lookup.
		if (keyCode == SOFT_LEFT_KEY || keyCode == SOFT_LEFT_KEY_2 || keyCode == KEY_5)
		{
			key = ContentScreen.keyFire;
		}
		else if (keyCode == SOFT_RIGHT_KEY || keyCode == SOFT_RIGHT_KEY_2)
		{
			key = ContentScreen.keyBack;
		}
		else
		{
			if (keyCode == KEY_0)
			{
				key = ContentScreen.keyCost;
			}
			else if (keyCode == KEY_1)
			{
				key = ContentScreen.keyDescription;
			}
			else if (keyCode == KEY_3)
			{
				key = ContentScreen.keyModels;
			}
			else if (keyCode == KEY_2)
			{
				key = ContentScreen.keySms;
			}
			else
			{
				// Keys not matched above are mapped through getGameAction, and a key that maps to
				// no listed action stays noSelection.
				int keyState = getGameAction(keyCode);     
				
				if (keyState == Canvas.FIRE)
				{
					key = ContentScreen.keyFire;
				}
					
				else if (keyState == Canvas.LEFT)
				{
					key = ContentScreen.keyLeft;
				}
					
				else if (keyState == Canvas.RIGHT)
				{
					key = ContentScreen.keyRight;
				}
					
				else if (keyState == Canvas.UP)
				{
					key = ContentScreen.keyUp;
				}
					
				else if (keyState == Canvas.DOWN)
				{
					key = ContentScreen.keyDown;
				}
			}
		}
		
		// -1 means no key is waiting to be handled
		if (ContentScreen.currentScreen.pendingAction 
				== ContentScreen.noSelection)
			ContentScreen.currentScreen.pendingAction = key;
	}


	protected final void paint(Graphics g) 
	{
		ContentScreen c = ContentScreen.currentScreen;
		// A non-idle screen is drawn in full and then set to redrawNone, so later ticks fall
		// through to the cheap highlight path until something requests a redraw.
		if (!c.isIdle()) 
		{
			drawScreen(g, c);
			c.setMode(ContentScreen.redrawNone);
		}
		else 
		{
			drawHighlight(g, c);
		}
	}

	public final void run() 
	{
		// tte marks the end of the previous sleep, so ts covers only the work of this iteration.
		// Example: 30 ms of work sleeps 20 ms; 60 ms of work skips the sleep.
		long ts, tte = System.currentTimeMillis();
		while (!Application.finished) 
		{
			if (ContentScreen.currentScreen != null && Application.active) 
			{
				ContentScreen.currentScreen.handleKey();
				canvas.repaint();
				// serviceRepaints blocks until paint has run, so the sleep starts only after the
				// frame is drawn.
				canvas.serviceRepaints();
			}
			Thread.yield();
			try 
			{
				ts = System.currentTimeMillis() - tte;
				
				if (TICK_LIMIT - ts > 0)
					Thread.sleep(TICK_LIMIT - ts);
			}
			catch(Exception e) 
			{
				// nop
			}
			
			tte = System.currentTimeMillis();
		}
		
		try 
		{
			// Once the finished flag is set, the loop ends and the application is destroyed and
			// then notified. Exceptions from either call are ignored.
			Application.instance.destroyApp(true);
			Application.instance.notifyDestroyed();
		}
		catch(Exception e) 
		{
			// nop
		}
	}

	/**
	 * When the canvas is shown again, the whole screen is marked for redrawing, so the next paint
	 * repaints the frame, the label and the content.
	 */
	protected void showNotify() 
	{
		ContentScreen.currentScreen.
		setMode(ContentScreen.redrawAll);
	}
}
