/*
 * Holds one image and draws it with its top-left corner at a point; the image comes from
 * /data/<name>.png, or from ContentScreen.imageCache when urlLoadedResource is false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite {

	Image image;
	int width, height;

	ImageSprite(String name, boolean urlLoadedResource) 
	{ 
		try 
		{ 
			if (urlLoadedResource) {
				image = Image.createImage("/data/" + name + ".png"); 
			} else {
				image = (Image) ContentScreen.imageCache.get(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		width = image.getWidth(); 
		height = image.getHeight(); 
	} 
	
	final void draw( Graphics g, int x, int y ) 
	{ 
		g.drawImage( image, x, y, Graphics.TOP|Graphics.LEFT ); 
	} 

}
