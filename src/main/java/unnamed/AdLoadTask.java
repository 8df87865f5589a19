/*
 * A task whose work is a single request to url with the given content type; the response comes
 * back through onResponse and is handed to the controller.
 */
package unnamed;

import java.io.InputStream;

final class AdLoadTask extends TaskRunner implements ResponseListener
{
    private final String url;
    private final String contentType;

    public AdLoadTask(final AdHost host, final String url,
            final String contentType) {
        super(host);
        this.url = url;
        this.contentType = contentType;
    }

    protected final void doWork()
    {
        AdHost.request(controller, this, url, contentType);
    }

    public final void onResponse(final int status, final String requestID,
            final String mediaType, final InputStream is) {
        controller.handleResponse(status, requestID, mediaType, is);
    }
}
