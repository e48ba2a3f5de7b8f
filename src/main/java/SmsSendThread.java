/*
 * Sends one text SMS on its own thread, then replaces the current screen with a result screen
 * under the notifier's parent. On success the text names the number. Outside "main" screens, and
 * for models other than SEK500 and SEK700, the result also becomes an exit screen with advice on
 * reading the reply. On failure the exit screen tells the user how to act by hand: from "main" it
 * shows the friend link, otherwise it shows the message text and BillingLinks.shortNumber.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import content.xml.ContentItem;

class SmsSendThread extends Thread {

	private final String number;
	private final String text;
	private final String model;
	
	/**
	 * The screen that was current when sendSms ran; both result screens take its parent as their
	 * parent.
	 */
	private final ContentScreen notifier;
	
	SmsSendThread(String number, String text, ContentScreen notifier, String model) {
		this.number = number;
		this.text = text;
		this.notifier = notifier;
		this.model = model;
	}
	
	public void run() {
		MessageConnection connection = null;
		try {
			// Any exception in this block falls through to the failure screen below. Success
			// returns early. Either way the connection is closed.
			connection = (MessageConnection) Connector.open("sms://" + number);
			TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
			message.setPayloadText(text);
			connection.send(message);
			ContentItem item = new ContentItem("text");
			item.attributes.put("title", "SMS");
			item.attributes.put("arrange", "center");
			
			item.text = "SMS на номер " + number + " успешно отправлено.";
			
			//no comment for SMS on MENU
			if (!"main".equals(notifier.parentScreen.element.
					attributes.get("type")) && 
					!"SEK500".equals(model) &&
					!"SEK700".equals(model)) {
				item.attributes.put("type", "exit");
				item.text +=  " Чтобы прочитать ответное сообщение, вы можете " +
						"выйти из каталога (кнопка 'Выход')." +
						" Чтобы вернуться в каталог нажмите кнопку 'Назад'.";
			}
			
			ContentScreen.setCurrent(new ContentScreen(item, notifier.parentScreen));
			return;
		} catch (Exception e) {
		} finally {
			try {
				if (connection != null) connection.close();
			} catch (Exception e) {}
		}
		// Reached only when the try block threw, because success returns inside it.
		ContentItem item = new ContentItem("text");
		item.attributes.put("title", "SMS");
		item.attributes.put("type", "exit");
		item.text =  "Неудача при отправке SMS! ";
		//MAIN text differs from other because there is FRIEND-LINK in it
		if ("main".equals(notifier.parentScreen.element.
				attributes.get("type"))) {
			String friendLink = (String)ContentScreen.keyCache.get("FRIEND-LINK");
			item.text += "Для отправки SMS другу со ссылкой на этот каталог необходимо: " +
					"1. Выйти из каталога (кнопка 'Выход'). " +
					"2. Отправить другу SMS, содержащую ссылку " +
					friendLink;
			// Uses the same suffix rule as the general branch of BillingLinks.buildSms: resource
			// for a RESOURCE-SUFFIX ending, dealer id for a link listed in friendLinks.
			if (friendLink.endsWith(
					(String)ContentScreen.keyCache.get("RESOURCE-SUFFIX"))) {
				item.text += BillingLinks.resource;	
			}
			else
			if (BillingLinks.friendLinks.indexOf(
					friendLink + ";") > -1) {
				item.text += BillingLinks.dealerId;							
			}

		} else {
			// Gives the user the same text and short number to send by hand.
			item.text += "Для загрузки выбранного контента: " +
			"1. Выйдите из каталога (кнопка 'Выход'). " +
			"2. Отправьте SMS " + text + " на короткий номер " + BillingLinks.shortNumber;
		}
		
		// If this screen cannot be built, the current screen is left as it is.
		try {
			ContentScreen.setCurrent(new ContentScreen(item, notifier.parentScreen));
		} catch (Exception e) {			
		}
	}
	
}
