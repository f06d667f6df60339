/*
 * Registers once when the dashboard is built, with a stubbed operator name, and checks that a
 * second sendRegistration adds nothing on the server.
 */
package com.evtelor.spark.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import backend.BackendServer;

import com.evtelor.spark.AppHost;
import com.evtelor.spark.os.Registration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	@Test
	public void registersOncePerVersionWithPlainValues() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Set before the dashboard is built so the registration reads this name into NETW.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Test Net");
		BackendServer server = AppHost.server();
		AppHost.dashboard();
		// The result is not asserted; get(0) below fails if nothing arrived.
		AppHost.idleUntil(() -> server.getRegistrations().size() > 0, 10000);
		Map<String, String> reg = server.getRegistrations().get(0);
		assertEquals("Test Net", reg.get("NETW"));
		assertEquals("1.0", reg.get("RT"));

		// The next dashboard build finds this version registered
		Registration.getInstance().sendRegistration();
		// The condition is never true, so this idles the full 1000 ms to let any second
		// registration arrive before counting.
		AppHost.idleUntil(() -> false, 1000);
		assertEquals(1, server.getRegistrations().size());
	}
}
