/*
 * Stand-in, not part of the program: the mailboxes behind the HTTP stand-in (HttpServer), kept in
 * memory. Folders 500000 (incoming), 500001 (sent), 500002 (the move target) and 1; messages with
 * read flags and attachments. Answers the folder list and pages of a folder in the program's
 * reply tree (Painter.parse): [status, text, signature, .., 7 level, 8 folders, 9 messages].
 * Messages the client lists as known come back as short records [key, unread, attachment] (the
 * delta since its last sync); the others in full (24 fields, the ones BoardMessage reads).
 * The requests carry no account, so the mailbox of the address in the system property
 * standin.mailbox (default "alice@local") answers. Its address book (the contacts ClientServer
 * lists for it) is paged for the compose form's contacts picker (Job.execute): the contacts whose
 * address or nick holds the filter the request carries, as {total, items [{title, key}]}.
 * A mail's attachment (its name; null for none) is named in the whole message's tags (host, name,
 * mailbox, key) and its attachment list, and served at the address GpsTracker.appendInfoUrl builds
 * from them, with bytes made from the mail; a forward of it carries it.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Registry;

public final class MailBoxes {

    static final int[] FOLDERS = { 500000, 500001, 500002, 1 };

    static final class Mail {
        String key;
        int folder;
        boolean unread = true;
        String from, to, subject, body;
        long time;
        String attachment;
    }

    private static final Map<String, List<Mail>> boxes = new HashMap<String, List<Mail>>();
    private static int nextKey = 1;

    static List<Mail> box(String address) {
        List<Mail> box = boxes.get(address);
        if (box == null) {
            boxes.put(address, box = new ArrayList<Mail>());
        }
        return box;
    }

    /** Empties every mailbox (a test's fresh start). */
    public static synchronized void clear() {
        boxes.clear();
        nextKey = 1;
    }

    /** Puts a new mail into the mailbox of to (incoming) and of from (sent); returns its key. */
    public static synchronized String deliver(String from, String to, String subject, String body, String attachment) {
        String key = null;
        for (int i = 0; i < 2; i++) {
            Mail mail = new Mail();
            mail.key = key = "m" + nextKey++;
            mail.folder = i == 0 ? 500000 : 500001;
            mail.unread = i == 0;
            mail.from = from;
            mail.to = to;
            mail.subject = subject;
            mail.body = body;
            mail.attachment = attachment;
            mail.time = System.currentTimeMillis() / 1000 + nextKey;
            box(i == 0 ? to : from).add(0, mail);
        }
        int unread = 0;
        for (Mail mail : box(to)) {
            unread += mail.folder == 500000 && mail.unread ? 1 : 0;
        }
        ClientServer.newMail(to, unread, from, subject);
        return key;
    }

    static String owner() {
        return System.getProperty("standin.mailbox", "alice@local");
    }

    // The request after the base address: a list of table pieces (Integer) and values (null)
    static String[] match(String rest, Object... parts) {
        String[] values = new String[parts.length];
        int at = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                String piece = piece(parts[i]);
                if (!rest.startsWith(piece, at)) {
                    return null;
                }
                at += piece.length();
            } else {
                int end = rest.length();
                if (i + 1 < parts.length) {
                    end = rest.indexOf(piece(parts[i + 1]), at);
                    if (end < 0) {
                        return null;
                    }
                }
                values[i] = rest.substring(at, end);
                at = end;
            }
        }
        return at == rest.length() ? values : null;
    }

    // A table piece, or a literal the code writes itself
    static String piece(Object part) {
        return part instanceof String ? (String) part : Registry.getString(((Integer) part).intValue());
    }

    static synchronized Object[] answer(String rest, byte[] body) {
        List<Mail> box = box(owner());
        if (match(rest, 1117049, 527590, 593225, 1182461, 462162, 65642) != null) {
            HttpServer.log("mail folders");
            return reply(box, null);
        }
        String[] page = match(rest, 1117049, 527590, 527967, null, 462460, null, 331354, 65642, 593225, 1182461, 396918, null,
                462162, 65647);
        if (page == null) {
            page = match(rest, 1117049, 527590, 527967, null, 462460, null, 331354, 65642, 593225, 1182461, 396918, null,
                    462162, 65647, 1122035, null);
        }
        if (page != null) {
            int folder = Integer.parseInt(page[3]);
            int count = Integer.parseInt(page[5]);
            int number = Integer.parseInt(page[11]);
            List<String> known = page.length > 15 && page[15] != null
                    ? Arrays.asList(page[15].split(java.util.regex.Pattern.quote(Registry.getString(65733)))) : new ArrayList<String>();
            List<Mail> in = new ArrayList<Mail>();
            for (Mail mail : box) {
                if (mail.folder == folder) {
                    in.add(mail);
                }
            }
            StringBuilder messages = new StringBuilder("[");
            int full = 0;
            for (int i = Math.max(0, (number - 1) * count); i < Math.min(in.size(), number * count); i++) {
                Mail mail = in.get(i);
                messages.append(messages.length() > 1 ? "," : "");
                if (known.contains(mail.key)) {
                    messages.append("[\"" + mail.key + "\"," + (mail.unread ? 1 : 0) + "," + (mail.attachment != null ? 1 : 0) + "]");
                } else {
                    full++;
                    messages.append(record(mail));
                }
            }
            HttpServer.log("mail page " + folder + " " + number + " full " + full);
            return reply(box, messages.append("]").toString());
        }
        // one message: the whole of it for the view (the code's own query literal), its text and
        // attachments for the compose form
        String[] one = null;
        boolean whole = false;
        for (int text : new int[] { 1183415, 921257 }) {
            String[] m = match(rest, 1051550, 789758, 1903721, 790082, 658751, 593225, 1182461, 986609, text, 264638, null);
            String[] w = match(rest, 1051618, 789758, 1379489, "&jsb=1&first=1&drafts=&jsv=3", 1182461, 986609, text, 264638, null);
            if (m != null || w != null) {
                one = m != null ? m : w;
                whole = w != null;
            }
        }
        if (one != null) {
            String key = one[one.length - 1];
            for (Mail mail : box) {
                if (mail.key.equals(key)) {
                    HttpServer.log("mail message " + mail.key + (whole ? " whole" : ""));
                    String record = "{" + q(s(1183415)) + ":" + q(mail.body) + "," + q(s(663310)) + ":" + q(mail.to) + "," + q(s(663300))
                            + ":\"\"," + q(s(921300)) + ":\"\"," + q(s(593803)) + ":\"\"" + tags(mail) + "}";
                    return HttpServer.ok("[0,\"\"," + (whole ? record : "[" + record + "]") + "]");
                }
            }
        }
        String[] move = match(rest, 1051566, 65755, 462384, 724260, 658751, 1182461, 527967, null);
        if (move != null) {
            // the marked messages (body: 723738, then 264638 and a key for each) go to the target
            // folder; -1 deletes them
            int target = Integer.parseInt(move[7]);
            String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
            String[] keys = text.substring(s(723738).length()).split(java.util.regex.Pattern.quote(s(264638)));
            for (String key : keys) {
                for (Mail mail : new ArrayList<Mail>(box)) {
                    if (mail.key.equals(key)) {
                        if (target == -1) {
                            box.remove(mail);
                        } else {
                            mail.folder = target;
                        }
                        HttpServer.log("mail move " + key + " " + target);
                    }
                }
            }
            return HttpServer.ok("[0,\"\",\"\"]");
        }
        String[] mark = match(rest, 1051566, 65755, 462384, 724260, 658751, 1182461, 1029, null);
        if (mark != null) {
            // the marks (BoardView.mark): 2 read, 1 unread; the body as the move's
            int mode = Integer.parseInt(mark[7]);
            String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
            for (String key : text.substring(s(723738).length()).split(java.util.regex.Pattern.quote(s(264638)))) {
                for (Mail mail : box) {
                    if (mail.key.equals(key) && (mode == 1 || mode == 2)) {
                        mail.unread = mode == 1;
                        HttpServer.log("mail mark " + key + " " + mode);
                    }
                }
            }
            return HttpServer.ok("[0,\"\",\"\"]");
        }
        if (rest.equals(s(270132))) {
            // the compose form: fields 73528 recipients, 73529 copies, 73530 subject, 73531 text
            Map<String, String> form = new HashMap<String, String>();
            for (String pair : new String(body, java.nio.charset.StandardCharsets.ISO_8859_1).split("&")) {
                int eq = pair.indexOf('=');
                form.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
            }
            String to = form.get(s(73528)) + " " + form.get(s(73529));
            // a forward names the forwarded mails' keys in 73533; the mail carries their attachment
            String attachment = null;
            for (Mail mail : box) {
                attachment = Arrays.asList(String.valueOf(form.get(s(73533))).split(",")).contains(mail.key) ? mail.attachment : attachment;
            }
            for (String address : to.trim().split("[ ,;]+")) {
                if (address.length() > 0) {
                    deliver(owner(), address, form.get(s(73530)), form.get(s(73531)), attachment);
                    HttpServer.log("mail sent " + address + " " + form.get(s(73530)));
                }
            }
            return HttpServer.ok("[0,\"\",\"\"]");
        }
        String[] book = match(rest, 1313674, 789758, 1248302, 527663, 663062, 1182461, 527671, null, 396918, null, 462460, null);
        if (book != null) {
            String filter = decode(book[7]).toLowerCase();
            int number = Integer.parseInt(book[9]);
            int count = Integer.parseInt(book[11]);
            List<String[]> found = new ArrayList<String[]>();
            for (String[] contact : ClientServer.addressBook(owner())) {
                if (contact[0].contains(filter) || contact[1].toLowerCase().contains(filter)) {
                    found.add(contact);
                }
            }
            StringBuilder items = new StringBuilder("[");
            for (int i = Math.max(0, (number - 1) * count); i < Math.min(found.size(), number * count); i++) {
                items.append(items.length() > 1 ? "," : "").append("{" + q(s(268454)) + ":" + q(found.get(i)[1]) + ","
                        + q(s(328455)) + ":" + q(found.get(i)[0]) + "}");
            }
            HttpServer.log("book page " + number + " of " + found.size() + " " + filter);
            return HttpServer.ok("[0,\"\",{" + q(s(335400)) + ":" + found.size() + "," + q(s(396592)) + ":" + items + "]}]");
        }
        HttpServer.log("mail unknown " + rest);
        return new Object[] { 404, null };
    }

    // The tags of a mail with an attachment (Task.getFieldNames): this server, the attachment's
    // name, the mailbox and the key; then its attachment list
    static String tags(Mail mail) {
        if (mail.attachment == null) {
            return "";
        }
        String[] tags = { HttpServer.ORIGIN.substring(s(459297).length()) + "/", mail.attachment, owner(), mail.key };
        int[] names = { 1640980, 1247789, 1313344, 1444436 };
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            sb.append("," + q(s(names[i])) + ":" + q(tags[i]));
        }
        // the attachment list (BoardMessage.readWholeMessage, Task.readFields): its time in seconds, name and
        // the id a forward sends back (the compose form's 1408, field 73533): the mail's key
        sb.append("," + q(s(724681)) + ":[{" + q(s(526806)) + ":" + q(String.valueOf(mail.time)) + ","
                + q(s(526826)) + ":" + q(mail.attachment) + "," + q(s(395790)) + ":" + q(mail.key) + "}]");
        return sb.toString();
    }

    // An attachment's address after the host (GpsTracker.appendInfoUrl); null when it names none
    static synchronized Object[] attachment(String rest) {
        String[] a = match(rest, 1510423, null, 265313, 265317, null, 592961, null, 1510474, null, 1182461);
        for (Mail mail : a != null && a[1].equals(a[8]) ? box(a[4]) : new ArrayList<Mail>()) {
            if (mail.key.equals(a[6]) && a[1].equals(mail.attachment)) {
                byte[] bytes = content(a[4], mail.key);
                HttpServer.log("mail attachment " + mail.key + " " + bytes.length);
                return new Object[] { 200, bytes, s(921635) + ": " + bytes.length + "\r\n" };
            }
        }
        return null;
    }

    /** The bytes of a mail's attachment: its name and text, repeated past two of the program's 2048-byte reads. */
    public static synchronized byte[] content(String address, String key) {
        for (Mail mail : box(address)) {
            if (mail.key.equals(key) && mail.attachment != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; sb.length() < 5000; i++) {
                    sb.append(i + " " + mail.attachment + " " + mail.body + "\n");
                }
                return sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String folders(List<Mail> box) {
        StringBuilder list = new StringBuilder("[");
        for (int id : FOLDERS) {
            int total = 0, unread = 0;
            for (Mail mail : box) {
                if (mail.folder == id) {
                    total++;
                    unread += mail.unread ? 1 : 0;
                }
            }
            list.append(list.length() > 1 ? "," : "").append("[" + id + ",\"f" + id + "\"," + unread + "," + total + ",0]");
        }
        return list.append("]").toString();
    }

    // level 7: the mailbox's unread mails in all its folders (the folder list's header count)
    static Object[] reply(List<Mail> box, String messages) {
        int unread = 0;
        for (Mail mail : box) {
            unread += mail.unread ? 1 : 0;
        }
        return HttpServer.ok("[0,\"\",\"\",0,0,0,0," + unread + "," + folders(box) + (messages != null ? "," + messages : "") + "]");
    }

    // The 24 fields of a message row (BoardMessage): 0 key, 1 unread, 6 has body, 7 subject, 9 body,
    // 10 time, 12 count, 15 attachment, 19 category, 20 sender, 21 parent, 22 link (the title the
    // list shows for folders 500000 and 500001: the subject), 23 address
    static String record(Mail mail) {
        Object[] f = new Object[24];
        Arrays.fill(f, "\"\"");
        f[0] = q(mail.key);
        f[1] = mail.unread ? 1 : 0;
        f[6] = mail.body != null ? 1 : 0;
        f[7] = q(mail.subject);
        f[9] = q(mail.body);
        f[10] = mail.time;
        f[12] = 1;
        f[15] = mail.attachment != null ? 1 : 0;
        f[20] = q(mail.from);
        f[22] = q(mail.subject);
        f[23] = q(mail.to);
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < f.length; i++) {
            sb.append(i > 0 ? "," : "").append(f[i]);
        }
        return sb.append("]").toString();
    }

    static String decode(String value) {
        try {
            return java.net.URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    static String s(int id) {
        return Registry.getString(id);
    }

    static String q(String s) {
        return s == null ? "\"\"" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
