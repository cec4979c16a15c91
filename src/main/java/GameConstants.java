/**
 * Shared constants: a size limit of 15872 and a ready flag.
 */
public interface GameConstants {

    final static int sizeLimit = 15872;
    final static boolean ready = true;

}
