/**
 * Settings no other class holds.
 */
public final class Options {

   /**
    * Ticks a status text stays on screen; GameScreen.onTick counts statusTimer down once a tick.
    */
   static final int defaultStatusTime = 30;
}
