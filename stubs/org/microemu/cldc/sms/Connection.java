/*
 * Stand-in for the phone's SMS messaging (JSR-120), which MicroEmulator lacks. Its Connector opens
 * "sms://<address>" through this class. Only an address that a phone network takes (digits, with
 * an optional leading +) opens; sending prints the number and the text to standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		String number = name.substring(name.indexOf("://") + 3);
		int first = number.startsWith("+") ? 1 : 0;
		boolean valid = number.length() > first;
		for (int i = first; i < number.length(); i++) {
			valid &= Character.isDigit(number.charAt(i));
		}
		if (!valid) {
			throw new ConnectionNotFoundException("No phone network takes the address " + number);
		}
		address = number;
		return this;
	}

	public Message newMessage(String type) {
		return new Text();
	}

	public void send(Message msg) {
		System.out.println("SMS to " + address + ": " + ((Text) msg).payload);
	}

	public void close() {
		address = null;
	}

	private static final class Text implements TextMessage {

		String payload;

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
