import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the maker's in-game promotion panel and its version and licence queries (an ad
 * service). It offers no promotion, answers not the full version and not licensed, and shows a
 * plain panel that fire or a soft key closes.
 */
public final class Platform {

   private static int width;
   private static int height;
   private static String title = "";
   private static boolean visible;
   private static boolean closing;

   public static void initPlatform(Object midlet, Object display, int screenWidth, int screenHeight) {
      width = screenWidth;
      height = screenHeight;
   }

   public static boolean isIgpAvailable() {
      return false;
   }

   public static boolean isZvipAvailable() {
      return false;
   }

   public static boolean isFullVersion() {
      return false;
   }

   public static boolean isLicensed() {
      return false;
   }

   public static void showIgpMenu() {
      showPanel("", 0);
   }

   public static void showPanel(String text, int page) {
      title = text;
      visible = true;
   }

   // Fire (25) and the soft keys (25, 26) leave the panel once let go, so the screen under it
   // does not take the release.
   public static boolean canShow(int keyCode) {
      if (keyCode == 25 || keyCode == 26) {
         closing = true;
      } else if (keyCode == 0 && closing) {
         closing = false;
         visible = false;
         return true;
      }
      return false;
   }

   public static void renderOverlay(Graphics g) {
      if (visible) {
         g.setClip(0, 0, width, height);
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         g.setColor(0xFFFFFF);
         g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
      }
   }

   public static void setOverlayVisible(boolean isVisible) {
      visible = isVisible;
   }
}
