/**
 * Requests a "tel:" call to ContentScreen.ringPhone, sets Application.platformOpened only when
 * platformRequest returns true, and always returns null.
 */
final class CallHandler {

	static ContentScreen callPhone(ContentScreen currentScreen) {
		String phone = "tel:" + ContentScreen.ringPhone;
		try {
			if (Application.instance.platformRequest(phone)) {
				Application.platformOpened = true;
			}
		} catch (Exception e) {}
		return null;
	}
	
}
