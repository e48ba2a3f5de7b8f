/*
 * Draws and measures text with either the system default font or a bitmap font. A bitmap font is
 * one strip image of glyphs side by side plus a .dat table of characters and widths. load reads
 * that table, builds cumulative x offsets into the strip and sets the space width. drawText clips
 * to one glyph's cell and draws the whole strip shifted so that the glyph lands at the pen.
 * useSystemFont is static and must be set before load, which skips the bitmap files when it is
 * true.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class TextFont {
	
	public static boolean useSystemFont = false;
    private Image sheet; 
    private String charset;
	private int spacing = 0;
	private int spaceWidth = 0;
	/**
	 * Pixel width of each glyph, indexed by the glyph's position in charset.
	 */
	private byte[] widths;
	/**
	 * X position of each glyph in the strip; widths 5, 7 and 4 give offsets 0, 5, 12 and 16.
	 */
	private int offsets[];
	
	private TextFont() {
		
	}
	
    public void drawText(Graphics g, String text, int x, int y, int anchor) {
    	if (useSystemFont) {
            try 
            {
            	g.drawString(text, x, y, anchor); 
            } 
        	catch ( Exception e ) {} 
        	return;
	    }

    	int ox, oy, ow, oh; 
    	ox = g.getClipX(); 
    	oy = g.getClipY(); 
    	ow = g.getClipWidth(); 
    	oh = g.getClipHeight(); 
    	
        if( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER ) { 
        	// Moves left by half the measured width; a width of 41 moves the text 20 pixels.
        	x -= getTextWidth( text ) >> 1; 
        } 
        if( ( anchor & Graphics.RIGHT ) == Graphics.RIGHT ) { 
        	x -= getTextWidth( text ); 
        } 
      
        if( ( anchor & Graphics.BASELINE ) == Graphics.BASELINE ) { 
        	// BASELINE is treated as a vertical centre, moving up half the font height.
        	y -= getHeight() >> 1; 
        } 
        if( ( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM ) { 
        	y -= getHeight(); 
        } 
         	
        int wc = -1; 
        int sx = x; 
        // Lookups use upper case, so the charset needs only upper-case glyphs.
        String uptext = text.toUpperCase(); 
        
        for( int c = 0; c < uptext.length(); c++ ) 
        { 
        	if( uptext.charAt( c ) == ' ' ) 
        	{ 
        		sx += spaceWidth; 
        		continue; 
        	} 
        	
        	wc = charset.indexOf( uptext.charAt( c ) );
  		
        	// Indices in the second half of charset reuse the first half's glyphs; with 66
        	// characters, index 40 draws glyph 7. -1 is never folded.
        	if (wc >= charset.length() >> 1) {
        		wc-= charset.length() >> 1;
        	}
        	if( wc != -1 ) 
        	{ 
        		// clipRect narrows the existing clip to one glyph cell, and the saved clip is
        		// restored right after so that later drawing is not cut.
        		g.clipRect( sx, y, widths[wc], sheet.getHeight() ); 
        		g.drawImage( sheet, sx - offsets[wc], y, Graphics.TOP | Graphics.LEFT );
        		g.setClip( ox, oy, ow, oh ); 
        		sx += widths[wc] + spacing; 
        	} else {
        		// A character not in charset draws nothing and does not advance the pen.
        		System.out.println("Not_found: " + uptext.charAt(c));
        	}
        } 

    }
    
    public int getHeight() { 
    	return useSystemFont ? Font.getDefaultFont().getHeight() : sheet.getHeight(); 
    }

    /**
     * spacing is added after each glyph. spaceWidth -1 means a space is as wide as the widest
     * glyph in the table.
     */
    public static TextFont load(MIDlet midlet, String name, int spacing, int spaceWidth) {
    	TextFont font = new TextFont();
        font.spacing = spacing;
    	if (!useSystemFont) {
        try { 
        	font.sheet = Image.createImage(name + ".png"); 
      	
        	StringBuffer ch = new StringBuffer(); 
        	DataInputStream s = new DataInputStream(midlet.getClass().
				getResourceAsStream(name + ".dat")); 
        	try { 
        		// The .dat file holds an unsigned count byte, then for each glyph a UTF string and
        		// a signed width byte.
        		int count = s.readUnsignedByte(); 
   			
        		// One extra slot, so offsets[count] ends up holding the total strip width.
        		font.offsets = new int[ count + 1 ]; 
        		font.widths = new byte[ count + 1 ]; 
        		for( int j = 0; j < count; j++ ) { 
        			ch.append( s.readUTF() ); 
        			font.widths[j] = s.readByte(); 
        			if ( spaceWidth == -1 ) 
        			{ 
        				if ( font.spaceWidth < font.widths[j] ) {
        				font.spaceWidth = font.widths[j];
        				}
        			} 
        			font.offsets[ j + 1 ] = font.offsets[ j ] + font.widths[j];
        		} 
        		s.close(); 
        	} catch( Exception e ) {e.printStackTrace();}
        	font.charset = ch.toString(); 
      	
        } catch( Exception e ) {System.out.println("ERROR TextFont.load(): " + e); }
    	}
    	
        if ( spaceWidth != -1 ) {
        	font.spaceWidth = spaceWidth;
        }
        	
        return font; 

    }
    



	/**
	 * Applies the same mapping as drawText, so the result equals the pen advance. Each space adds
	 * spaceWidth and each glyph adds its width plus spacing, trailing spacing included. "AB" with
	 * widths 5 and 7 and spacing 1 gives 14.
	 */
	public int getTextWidth(String txt) { 
        if (useSystemFont) {
        	return Font.getDefaultFont().stringWidth(txt); 
        }
    	int res = 0; 
        int wc = 0; 
        String uptext = txt.toUpperCase(); 
        for( int c = 0; c < uptext.length(); c++ ) 
        { 
        	if ( uptext.charAt( c ) == ' ' ) 
        	{ 
        		res += spaceWidth; 
        		continue; 
        	} 
        	wc = charset.indexOf( uptext.charAt( c ) ); 
        	
        	if (wc >= charset.length() >> 1) {
        		wc-= charset.length() >> 1;
        	}
        	
        	if( wc != -1 ) res += widths[wc] + spacing; 
        } 

        return res; 
    } 
    
}
