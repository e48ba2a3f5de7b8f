/*
 * Checks the SMS texts sent when the JAD gives no dealer, for six sections, and a load code built
 * for a short dealer id.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JAD here has no X-MIDlet-Dealer, so dilerId of the settings is used, and a letter. */
public class BuyWithoutDealerTest {

	@BeforeClass
	public static void start() throws Exception {
		// Phone.start returns at once when a MIDlet already runs in this JVM, so nodealer.jad
		// applies only when this class starts first.
		Phone.start("src/test/resources/nodealer.jad");
	}

	@Test
	public void smsTextFollowsTheRulesOfEachType() throws Exception {
		String[][] paths = {{"Полифония", "Поп", "Dancing Queen"}, {"Реалтоны", "Хиты", "Hey Jude"},
			{"Игры", "Аркады", "Тетрис"}, {"Темы", "Море"}, {"Видео", "Прибой"}, {"Видеогудки", "Звонок"}};
		String[] expected = {"4441: 10177L", "4442: 4813477L", "4443: 100577L", "4443: 03000777L", "4443: 27000777L",
			"4443: 02000777L"};
		for (int i = 0; i < paths.length; i++) {
			BuyTest.buy(paths[i]);
			// BuyTest.buy adds the SMS last, so the final entry of Phone.sms is the one just sent.
			assertEquals(expected[i], Phone.sms.get(Phone.sms.size() - 1));
		}
		assertEquals("no prefix for a short dealer id", "12377L", ContentScreen.buildUrl("newpolyfons", "123"));
	}
}
