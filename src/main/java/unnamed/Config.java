package unnamed;

/**
 * Keep-alive timing of the binary-protocol session (ProtocolSession sends every 25 s or 60 s).
 */
final class Config {

    /**
     * The short interval is used on the devices ConfigParser finds behind an address-translating
     * network, where idle connections are dropped early.
     */
    public static final boolean shortKeepAlive() {
        return ConfigParser.isShortTimeout();
    }
}
