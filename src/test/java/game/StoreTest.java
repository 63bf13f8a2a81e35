/*
 * Checks the console's demo lock through the platform's addBatch for one achievement: it is
 * refused and stays locked while unpaid, then after the test's own sign-in and purchase it is
 * unlocked, and a repeat call is counted.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.archive.Achievement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norvovia.ouya.NorvoviaOuya;
import tv.ouya.console.api.g;

/** Job 17: the console store answers unpaid, so the demo lock stays; a purchase that a test makes shows the unlock path. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	@Test
	public void demoLockStaysUntilAPurchase() {
		Launcher.start(NorvoviaOuya.class);
		assertTrue(Renderer.hasOverlay);
		assertFalse(GameLoader.platform.addBatch(Achievement.supportApollo));
		assertTrue(Renderer.hasOverlay);
		assertFalse(Achievement.supportApollo.selected);

		g.a().signIn("0123-4567-89ab", "ann");
		g.a().paid(Achievement.supportApollo.key);
		// After the purchase the first call still returns false, but it drops the overlay and
		// marks the achievement selected; only a later call returns true and raises the quantity
		// to 2.
		assertFalse(GameLoader.platform.addBatch(Achievement.supportApollo));
		assertFalse(Renderer.hasOverlay);
		assertTrue(Achievement.supportApollo.selected);
		assertEquals("0123-4567-89ab", NorvoviaOuya.developerKey);

		assertTrue(GameLoader.platform.addBatch(Achievement.supportApollo));
		assertEquals(2, Achievement.supportApollo.quantity);
		Launcher.stop();
	}
}
