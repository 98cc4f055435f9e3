package unnamed;

/**
 * HTTP exchanges run through HttpRequests (worker 5, its Object[8] request layout). The
 * page fetch sends one request at a time and polls it through receive(); other callers poll
 * requests of their own.
 */
public final class Net {

    // The request the page fetch waits for
    private static Object[] pending;

    // A POST request: the url and the body to post (request field 1)
    public static final Object[] build(String url, PacketBuffer body) {
        Object[] request = HttpRequests.request(BufferPool.acquireStringBuffer().append(url));
        // Setting the body in field 1 is what makes this a POST.
        request[1] = body;
        return request;
    }

    public static final void send(Object[] request) {
        // Replaces the pending request, so an earlier one is no longer returned by receive.
        pending = HttpRequests.start(request);
    }

    // The request last sent; HttpRequests.parse gives its reply once it has arrived
    public static final Object[] receive() {
        return pending;
    }

    public static final Object[] poll(Object[] request) {
        // A null request gives null, so callers may poll before anything was sent.
        return request == null ? null : HttpRequests.getResponse(request);
    }
}
