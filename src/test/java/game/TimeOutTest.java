package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 15: when the round timer runs out, the side with more health wins the round and the other times out. */
@RunWith(RobolectricTestRunner.class)
public class TimeOutTest {
	@Test
	public void moreHealthWinsOnTime() {
		KnockOutTest.twoPlayersFight();
		Launcher.run("key:DPAD_RIGHT:30 key:BUTTON_Y wait:40", false);
		assertEquals(90f, Game.players[1].fadeAlpha, 0f);
		Game.player.volume = 2;
		Launcher.frames(350);
		assertEquals(1, Game.players[0].exp);
		assertEquals(0, Game.players[1].exp);
		assertEquals(61, Game.players[1].animSpeed);
		Launcher.stop();
	}
}
