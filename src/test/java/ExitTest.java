/*
 * Checks that back on the main menu asks before leaving: back again returns to the menu, and the
 * send key ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void backOnTheMainMenuAsksAndSendEndsTheMidlet() throws Exception {
		Phone.start();
		ContentScreen menu = Phone.home();
		ContentScreen question = Phone.press(Phone.SOFT_RIGHT);
		assertEquals("Выход", question.labelText);
		assertEquals("Выйти из каталога?", question.element.text);
		// Back on the question returns the same main menu object without ending anything.
		assertSame(menu, Phone.press(Phone.SOFT_RIGHT));
		Phone.press(Phone.SOFT_RIGHT);
		// FIRE goes straight to keyPressed because the MIDlet ends, so no later screen is awaited.
		MainCanvas.canvas.keyPressed(Phone.FIRE);
		Phone.waitFor(() -> Application.finished);
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Application.instance);
		assertNotSame(Application.instance, MIDletBridge.getCurrentMIDlet());
	}
}
