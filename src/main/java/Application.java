/*
 * Starts the MIDlet and loads its content. The constructor creates a placeholder ContentScreen,
 * starts the MainCanvas thread, shows the canvas full screen, then starts run on a second thread.
 * ContentScreen.currentScreen is assigned before run starts, because run calls setProgress on it.
 * XML content is read from a record store or, on any failure, from a bundled /data resource.
 * saveRecord writes the same one-record layout that loadStored reads.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import content.xml.ContentItem;
import content.xml.XmlParser;

public class Application extends MIDlet implements Runnable {

	/**
	 * Set true in the constructor and startApp, and false in pauseApp.
	 */
	static boolean active;
	// Set by the exit actions; ends the canvas loop, which then destroys the MIDlet.
	static boolean finished = false;
	/**
	 * Set by CallHandler and RequestFactory after a platformRequest.
	 */
	static boolean platformOpened = false;
	/**
	 * Assigned in the constructor; static helpers elsewhere use it for resources, JAD properties
	 * and the Display.
	 */
	static Application instance;
	
    public Application() {
        instance = this;
    	try {
    		ContentScreen.currentScreen = new ContentScreen(null, null);
    	} catch (Exception e) {}
        new Thread(MainCanvas.canvas).start();
        MainCanvas.canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(MainCanvas.canvas);
    	active = true;
    	new Thread(this).start();
    }

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Reads /data/<name>.xml from the jar, so name "menu" opens "/data/menu.xml". Any exception is
	 * printed and the method returns null.
	 */
	static ContentItem loadResource(String name) {
	    try {
	    	InputStream stream = (instance.getClass().
	    			getResourceAsStream("/data/" + name + ".xml"));
	    	return new XmlParser().parse(stream, true, false);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Parses record 1 of the store called name. A missing store, a missing record or a parse error
	 * falls back to loadResource with the same name, and the finally still closes whatever was
	 * opened.
	 */
	static ContentItem loadStored(String name) {
		RecordStore store = null;
		try {
			// false means no store is created, so a name that was never saved throws and takes the
			// bundled fallback.
			store = RecordStore.openRecordStore(name, false);
			ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
	    	return new XmlParser().parse(stream, true, false);
		} catch (Exception e) {
			return loadResource(name);
		} finally {
			closeStore(store);
		}
	}

	protected void pauseApp() {
    	active = false;
    	notifyPaused();
	}	

	/**
	 * The dots advance 1, 2, 4, 6, 8 with pauses between them. Resources and search results are
	 * loaded before the first real screen is built from ContentScreen.currentElement.
	 */
	public void run() {
		ContentScreen.currentScreen.setProgress(1);
		ContentScreen.screenTitle = "Загрузка...";
		
		try {
			Thread.sleep(300);
		} catch (Exception e) {}
		
		ContentScreen.currentScreen.setProgress(2);
		try {
			Thread.sleep(300);
		} catch (Exception e) {}

		ContentScreen.currentScreen.setProgress(4);
		ContentScreen.loadResources();
		ContentScreen.currentScreen.setProgress(6);

		SearchResults.load();

		ContentScreen.screenTitle = "Старт...";
		try {
			Thread.sleep(150);
		} catch (Exception e) {}
		
		ContentScreen.currentScreen.setProgress(8);
		try {
			Thread.sleep(300);
		} catch (Exception e) {}
		
		try {
			// Runs only after loadResources and SearchResults.load have finished. If construction
			// throws, the error is printed and setCurrent is not called.
			ContentScreen.setCurrent(new ContentScreen(ContentScreen.
					currentElement, null));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void startApp() {
    	active = true;
		ContentScreen.currentScreen.setMode(ContentScreen.redrawAll);
	}

	/**
	 * Keeps a single record per store: the first save adds it, and later saves overwrite record 1.
	 * Null data is ignored and failures are silent.
	 */
	static void saveRecord(String name, byte[] data) {
		if (data == null) return;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, true);
			// In RMS the first record added to a store gets ID 1, which is the ID used by
			// setRecord here and by getRecord in loadStored.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			closeStore(store);
		}
	}

	private static void closeStore(RecordStore store) {
		try {
			if (store != null) store.closeRecordStore();
		} catch (Exception e) {
		}
	}

}
