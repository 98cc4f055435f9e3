package unnamed;

/**
 * Pairs a text with a numeric code and a position index.
 */
public final class Token {
    public int index;
    public String text;
    public int code;

    public Token(String text, int code) {
        Dispatcher.ensureReady();
        Dispatcher.ensureReady();
        this.text = text;
        this.code = code;
    }

}
