package com.fenlerix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void rulesForAddressesChatTextAndFileSizes() {
		// own and client addresses (MainApp.setMyAddr, getFirstValidIP)
		assertTrue(Utils.isValidIpAddr("0.0.0.0"));
		assertTrue(Utils.isValidIpAddr("255.255.255.255"));
		for (String bad : new String[] { null, "", "256.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "1.2.3.-4", "fe80::1", " 1.2.3.4", "1.2.3.4/24" })
			assertFalse(bad, Utils.isValidIpAddr(bad));

		// sender names in the chat: at most n characters, marked when cut
		assertEquals("", Utils.truncateEnd(null, 10));
		assertEquals("0123456789", Utils.truncateEnd("0123456789", 10));
		String cut = Utils.truncateEnd("0123456789AB", 10);
		assertEquals(10, cut.length());
		assertTrue(cut.startsWith("012345678") && !cut.endsWith("9"));

		// only emoticon messages are drawn large
		assertTrue(Utils.containsEmoticonsAll("\uD83D\uDE00\uD83D\uDC4D\u2764\uFE0F"));
		assertFalse(Utils.containsEmoticonsAll(""));
		assertFalse(Utils.containsEmoticonsAll("ok \uD83D\uDE00"));

		// progress dialogs: max from the file size and progress from the bytes so far share a
		// unit, a small file still has a max, a big one fits in an int
		long big = 3L * 1024 * 1024 * 1024 + 5;
		assertEquals(Utils.getUnit(big), Utils.getUnit(700));
		assertTrue(Utils.getSizeUnit(700) > 0);
		assertTrue(0 < Utils.getSizeUnit(big / 2) && Utils.getSizeUnit(big / 2) < Utils.getSizeUnit(big));
	}
}
