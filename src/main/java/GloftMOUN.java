/*
 * Runs the game as a MIDlet: the first startApp builds and initializes one GameScreen, every start
 * shows it, pause hides it, and destroy calls GameBase.shutdown once a screen exists.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMOUN extends MIDlet {
    public static GloftMOUN instance;
    public static GameScreen gameScreen;
    public static Display display;
    
    public GloftMOUN() {
        GloftMOUN.instance = this;
    }
    
    @Override
    public final void startApp() {
        // Keeps startApp from rebuilding the screen when it runs again after a pause.
        if (GloftMOUN.gameScreen == null) {
            GloftMOUN.gameScreen = new GameScreen(this, display = Display.getDisplay(this));
            gameScreen.init();
        }
        GloftMOUN.gameScreen.onShow();
    }
    
    @Override
    public final void pauseApp() {
        GloftMOUN.gameScreen.onHide();
    }
    
    @Override
    public final void destroyApp(final boolean unconditional) {
        if (GloftMOUN.gameScreen != null) {
            GameBase.shutdown();
        }
    }
}
