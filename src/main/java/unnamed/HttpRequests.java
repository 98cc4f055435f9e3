package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * HTTP request slots run by worker 5, and the message-id selection sent with board requests.
 *
 * A request is an Object[8]: 0 the URL, 1 the body to post (null for a GET), 2 the reply once the
 * worker is done, 7 the worker. The reply has the Task.buildArgs layout: kind (0 = answered),
 * status code, URL, body.
 */
final class HttpRequests {

    private static final Object[] newRequest(String url, PacketBuffer body) {
        Object[] request = new Object[8];
        request[0] = url;
        request[1] = body;
        return request;
    }

    public static final Object[] request(StringBuffer url) {
        return newRequest(BufferPool.buildNameString(url), null);
    }

    // the board and mail frame requests (BufferPool)
    public static final Object[] build(StringBuffer url) {
        return newRequest(BufferPool.buildNameString(url), null);
    }

    // the paged list requests (ScrollMenu.fetchPages)
    public static final Object[] toRequest(StringBuffer url) {
        return newRequest(BufferPool.buildNameString(url), null);
    }

    /**
     * Starts the worker once and returns the same array, which then holds it at index 7.
     */
    public static final Object[] start(Object[] request) {
        // Locking the request keeps two callers from both creating a worker for it.
        synchronized (request) {
            if (request[7] == null) {
                request[7] = new CommandWorker(5, request);
            }
        }
        return request;
    }

    /**
     * Starts the request and keeps it as the pending one (slot 1267).
     */
    public static final void submit(Object[] request) {
        Registry.setSlot(1267, start(request));
    }

    public static final Object[] pendingRequest() {
        return (Object[]) Registry.getSlot(1267);
    }

    /**
     * Worker 5: runs the request. Only one HTTP fetch runs at a time (lock 0).
     */
    public static final void run(Object[] request) {
        Object[] reply;
        HttpClient conn = null;
        String url = (String) request[0];
        try {
            // The lock is taken inside the try, so the finally releases it whatever fails
            // afterwards.
            Dispatcher.acquireLock(0);
            if (request[1] == null) {
                conn = HttpClient.openFollowingRedirects(url, Registry.getContactList(), 3);
            } else {
                conn = HttpClient.connect(url, Registry.getContactList(), 3);
                conn.setMethod(HttpConnection.POST);
                conn.writeBuffer((PacketBuffer) request[1]);
            }
            int status = conn.getResponseCode();
            reply = Task.buildArgs(0, url, status, new PacketBuffer(conn));
        } catch (Throwable t) {
            reply = Task.wrapError(t);
        } finally {
            // conn is still null when opening failed. The exception that close then throws is
            // swallowed here, together with any close error.
            try {
                conn.close();
            } catch (Throwable closeError) {
            }
            Dispatcher.releaseLock(0);
        }
        // The reply is written under the request's lock, the same lock getResponse reads under.
        synchronized (request) {
            request[2] = reply;
        }
    }

    /**
     * The reply of a finished request, or null while it runs (or when there is no request).
     */
    public static final Object[] getResponse(Object[] request) {
        if (request == null) {
            return null;
        }
        synchronized (request) {
            return (Object[]) request[2];
        }
    }

    /**
     * The reply once it is complete, a four-field array; null before.
     */
    public static final Object[] verify(Object[] request) {
        Object[] reply;
        // A reply of any other length answers null, the same as a request still running.
        if ((reply = getResponse(request)) != null && reply.length == 4) {
            return reply;
        }
        return null;
    }

    /**
     * The reply of whatever request was received, null while none has finished.
     */
    public static final Object[] parse(Object received) {
        // Anything that is not a request array, null included, answers null.
        return received instanceof Object[] ? getResponse((Object[]) received) : null;
    }

    /**
     * Makes every message id of a board the selection sent with the next request (slot 1355).
     */
    public static final void export(Hashtable items) {
        Vector ids = BufferPool.acquireVector();
        // Hashtable keys come in no fixed order, so the ids do not follow the board's order.
        Enumeration keys = items.keys();
        while (keys.hasMoreElements()) {
            ids.addElement(keys.nextElement());
        }
        Task.storeObject(ids);
    }
}
