package abbi.io.abbisdk;

/**
 * Generic exception regarding View Style
 */
public class ViewStyleException extends Exception {

    private String message;

    /**
     * Checked, so callers of parseStyle must catch or declare it.
     */
    public ViewStyleException(String message) {
        super(message);
        this.message = message;
    }
}
