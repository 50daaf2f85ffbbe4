/*
 * Checks how extract reads name=value pairs.
 */
package com.ibm.sls.powercapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilitiesTest {

	@Test
	public void extractReadsTheFirstValueUpToCommaOrLineEnd() {
		// "name" also matches inside "hostname=", because extract looks for a substring and takes
		// the first match.
		assertEquals("hmc01", Utilities.extract("hostname=hmc01,domain=example.test", "name"));
		assertEquals("Power Off", Utilities.extract("name=PowerSys2,state=Power Off\r\nname=PowerSys3,state=Operating", "state"));
		assertEquals("", Utilities.extract("ipv6addr=,state=Operating", "ipv6addr"));
		assertNull(Utilities.extract("name=PowerSys1", "state"));
	}
}
