package unnamed;

/**
 * Keep-alive timing of the binary-protocol session (ProtocolSession sends every 25 s or 60 s).
 */
final class Config {
}
