/*
 * Checks that the send key on the Сервис exit text screen ends the MIDlet within the emulator.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitScreenTest {

	@Test
	public void anExitTextScreenEndsTheMidlet() throws Exception {
		Phone.start();
		ContentScreen exit = Phone.open("Сервис", "Выход");
		assertEquals("exit3", exit.sendAction);
		MainCanvas.canvas.keyPressed(Phone.FIRE);
		// The test waits both for Application.finished and for the emulator to drop
		// Application.instance as its current MIDlet.
		Phone.waitFor(() -> Application.finished && MIDletBridge.getCurrentMIDlet() != Application.instance);
	}
}
