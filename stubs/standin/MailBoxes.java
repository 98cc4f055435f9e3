/*
 * Stand-in, not part of the program: the mailboxes behind the HTTP stand-in (HttpServer), kept in
 * memory.
 */
package standin;

final class MailBoxes {

    static Object[] answer(String rest, byte[] body) {
        HttpServer.log("mail " + rest);
        return new Object[] { 404, null };
    }
}
