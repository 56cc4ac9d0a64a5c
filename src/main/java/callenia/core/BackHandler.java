package callenia.core;

/**
 * A page that handles the back key itself before the activity does.
 */
public interface BackHandler {

    /**
     * @return true when the press was handled.
     */
    boolean onBackPressed();
}
