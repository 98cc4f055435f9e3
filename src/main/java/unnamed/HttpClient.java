/*
 * Runs one HTTP exchange, either through the platform HttpConnection API (clients from connect)
 * or, for clients from create, by writing the request line and headers itself and parsing the
 * reply from the stream. On the raw path sendRequest, copyRequest or sendFormatted write the
 * request, then getResponseCode flushes, reads the header block and fills headers, and readBody,
 * readFixedBody or readAll consume the body. Every counted write and read adds to bytesSent and
 * bytesReceived, and close reports those totals to Task under a counter pair chosen by mode and
 * contactList before closing streams and connection. openFollowingRedirects repeats connect while
 * the answer is 301 or 302.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

/**
 * Both constructors are private, so instances come only from connect, create or
 * openFollowingRedirects.
 */
public final class HttpClient {
    /**
     * Zero until getResponseCode has run; the API path uses that zero to estimate traffic only
     * once.
     */
    private int statusCode;

    /**
     * Opened in the API constructor; raw clients get it from sendRequest, copyRequest or
     * sendFormatted.
     */
    private Connection connection;

    /**
     * Opened lazily by getInput and closed by close.
     */
    private InputStream input;

    private OutputStream output;

    /**
     * Receives the totals in close, but only when mode is 0.
     */
    private ContactList contactList;

    /**
     * Chooses which Task counter pair close reports to; setUrl forces 1.
     */
    private int mode;

    // 0 uses the HttpConnection API, otherwise the request is written by hand
    private int transport;

    private int bytesSent;

    private int bytesReceived;

    /**
     * On the raw path the text before the first slash is host and optional port, the rest is the
     * request path.
     */
    private String requestUrl;

    /**
     * Cached response header block; readHeaderBlock touches the stream only while this is null,
     * and setUrl clears it.
     */
    private PacketBuffer headerBlock;

    /**
     * Lower-cased header names mapped to trimmed values, filled by parseHeaders; null until then.
     */
    public Hashtable headers;

    /**
     * True only for clients from create; getBody reads nothing otherwise.
     */
    private boolean rawRequest = false;

    /**
     * Picks a registry suffix by which registry marker the URL contains; the checks run in order,
     * so when several match the last decides, e.g. markers of 1182654 and 1051566 together give
     * 461751.
     */
    private static String normalizeUrl(String s) {
        int suffixId = -1;
        if (-1 != s.indexOf(Registry.getString(1182654)))
            suffixId = 592839;

        if (-1 != s.indexOf(Registry.getString(1051618)))
            suffixId = 461803;

        if (-1 != s.indexOf(Registry.getString(1051566)))
            suffixId = 461751;

        // With no marker found dumpEntries gets null; the result is interned.
        return TileLoader.internString(s + Registry.dumpEntries(suffixId == -1 ? null : Registry.getString(suffixId)));
    }

    /**
     * Retargets this client the same way the raw constructor does, switches reporting to mode 1
     * and drops the cached header block so the next reply is read from the stream.
     */
    public final void setUrl(String s) {
        final String unprefixed = s.startsWith(Registry.getString(459297)) ? TileLoader.tailIntern(s, 7) : s;
        requestUrl = normalizeUrl(unprefixed);
        mode = 1;
        headerBlock = null;
    }

    /**
     * Counts are reported before any close, so they are recorded even when a close fails. Mode 0
     * without a contactList falls through to the last branch.
     */
    public final void close() {
        if (contactList != null && mode == 0) {
            Task.countReceived(contactList, bytesReceived);
            Task.countSent(contactList, bytesSent);
        } else if (mode == 1) {
            Task.countReceivedSecond(bytesReceived);
            Task.countSentSecond(bytesSent);
        } else if (mode == 2) {
            Task.countReceivedThird(bytesReceived);
            Task.countSentThird(bytesSent);
        } else {
            Task.countReceivedFourth(bytesReceived);
            Task.countSentFourth(bytesSent);
        }

        // Each close sits in its own try, so a failing input close still lets output and
        // connection close.
        try {
            if (input != null)
                input.close();
        } catch (Throwable e) {
        }

        try {
            if (output != null)
                output.close();
        } catch (Throwable e) {
        }

        try {
            connection.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Each hop records its URL before connecting, so the check after getLocation also sees the
     * current URL. Example: A redirects to B and B back to A; A is already in visited, so the
     * client for B is returned with its redirect response still open.
     */
    public final static HttpClient openFollowingRedirects(Object url, ContactList contactList, int mode) {
        HttpClient client = null;

        try {
            Vector visited = BufferPool.acquireVector();

            for (; ;) {
                visited.addElement(url);

                client = connect(url, contactList, mode);

                // visited has k entries on hop k and a redirect is followed only while k is below
                // 10, so the tenth connection is returned even if it answers with a redirect.
                if (isRedirect(client.getResponseCode())) {
                    url = client.getLocation();

                    // follow at most 10 redirects and never revisit a URL
                    if (Lists.size(visited) < 10 && !visited.contains(url)) {
                        try {
                            // The redirecting client is closed before the next hop so its traffic
                            // is reported and its connection released.
                            client.close();
                        } catch (Throwable ignored) {
                        }
                        client = null;
                        continue;
                    }
                }

                BufferPool.releaseVector(visited);

                return client;
            }
        } catch (Throwable e) {
            // If connect itself failed, client is null and the NullPointerException from close is
            // swallowed, so the original failure is rethrown.
            try {
                client.close();
            } catch (Throwable ignored) {
            }
            throw sneakyThrow(e);
        }
    }

    /**
     * target must be a String; the cast fails for anything else.
     */
    public final static HttpClient connect(Object target, ContactList contactList, int mode) {
        Dispatcher.doNothing();
        return new HttpClient((String) target, contactList, mode);
    }

    /**
     * Builds a raw client; no connection is opened until a send method runs.
     */
    public final static HttpClient create(String url, int mode) {
        return new HttpClient(url, mode);
    }

    private HttpClient(String url, int mode) {
        Dispatcher.doNothing();
        // Non-zero transport makes setHeader write header lines itself and getResponseCode parse
        // the reply.
        transport = 1;
        rawRequest = true;
        this.mode = mode;
        final String unprefixed = url.startsWith(Registry.getString(459297)) ? TileLoader.tailIntern(url, 7) : url;
        requestUrl = normalizeUrl(unprefixed);
    }

    /**
     * transport stays 0 and rawRequest false, so getBody returns null for these clients.
     */
    private HttpClient(String url, ContactList contactList, int mode) {
        Dispatcher.doNothing();
        try {
            connection = Connector.open(url, Connector.READ_WRITE);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
        this.contactList = contactList;
        this.mode = mode;
        requestUrl = url;
    }

    /**
     * Valid only while connection is an HttpConnection.
     */
    public final String getHeader(int n) {
        try {
            return ((HttpConnection) connection).getHeaderField(n);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    public final String getHeaderKey(int n) {
        try {
            return ((HttpConnection) connection).getHeaderFieldKey(n);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Only 301 and 302 count; other 3xx codes end redirect following.
     */
    private final static boolean isRedirect(int responseCode) {
        if (responseCode == 302 || responseCode == 301) {
            return true;
        }

        return false;
    }

    public final int getResponseCode() {
        try {
            // With the HttpConnection API the traffic is only estimated: URL length plus 127 sent,
            // and 255 received, once per request.
            if (transport == 0) {
                final int n = ((HttpConnection) connection).getResponseCode();
                // counted on the first call only: openFollowingRedirects and its callers both ask
                if (statusCode == 0) {
                    bytesSent += requestUrl.length() + 127;
                    bytesReceived += 255;
                }
                return statusCode = n;
            }

            // Flushing first makes sure the whole request has left before waiting for the reply.
            getOutput().flush();

            // A repeat call gets the cached block, so body bytes are never read as headers.
            final PacketBuffer block = readHeaderBlock();

            parseHeaders(block);

            // The status is the three characters at offset 9, so "HTTP/1.1 200 OK" yields 200.
            statusCode = Integer.parseInt(new String(block.data, 9, 3));

            return statusCode;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * HttpConnection accepts the method only in its setup state, so this must precede any call
     * that sends the request.
     */
    public final void setMethod(String s) {
        Dispatcher.doNothing();
        try {
            ((HttpConnection) connection).setRequestMethod(s);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * On the raw path each header is written at once as its own line, so it must come after the
     * request line and before endHeaders.
     */
    public final HttpClient setHeader(String key, String value) {
        Dispatcher.doNothing();
        Dispatcher.doNothing();

        if (transport == 0) {
            try {
                ((HttpConnection) connection).setRequestProperty(key, value);
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        } else {
            final PacketBuffer line = BufferPool.newPacket();
            line.appendStringRaw(key);
            line.appendUnsignedInt(8250);
            line.appendStringRaw(value);
            line.appendUnsignedInt(2573);
            writeBuffer(line);
        }

        // Counted on both paths; a 14-character key and 3-character value add 21.
        bytesSent += key.length() + value.length() + 4;

        return this;
    }

    /**
     * A length of zero or less writes nothing and leaves the count unchanged.
     */
    public final HttpClient writeCounted(byte[] buffer, int length) {
        try {
            if (length > 0) {
                getOutput().write(buffer, 0, length);
                bytesSent += length;
            }

            return this;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * End of stream returns -1, which is not added to bytesReceived.
     */
    public final int readCounted(byte[] buffer) throws IOException {
        final int n;
        if ((n = getInput().read(buffer)) > 0) {
            bytesReceived += n;
        }
        return n;
    }

    private int readCountedRange(byte[] buffer, int offset, int length) throws IOException {
        final int n;
        if ((n = getInput().read(buffer, offset, length)) > 0) {
            bytesReceived += n;
        }
        return n;
    }

    /**
     * The cast fails for a connection that cannot supply input.
     */
    private final InputStream getInput() {
        if (input != null)
            return input;
        try {
            return input = ((InputConnection) connection).openInputStream();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    private final OutputStream getOutput() {
        if (output != null)
            return output;
        try {
            return output = ((OutputConnection) connection).openOutputStream();
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Writes the first size bytes of data; the buffer is not reset here.
     */
    public final HttpClient writeBuffer(PacketBuffer packetBuffer) {
        writeCounted(packetBuffer.data, packetBuffer.size);
        return this;
    }

    /**
     * Passes the body length for the length header, the same header name readBody parses as an
     * integer.
     */
    public final HttpClient send(int length) {
        return sendFormatted(length, 1414745936, 1040);
    }

    /**
     * Writes a raw request for this client's URL, opening the connection on this client only when
     * the other client has none. Unlike sendRequest, the host line is cut at the port colon.
     */
    public final void copyRequest(HttpClient httpClient, String method, Hashtable requestHeaders) {
        final String address;
        String url = requestUrl;
        int slashPos = url.indexOf('/');
        final String hostPort = TileLoader.headIntern(url, slashPos);
        // The address starts from registry packet 594853 with the host and port text appended.
        final PacketBuffer hostBuffer = BufferPool.newPacketWith(594853);
        hostBuffer.appendStringRaw(hostPort);
        address = hostBuffer.takeString();
        if (httpClient.connection == null) {
            try {
                // no port given, so default to 80, as sendRequest does
                connection = Connector.open(address.lastIndexOf(':') < 7 ? address + ":80" : address, Connector.READ_WRITE);
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        final int colonPos = requestUrl.indexOf(":");
        String host;
        // without a port the host runs up to the path
        if (-1 == colonPos || colonPos > slashPos) {
            host = TileLoader.headIntern(requestUrl, slashPos);
        } else {
            host = TileLoader.headIntern(requestUrl, colonPos);
        }
        final PacketBuffer request = BufferPool.newPacket();
        request.appendStringRaw(method);
        request.appendByte(' ');
        // The path starts at the first slash of the URL.
        request.appendStringRaw(TileLoader.tailIntern(requestUrl, requestUrl.indexOf('/')));
        request.appendVarInt(2953144);
        request.appendStringRaw(host);
        final Enumeration keys = requestHeaders.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            final Object value = requestHeaders.get(key);
            // The same code written before each header is written twice at the end to close the
            // block.
            request.appendUnsignedInt(2573);
            request.appendStringRaw(key.toString());
            request.appendStringRaw(": ");
            request.appendStringRaw(value.toString());
        }
        request.appendUnsignedInt(2573);
        request.appendUnsignedInt(2573);
        writeBuffer(request);
        request.reset();
    }

    /**
     * Opens the connection if needed, then writes request line, host with port, the table's
     * headers and the closing separator as one buffer. Header order follows Hashtable enumeration
     * and is unspecified.
     */
    public final void sendRequest(final String method, final Hashtable requestHeaders) {
        final String address;
        final String url = requestUrl;
        final int slashPos = url.indexOf('/');
        final String hostPort = TileLoader.headIntern(url, slashPos);
        final PacketBuffer hostBuffer = BufferPool.newPacketWith(594853);
        hostBuffer.appendStringRaw(TileLoader.headIntern(url, slashPos));
        address = hostBuffer.takeString();
        String target;
        // no port given, so default to 80
        if (address.lastIndexOf(':') < 7) {
            target = address + ":80";
        } else {
            target = address;
        }

        if (connection == null) {
            try {
                connection = Connector.open(target, Connector.READ_WRITE);
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }

        final PacketBuffer request = BufferPool.newPacket();
        request.appendStringRaw(method);
        request.appendByte(' ');
        request.appendStringRaw(TileLoader.tailIntern(url, url.indexOf('/')));
        request.appendVarInt(2953144);
        request.appendStringRaw(hostPort);
        // Same value sendFormatted compares methodCode against; the two entries are put into the
        // caller's table, so it is changed and they are sent too.
        if (TileLoader.matchesLong(method, 1414745936L)) {
            requestHeaders.put(Registry.getString(790534), Registry.getString(2166757));
            requestHeaders.put(Registry.getString(921649), Registry.getString(790591));
        }
        final Enumeration keys = requestHeaders.keys();
        while (keys.hasMoreElements()) {
            final Object key = keys.nextElement();
            final Object value = requestHeaders.get(key);
            request.appendUnsignedInt(2573);
            request.appendStringRaw(key.toString());
            request.appendStringRaw(": ");
            request.appendStringRaw(value.toString());
        }
        request.appendUnsignedInt(2573);
        request.appendUnsignedInt(2573);
        writeBuffer(request);
        request.reset();
    }

    /**
     * Always opens a new connection. Request line, host and suffix go out first, then the optional
     * pair, the length header and the 659531 header, and endHeaders writes the last separator;
     * body bytes written after this follow that separator.
     */
    public final HttpClient sendFormatted(int length, int methodCode, int suffixId) {
        final String url = requestUrl;
        final int slashPos = url.indexOf('/');
        final PacketBuffer hostBuffer = BufferPool.newPacketWith(594853);
        hostBuffer.appendStringRaw(TileLoader.headIntern(url, slashPos));
        final String address = hostBuffer.takeString();
        try {
            // no port given, so default to 80, as sendRequest does
            connection = Connector.open(address.lastIndexOf(':') < 7 ? address + ":80" : address, Connector.READ_WRITE);
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
        final PacketBuffer request = BufferPool.newPacket();
        // The method is written from an int code rather than from text.
        request.appendUnsignedInt(methodCode);
        request.appendByte(' ');
        request.appendStringRaw(TileLoader.tailIntern(url, url.indexOf('/')));
        request.appendVarInt(2953144);
        final int colonPos = url.indexOf(':');
        // without a port the host runs up to the path
        request.appendStringRaw(TileLoader.headIntern(url, -1 == colonPos || colonPos > slashPos ? slashPos : colonPos));
        request.appendShortCode(suffixId);
        request.appendUnsignedInt(2573);
        writeBuffer(request);
        if (methodCode == 1414745936) {
            setHeaderByIds(790534, 2166757);
            setHeaderByIds(921649, 790591);
        }
        // The 659531 and 331861 pair is the same header and value that isChunked looks for in a
        // reply.
        return setHeader(Registry.getString(921635), TileLoader.internString(Integer.toString(length))).setHeaderByIds(659531, 331861).endHeaders();
    }

    private final HttpClient setHeaderByIds(int key, int value) {
        return setHeader(Registry.getString(key), Registry.getString(value));
    }

    private final HttpClient endHeaders() {
        final PacketBuffer line = BufferPool.newPacket();
        line.appendUnsignedInt(2573);
        return writeBuffer(line);
    }

    /**
     * Uses the cached header block when present. Returns -1 when the marker is missing.
     */
    private final int readContentLength() throws IOException {
        final PacketBuffer block = readHeaderBlock();
        final String text = new String(block.data, 0, block.size);
        // Only the search runs on the lower-cased copy; same length, so positions carry over to
        // text.
        int start = TileLoader.internString(text.toLowerCase()).indexOf(Registry.getString(1053614));
        // without the header there is no length, which readFixedBody refuses
        if (start == -1) {
            return -1;
        }
        // Parsing starts 16 characters past the marker's start, e.g. a marker at 40 means digits
        // from 56 up to the next CR.
        start += 16;
        return Integer.parseInt(TileLoader.substringRange(text, start, text.indexOf('\r', start)));
    }

    public final PacketBuffer readAll() throws IOException {
        final PacketBuffer buffer = BufferPool.newPacket();
        final byte[] readBuffer = BufferPool.newBuffer(1024);
        // Sentinel meaning the size line has not been parsed yet.
        int expectedSize = 134217727;
        // readByte takes the size line out of buffer.size, so the loop runs until the whole
        // chunk is in.
        while (buffer.size < expectedSize) {
            int read;
            if ((read = readCounted(readBuffer)) > 0) {
                buffer.appendRange(readBuffer, 0, read);
            }

            // parse the leading hexadecimal size line once it has arrived
            if (expectedSize == 134217727 && buffer.size > 3) {
                int chunkSize = 0;

                for (; ; ) {
                    final byte digit;
                    if ((digit = buffer.readByte()) == 13) {
                        break;
                    }

                    // Each hex digit shifts in four bits: "1a" gives 1, then 1*16+10 = 26.
                    chunkSize <<= 4;
                    if (digit >= 48 && digit <= 57) {
                        chunkSize += digit - 48;
                        continue;
                    }

                    if (digit >= 97 && digit <= 102) {
                        chunkSize += digit - 87;
                        continue;
                    }

                    if (digit >= 65 && digit <= 70) {
                        chunkSize += digit - 55;
                        continue;
                    }
                }

                // Drops the byte after the CR that ended the size line.
                buffer.readByte();

                expectedSize = chunkSize;
            }

            // Checked after parsing, so bytes from the last read still get their size line parsed.
            if (read == -1) {
                break;
            }
        }

        BufferPool.releaseBuffer(readBuffer);

        return buffer;
    }

    /**
     * Stops when readChunk returns null at the zero-size chunk; a truncated chunk throws from
     * readChunk instead.
     */
    private PacketBuffer readChunks() {
        final PacketBuffer buffer = BufferPool.newPacket();

        PacketBuffer chunk;
        while ((chunk = readChunk()) != null) {
            buffer.appendIfNotNull(chunk);
        }

        return buffer;
    }

    /**
     * Chooses chunked decoding when the 1118226 header matches 462938, otherwise reads up to the
     * length in the 921635 header. Lookups lower-case names because parseHeaders stores keys that
     * way.
     */
    private final PacketBuffer readBody() throws IOException {
        int contentLength = 0;
        int chunked = 0;

        if (headers.containsKey(TileLoader.internString(Registry.getString(1118226).toLowerCase())) &&
                TileLoader.matchesKey(462938, (String) headers.get(TileLoader.internString(Registry.getString(1118226).toLowerCase())))) {
            chunked = 1;
        }

        final PacketBuffer buffer;
        if (chunked != 0) {
            buffer = readChunks();
        } else {
            if (chunked == 0 && headers.containsKey(TileLoader.internString(Registry.getString(921635).toLowerCase()))) {
                contentLength = Integer.parseInt((String) headers.get(TileLoader.internString(Registry.getString(921635).toLowerCase())));
            }

            buffer = BufferPool.newPacket();

            // A missing or zero length yields an empty buffer without reading.
            if (contentLength > 0) {
                int totalRead = 0;

                byte[] readBuffer = BufferPool.newBuffer(2048);

                // Each read asks for the lesser of what remains and 2048, so a length of 5000
                // reads 2048, 2048, then 904; end of stream stops early without error.
                for (int read = 0; (read = readCountedRange(readBuffer, 0, Lists.min(contentLength - totalRead, readBuffer.length))) >= 0; ) {
                    buffer.appendRange(readBuffer, 0, read);
                    totalRead += read;
                    if (totalRead == contentLength) {
                        break;
                    }
                }

                BufferPool.releaseBuffer(readBuffer);
            }
        }

        return buffer;
    }

    /**
     * Clients from connect get null.
     */
    public final PacketBuffer getBody() throws IOException {
        if (rawRequest)
            return readBody();
        return null;
    }

    /**
     * Reads one chunk in pieces of at most 2048 bytes, then drops the two bytes after the data.
     * Example: size 3000 reads 2048, then 952.
     */
    private final PacketBuffer readChunk() {
        try {
            int n = 0;
            int readPos = 0;
            final PacketBuffer chunk = BufferPool.newPacket();

            if ((n = readChunkSize()) == 0) {
                // a zero-size chunk ends the body
                getInput().read();
                getInput().read();
                return null;
            }
            final byte[] buffer = BufferPool.newBuffer(Lists.min(n, 2048));
            int read;
            do {
                // End of stream mid-chunk throws, which sneakyThrow passes on.
                if ((read = readCountedRange(buffer, 0, Lists.min(n - readPos, buffer.length))) == -1) {
                    throw new Throwable();
                }
                chunk.appendRange(buffer, 0, read);
            } while ((readPos += read) != n);

            // The two bytes after the chunk data are read and dropped, not counted.
            getInput().read();
            getInput().read();

            BufferPool.releaseBuffer(buffer);

            return chunk;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * Reads hex digits up to CR, e.g. "1F" gives 1*16+15 = 31. End of stream before the CR throws
     * EOFException.
     */
    private final int readChunkSize() throws IOException {
        int size = 0;

        for (; ; ) {
            final int n = getInput().read();
            if (n == -1) {
                throw new EOFException();
            }
            // The byte after the CR is read and dropped so the next read starts at chunk data.
            if (n == 13) {
                getInput().read();
                return size;
            }
            // Refusing a value above Integer.MAX_VALUE >> 4 before the shift keeps size from
            // overflowing. Up to seven hex digits pass, and an eighth that would reach past the
            // int range raises IOException.
            if (size > (Integer.MAX_VALUE >> 4)) {
                throw new IOException();
            }
            size <<= 4;

            if (n >= 48 && n <= 57) {
                size = size + (n - 48);
            } else if (n >= 97 && n <= 102) {
                size = size + (n - 97) + 10;
            } else {
                if (n < 65 || n > 70) {
                    continue;
                }
                size = size + (n - 65) + 10;
            }
        }
    }

    /**
     * Reads the header block, or reuses the cached one, then n bytes, stopping early at end of
     * stream. n of 0 makes one zero-length read and returns an empty buffer; a missing length
     * throws IOException.
     */
    public final PacketBuffer readFixedBody() throws IOException {
        final int n = readContentLength();
        if (n < 0) {
            throw new IOException();
        }
        final PacketBuffer body = BufferPool.newPacket();
        final byte[] buffer = BufferPool.newBuffer(Lists.min(n, 2048));
        int read;
        do {
            if ((read = readCountedRange(buffer, 0, Lists.min(n - body.size, buffer.length))) > 0) {
                body.appendRange(buffer, 0, read);
            }
        } while (body.size != n && read != -1);
        BufferPool.releaseBuffer(buffer);
        return body;
    }

    /**
     * API connections get a fresh table built by walking keys by index until null; values are
     * fetched by name, so a repeated header yields one entry. Other connections return the parsed
     * field, null before getResponseCode.
     */
    public final Hashtable getHeaders() {
        if (connection instanceof HttpConnection) {
            try {
                Hashtable headers = new Hashtable();
                final HttpConnection httpConnection = (HttpConnection) connection;
                int n = 0;
                String key;
                while (null != (key = httpConnection.getHeaderFieldKey(n++))) {
                    headers.put(key, httpConnection.getHeaderField(key));
                }
                return headers;
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }
        return headers;
    }

    /**
     * Reads one byte at a time so nothing past the blank line is consumed and the body stays in
     * the stream.
     */
    private final PacketBuffer readHeaderBlock() throws IOException {
        if (headerBlock != null)
            return headerBlock.trim();

        headerBlock = BufferPool.newPacket();

        // CR counts 16 and LF counts 1, so 34 marks the blank line after the headers
        int newlineCount = 0;

        int readByte;

        while ((readByte = getInput().read()) != -1) {
            headerBlock.appendByte(readByte);
            // Header bytes count toward bytesReceived along with body bytes.
            bytesReceived++;

            // CR LF CR LF takes the count to 16, 17, 33, then 34; any other byte resets it to 0.
            if (readByte == 10) {
                newlineCount++;
                if (newlineCount == 34)
                    return headerBlock.trim();
            } else if (readByte == 13) {
                newlineCount += 16;
            } else {
                newlineCount = 0;
            }
        }

        // The exception carries the header bytes read so far.
        throw new EOFException(headerBlock.takeString());
    }

    /**
     * Keys are lower-cased names and values trimmed text after the first colon; a later duplicate
     * replaces the earlier one.
     */
    private final void parseHeaders(PacketBuffer block) {
        final String text = new String(block.data, block.offset, block.size);
        final Vector lines = Lists.split(text, "\r\n");
        headers = new Hashtable();
        for (int i = 0; i < lines.size(); ++i) {
            final String line;
            final int colonPos;
            if (-1 != (colonPos = (line = ((String) lines.elementAt(i))).indexOf(":"))) {
                final String name = TileLoader.substringRange(line, 0, colonPos);
                final String key;
                String value;
                // Only the 659553 header is joined, and only once that registry name is already
                // stored.
                if (TileLoader.matchesKey(659553, key = TileLoader.internString(name.toLowerCase())) && headers.containsKey(Registry.getString(659553))) {
                    // append to the value already stored under this header
                    final StringBuffer sb = BufferPool.acquireStringBuffer();
                    sb.append(headers.get(Registry.getString(659553))).append(";").append(TileLoader.tailIntern(line, colonPos + 1));
                    value = BufferPool.buildNameString(sb);
                } else {
                    value = TileLoader.tailIntern(line, colonPos + 1);
                }
                headers.put(key, Lists.trim(value));
            } else {
                // Lines without a colon, such as the status line, are stored whole as key with the
                // app name as value.
                headers.put(line, Registry.getAppName());
            }
        }
    }

    /**
     * API connections read the header directly; raw clients return the stored header only when the
     * parsed status is 302.
     */
    public final String getLocation() {
        if (connection instanceof HttpConnection) {
            try {
                return ((HttpConnection) connection).getHeaderField(Registry.getString(526707));
            } catch (Throwable undeclared) {
                throw sneakyThrow(undeclared);
            }
        }
        if (statusCode == 302) {
            return (String) headers.get(TileLoader.internString(Registry.getString(526707).toLowerCase()));
        }
        return null;
    }

    /**
     * Requires headers from getResponseCode; the value must equal the lower-cased registry value
     * exactly.
     */
    public final boolean isChunked() {
        final String key = TileLoader.internString(Registry.getString(659531).toLowerCase());
        final String expected = TileLoader.internString(Registry.getString(331861).toLowerCase());
        if (headers.containsKey(key) && headers.get(key).equals(expected)) {
            return true;
        }

        return false;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so the unchecked cast lets the original
        // exception pass through unchanged; callers write throw only because this never returns.
        throw (T) thrown;
    }
}
