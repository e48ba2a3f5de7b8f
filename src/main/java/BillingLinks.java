/*
 * Builds purchase SMS messages and sends them. showPhoneInput or confirmSms puts a TextBox or
 * Alert on the display and spins until commandAction clears waiting, then restores MainCanvas and
 * redraws. commandAction builds the text with buildSms and switches to a wait screen, and sendSms
 * hands the number and text to a new SmsSendThread. The prefix digits, code padding and
 * short-number key all depend on the type attribute of the parent screen's item.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import content.xml.ContentItem;

/**
 * Order state is static and shared, so buildSms must set shortNumber and smsText before sendSms
 * reads them.
 */
final class BillingLinks implements CommandListener {

	static String dealerId;
	/**
	 * Set in buildSms and also read by SmsSendThread when it composes the failure text.
	 */
	static String resource;
	/**
	 * buildSms sets this true once a message is ready, and sendSms clears it.
	 */
	static boolean smsSent = false;
	/**
	 * Searched for a link followed by ';', so each entry must end with a semicolon. It starts
	 * empty, so nothing matches until it is assigned.
	 */
	static String friendLinks = "";
	/**
	 * When true, commandAction passes an empty control code instead of the FRIEND-SMS value.
	 */
	static boolean friendMode = false;
	/**
	 * The destination of the next SMS; SmsSendThread also shows it in its failure text.
	 */
	static String shortNumber;
	
	/**
	 * volatile so that the spin loops see the value commandAction writes from the event thread.
	 */
	private static volatile boolean waiting = true;
	private static String smsText;
	/**
	 * Optional suffix from X-MIDlet-Letter, appended to every typed message when present.
	 */
	private static String letter;

	
	/**
	 * Only for MODEL SEK700 does this ask first; every other model sends at once with the
	 * shortNumber and smsText already set by buildSms.
	 */
	static void confirmSms(String number, String loadKey, ContentScreen screen) {
		if (!"SEK700".equals(
				ContentScreen.keyCache.get("MODEL"))) {
			sendSms();
			return;
		}
		// ask confirmation with alert
        waiting = true;
		Alert alert = new Alert("Отослать SMS?", "", null, 
				AlertType.CONFIRMATION);
		alert.addCommand(new Command("OK", Command.OK, 1));
		alert.addCommand(new Command("Cancel", Command.CANCEL, 1));
		alert.setCommandListener(new BillingLinks());
		Display.getDisplay(Application.instance).setCurrent(alert);
		// Blocks until commandAction runs, so the canvas is restored only after the user has
		// chosen.
		while (waiting) {}
		Display.getDisplay(Application.instance).setCurrent(MainCanvas.canvas);
		ContentScreen.currentScreen.setMode(ContentScreen.redrawAll);		
	}

	/**
	 * OK on a TextBox with non-empty text builds and sends a message. OK on an Alert sends the
	 * message prepared earlier. Any other command returns to the current screen's parent. Every
	 * path sets waiting false, which releases the caller's loop, including OK with empty text,
	 * which sends nothing.
	 */
	public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
    		if (d instanceof TextBox) {
    			String number = ((TextBox) d).getString();
    			if (number != null && !"".equals(number)) {
    				String controlCode = "";
    				if (!friendMode) {
        				controlCode = (String) ContentScreen.keyCache.get("FRIEND-SMS");
    				}
					ContentScreen.setCurrent(buildSms(number,
							controlCode, ContentScreen.currentScreen));
        			sendSms();
    			}
    		} else if (d instanceof Alert) {
    			sendSms();
    		}
        } else {//Cancel: use previous screen
        	ContentScreen.setCurrent(
        			ContentScreen.currentScreen.parentScreen);
        }
		waiting = false;
	}
	
	/**
	 * Picks the short number and text from the type of the parent screen's item. dealerId comes
	 * from the JAD property, or from keyCache "dilerId" when that property is absent or empty.
	 */
	static ContentScreen buildSms(String number, String controlCode, ContentScreen screen) {
		ContentScreen smsScreen = null;
		ContentItem item = screen.parentScreen.element;
		dealerId = Application.instance.getAppProperty("X-MIDlet-Dealer");
		if (dealerId == null || "".equals(dealerId)) {
			dealerId = (String) ContentScreen.keyCache.get("dilerId");
		}
		resource = Application.instance.getAppProperty("X-MIDlet-Resource");
		letter = Application.instance.getAppProperty("X-MIDlet-Letter");
		
		String type = (String) item.attributes.get("type");

		//Проверяем на тип рингтонов
		if ("polyfons".equals(type) ||
				"newpolyfons".equals(type) ||
				"bestpolyfons".equals(type) ||
				"mmfpolyfons".equals(type))
		{
			BillingLinks.shortNumber = (String)ContentScreen.keyCache.get("SHORTNUM-0.99");
			smsText = controlCode + dealerId;
			// Example: code "5" with dealer "1234" gives "51234", then "0851234"; with dealer
			// "123" the text stays "5123".
			if (dealerId.length() >= 4) {
				smsText = "08" + smsText;
			}
			if (letter != null) {
				smsText += letter;
			}
		}
		else if ("realtones".equals(type) ||
				"newrealtones".equals(type) ||
				"bestrealtones".equals(type))
		{
			BillingLinks.shortNumber = (String)ContentScreen.keyCache.get("SHORTNUM-1.99");
			// Example: code "7" with dealer "123" gives "487123".
			smsText = "48" + controlCode + dealerId;
			if (letter != null) {
				smsText += letter;
			}
		}
		//games
		else if ("games".equals(type))	{
			
			String cost = (String)screen.element.attributes.get("cost");

			// The cost comes from the current screen's item while the type comes from its parent;
			// cost "2.99" looks up "SHORTNUM-2.99".
			BillingLinks.shortNumber = (String)ContentScreen.keyCache.get("SHORTNUM-" + cost);
			
			// Both ids must be numeric here, otherwise parseInt throws NumberFormatException out
			// of buildSms.
			int dealerNumber = Integer.parseInt(dealerId);
			int codeNumber = Integer.parseInt(controlCode);
			
			// Example: code "25" gives 1025; dealer "1234" yields "0010251234", and dealer "123"
			// yields "1025123".
			if (dealerNumber >= 1000) {
				smsText = "00" + String.valueOf(codeNumber + 1000) + dealerId;
			} else {
				smsText = "" + String.valueOf(codeNumber + 1000) + dealerId;
			}
			
			if (letter != null) {
				smsText += letter;
			}
		}
		//themes
		else if ("themes".equals(type))	{
			
			String cost = (String)screen.element.attributes.get("cost");

			BillingLinks.shortNumber = (String)ContentScreen.keyCache.get("SHORTNUM-" + cost);
			
    		// Left-pads the code to four digits, so "12" becomes "0012"; codes of four or more
    		// digits are unchanged.
    		int sz = controlCode.length();
    		if (sz < 4) {
    			for (int i = 4 - sz; i > 0; i--) controlCode = "0" + controlCode;
    		}			
			
			smsText = "03" + controlCode + dealerId;
			if (letter != null) {
				smsText += letter;
			}
		}
		//videos
		else if ("videos".equals(type))	{
			String cost = (String)screen.element.attributes.get("cost");
			BillingLinks.shortNumber = (String)ContentScreen.keyCache.get("SHORTNUM-" + cost);
    		int sz = controlCode.length();
    		if (sz < 4) {
    			for (int i = 4 - sz; i > 0; i--) controlCode = "0" + controlCode;
    		}
			// Same four-digit padding as for themes, with prefix 27.
			smsText = "27" + controlCode + dealerId;
			if (letter != null) {
				smsText += letter;
			}
		}
		//videotones
		else if ("videotones".equals(type))	{
			String cost = (String)screen.element.attributes.get("cost");
			BillingLinks.shortNumber = (String)ContentScreen.keyCache.get("SHORTNUM-" + cost);
    		int sz = controlCode.length();
    		if (sz < 4) {
    			for (int i = 4 - sz; i > 0; i--) controlCode = "0" + controlCode;
    		}
			// Same padding, with prefix 02.
			smsText = "02" + controlCode + dealerId;
			if (letter != null) {
				smsText += letter;
			}
		}
		
		//if not the above - then general purpose link
		else {
	        // The text is the code, a space and FRIEND-LINK. resource is appended when the link
	        // ends with RESOURCE-SUFFIX; otherwise dealerId is appended when the link is listed in
	        // friendLinks followed by ';'.
	        BillingLinks.shortNumber = number;
			if (controlCode != null) {
					String friendLink = (String) 
						ContentScreen.keyCache.get("FRIEND-LINK");
					smsText = controlCode + " " + friendLink;
					if (friendLink.endsWith((String)
						ContentScreen.keyCache.get("RESOURCE-SUFFIX"))) {
						smsText += resource;
					}
					else 
					if (friendLinks.indexOf(
							friendLink + ";") > -1) {
						smsText += dealerId;							
					}
			}
		}
		// The wait screen is a "wait" item under the parent screen showing SMS-NOTE. If it cannot
		// be built, null is returned.
		try {
			item = new ContentItem("wait");
			item.attributes.put("title", "SMS");
			item.text =  (String) ContentScreen.keyCache.get("SMS-NOTE");
			smsScreen = new ContentScreen(item, screen.parentScreen);
		} catch (Exception e) {}		
		smsSent = true;
        return smsScreen;
		
	}
	
	/**
	 * Copies the model, the current screen, the number and the text into the thread, so a later
	 * buildSms cannot change a message already being sent.
	 */
	public static void sendSms() {
		String model = (String) ContentScreen.keyCache.get("MODEL");
		ContentScreen notifier = ContentScreen.currentScreen;
		String number = shortNumber;
		String text = smsText;
		smsSent = false;
		new SmsSendThread(number, text, notifier, model).start();
	}

	static void showPhoneInput(boolean friendMode) {
		String model = (String) ContentScreen.keyCache.get("MODEL");
		// Uses free-text input for SEK500 and SEK700 and phone-number input for other models.
		int type = TextField.PHONENUMBER;
		BillingLinks.friendMode = friendMode; 
		if ("SEK500".equals(model) || 
				"SEK700".equals(model)) {
			type = TextField.ANY;
		}
        waiting = true;
		// Accepts up to 255 characters, with no initial text.
		TextBox box = new TextBox("Phone:", null, 255, type);
		box.addCommand(new Command("OK", Command.OK, 1));
		box.addCommand(new Command("Cancel", Command.CANCEL, 1));
		box.setCommandListener(new BillingLinks());
		Display.getDisplay(Application.instance).setCurrent(box);
		while (waiting) {System.out.print("");}
		Display.getDisplay(Application.instance).setCurrent(MainCanvas.canvas);
		ContentScreen.currentScreen.setMode(ContentScreen.redrawAll);
	}

}
