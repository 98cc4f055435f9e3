/*
 * Pairs a text with an int code; the constructor leaves index at 0.
 */
package unnamed;

public final class Token {
    public int index;
    public String text;
    public int code;

    public Token(String text, int code) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();
        this.text = text;
        this.code = code;
    }

}
