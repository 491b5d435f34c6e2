package com.gu.utils.url;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;

/**
 * ProxiedURL represents the socket connection details from a URL which needs
 * to have data read from it via a proxy.
 */
public class ProxiedUrl
{
    private final URL url;
    private final Proxy proxy;

    /**
     * Protected Constructor to ensure that ProxiedUrl requires non-Null arguments.
     */
    protected ProxiedUrl()
    {
        // Instances built this way hold null fields, so getInputStream throws a
        // NullPointerException.
        url = null;
        proxy = null;
    }

    /**
     * Public Constructor for the class requires references to pre-constructed
     * URL and Proxy objects.
     *
     * @param url   The destination.
     * @param proxy The means by which the destination will be accessed.
     */
    public ProxiedUrl( URL url, Proxy proxy )
    {
        this.url = url;
        this.proxy = proxy;
    }

    /**
     * Returns an InputStream obtained from an object's URL using the objects'
     * proxy host/port.
     *
     * @return An InputStream for use with data returned somehow from a web server.
     * @throws IOException If the URL is not valid or some other failure to read data
     *                     from the URL.
     */
    public InputStream getInputStream()
        throws IOException
    {
        // A new connection through the proxy is opened on every call, and the caller must close
        // the stream.
        return url.openConnection( proxy).getInputStream();
    }
}
