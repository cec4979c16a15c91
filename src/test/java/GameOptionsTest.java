import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 10: the sound and music toggles of the in-game options, reached from the pause menu. */
public class GameOptionsTest {

   @Test
   public void toggleSoundAndMusic() {
      GameDriver.start();
      GameDriver.newGame();
      GameDriver.pause();
      GameDriver.choose(7, 1);
      GameDriver.waitState(22);
      // drawn in index order, so the toggle on the music label's spot must come first
      assertEquals(GameDriver.field(MenuScreen.class, "y", GameDriver.element(14, 2)),
            GameDriver.field(MenuScreen.class, "y", GameDriver.element(14, 1)));
      boolean music = GameScreen.musicOn;
      boolean sfx = GameScreen.sfxOn;
      GameDriver.choose(14, 0);
      GameDriver.choose(14, 1);
      assertEquals(!music, GameScreen.musicOn);
      assertEquals(!sfx, GameScreen.sfxOn);
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(11);
   }
}
