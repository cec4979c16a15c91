/*
 * Exercises sound handling in the running game: GameScreen's two queue slots when a third request
 * comes, SoundManager keeping a channel's sound against a lower-priority one, and the options
 * screen running on when its sound cannot play. The game is booted once for the class. The two
 * direct tests clear GameBase.active and run frames before touching sound state, and set active
 * back in a finally block so later tests find it true.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** GameScreen's two-slot sound queue, SoundManager's channel priorities, and unplayable sounds. */
public class SoundRulesTest {

   @BeforeClass
   public static void boot() {
      GameDriver.start();
   }

   @Test
   public void fullQueueReplacesItsLowerPrioritySlot() {
      pauseFrames();
      try {
         // priority numbers: sound 3 → 3, 1 → 1, 0 → 2 (lower wins)
         GameScreen.playSoundNow(3, false);
         GameScreen.playSoundNow(1, false);
         GameScreen.playSoundNow(0, false);
         // With sounds 3 and 1 queued, sound 0 at priority 2 takes slot A from sound 3 at priority
         // 3, the worse number, while slot B keeps sound 1.
         assertEquals(0, GameDriver.field(GameScreen.class, "queuedSoundA", null));
         assertEquals(1, GameDriver.field(GameScreen.class, "queuedSoundB", null));
         // Queuing sound 0 again as a loop must leave slot A's loop flag false.
         GameScreen.playSoundNow(0, true);
         assertEquals(false, GameDriver.field(GameScreen.class, "queuedLoopA", null));
      } finally {
         GameBase.active = true;
      }
   }

   @Test
   public void lowerPrioritySoundDoesNotCutAHigherOne() {
      pauseFrames();
      // no audio line here: stand-in players for three sounds
      Object[] players = (Object[]) GameDriver.field(SoundManager.class, "soundPlayers", null);
      try {
         // Players are placed only for ids 3 to 5 and removed in the finally block, so no other
         // test finds them.
         for (int id = 3; id <= 5; id++) {
            players[id] = player();
         }
         // On channel 2, sound 3 starts at priority 3; sound 4 at priority 5 is refused since a
         // higher number loses, then sound 5 at priority 1 takes the channel.
         SoundManager.play(2, 3, 0, 3);
         SoundManager.play(2, 4, 0, 5);
         assertEquals(3, SoundManager.channelSound(2));
         SoundManager.play(2, 5, 0, 1);
         assertEquals(5, SoundManager.channelSound(2));
      } finally {
         SoundManager.stop(2);
         for (int id = 3; id <= 5; id++) {
            players[id] = null;
         }
         GameBase.active = true;
      }
   }

   @Test
   public void unplayableSoundDoesNotStopTheGame() {
      GameDriver.choose(2, 2);
      GameDriver.waitState(8);
      GameDriver.choose(4, 0);
      GameDriver.choose(4, 0);
      // nowMillis has to move on over five frames, showing frames still run while the sound cannot
      // play.
      int time = GameBase.nowMillis;
      GameDriver.frames(5);
      // MicroEmulator here has no audio line: the options' looping sound 0 cannot be heard
      assertEquals(8, GameScreen.state);
      assertEquals(true, GameBase.nowMillis > time);
      // Going back to state 6 leaves the shared game at the main menu for whichever test runs
      // next.
      GameDriver.press(GameDriver.SOFT_LEFT);
      GameDriver.waitState(6);
   }

   private static void pauseFrames() {
      GameBase.active = false;
      GameDriver.frames(3);
   }

   private static Player player() {
      // A Player that only tracks its state: start sets STARTED, close sets CLOSED, getState
      // reports it, and every other call returns null.
      return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            new InvocationHandler() {
               int state = Player.REALIZED;

               public Object invoke(Object proxy, Method method, Object[] args) {
                  if (method.getName().equals("start")) {
                     state = Player.STARTED;
                  } else if (method.getName().equals("close")) {
                     state = Player.CLOSED;
                  }
                  return method.getName().equals("getState") ? Integer.valueOf(state) : null;
               }
            });
   }
}
