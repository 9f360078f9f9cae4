package syrenia.filter.address;

import static org.junit.Assert.*;

import org.junit.Test;

public class RemoteAddressFilterLogicTest {
	private static RemoteAddressFilterLogic logic(String allow, String deny) {
		RemoteAddressFilterLogic logic = new RemoteAddressFilterLogic();
		logic.id("t");
		logic.allow(allow);
		logic.deny(deny);
		logic.complete();
		return logic;
	}

	@Test
	public void cidrBlocksAndWildcards() {
		RemoteAddressFilterLogic l = logic("192.0.2.0/25, 2001:db8::/33 ::1/128 198.51.*", null);
		assertTrue(l.allowRequest("192.0.2.127"));
		assertFalse(l.allowRequest("192.0.2.128"));
		assertTrue(l.allowRequest("2001:db8:7fff::1"));
		assertFalse(l.allowRequest("2001:db8:8000::1"));
		assertTrue(l.allowRequest("[0:0:0:0:0:0:0:1]"));
		assertTrue(l.allowRequest("198.51.100.7"));
		assertFalse(l.allowRequest("198.52.0.1"));
		assertTrue(logic("203.0.*.*", null).allowRequest("203.0.113.9"));
	}

	@Test
	public void allowAndDenyTogether() {
		RemoteAddressFilterLogic l = logic("192.0.2.0/24", "192.0.2.1");
		assertTrue(l.allowRequest("192.0.2.2"));
		assertFalse(l.allowRequest("192.0.2.1"));
		assertFalse(l.allowRequest("198.51.100.1"));
		assertTrue(logic(null, "192.0.2.1").allowRequest("198.51.100.1"));
	}

	@Test
	public void badEntriesFail() {
		for (String bad : new String[] {"example.com", "192.0.2.0/33", "::1/129", "256.0.0.1", "192.*.2.*", "1.2.3.4.*"}) {
			try {
				logic(bad, null);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
