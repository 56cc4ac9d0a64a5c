package callenia.music;

/**
 * Stand-in for the licence service, which can't be had here: it always refuses.
 */
public class LicenseCheck {

    public static boolean isValid() {
        return false;
    }
}
