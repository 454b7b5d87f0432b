package com.ixderio.lg.interceptor.sonicconnect.cxfjetty;

import com.ixderio.lg.interceptor.sdk.Interaction;
import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sonicconnect.cxfjetty.common.Bridge;
import com.ixderio.sdk.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Ixderio Web Services Management interceptor for SonicConnect Apache CXF Jetty services.
 */
public final class Interceptor
{
    /**
     * The message field key holding the original servlet URL.
     */
    public static final String SERVLET_URL = "SC_SERVLET_URL";

    /**
     * The name of the system property that can optionally be set to make the interceptor
     * check the interaction's "include message" setting before capturing payloads.
     *
     * By default (property not set, or any value other than "true") the interceptor does not check the
     * "include message" setting.
     *
     * @see ServerInteraction#getIncludeMsg()
     */
    public static final String SC_INTERCEPTOR_CHECK_INCLUDE_MSG = "SC_INTERCEPTOR_CHECK_INCLUDE_MSG";

    /**
     * Each thread lazily gets its own instance on its first current() call.
     */
    private static ThreadLocal<Interceptor> currentCallInterceptor =
        new ThreadLocal<Interceptor>()
        {
            @Override
            protected Interceptor initialValue()
            {
                return new Interceptor();
            }
        };

    private Interceptor()
    {
    }

    /**
     * Returns the interceptor instance bound to the current thread.
     *
     * @return The interceptor for the current thread.
     */
    public static Interceptor current()
    {
        return currentCallInterceptor.get();
    }

    /**
     * Updates the service description from the endpoint.
     */
    public void updateServiceDescription(Bridge.IEndpoint endpoint, Bridge.IExchange exchange)
    {
        ServerInteraction serverInteraction = ServerInteraction.get();

        if (serverInteraction != null)
        {
            // Must run before setUrl, since it saves the incoming URL that the next line
            // overwrites with the endpoint URL.
            serverInteraction.setMsgField(SERVLET_URL, serverInteraction.getUrl(), true);
            serverInteraction.setUrl(getUrl(endpoint));
            serverInteraction.setServiceName(getServiceName(endpoint));

            // Stored as a Boolean on every update, so it reflects the capture setting at the time
            // of this call.
            exchange.ixderioSetProperty("PAYLOAD_CAPTURE_ENABLED", payloadCaptureEnabled(serverInteraction));
        }
    }

    /**
     * Captures the payload of the incoming message if payload capture is enabled.
     */
    public void captureInboundPayload(Bridge.ICxfJettyMessage message)
    {
        ServerInteraction serverInteraction = ServerInteraction.get();

        if (serverInteraction != null)
        {
            Object payload = message.ixderioGetBody();

            // Only ByteArrayInputStream bodies are captured, since they can be rewound for reading
            // again; other body types are left untouched.
            if (payload instanceof ByteArrayInputStream)
            {
                if (payloadCaptureEnabled(serverInteraction))
                {
                    ByteArrayInputStream is = (ByteArrayInputStream) payload;
                    try
                    {
                        serverInteraction.setPayload(readBytesFromStream(is));
                        // Rewinds to the mark (the start unless marked) so the body is readable
                        // again; close() in readBytesFromStream has no effect on a
                        // ByteArrayInputStream, so the rewind still works.
                        is.reset();
                    }
                    catch (IOException e)
                    {
                        // On failure the payload is left unset and the stream is not rewound; the
                        // error is logged, not rethrown.
                        Log.ERROR.log(e);
                    }
                }
            }
        }
    }

    /**
     * Captures the payload of the outgoing message if payload capture is enabled.
     */
    public void captureOutboundPayload(Bridge.IMessage message)
    {
        ServerInteraction serverInteraction = ServerInteraction.get();

        if (serverInteraction != null)
        {
            if (payloadCaptureEnabled(serverInteraction))
            {
                Object payload = message.ixderioGetBody();
                if (payload instanceof String)
                {
                    // Converts using the platform default charset.
                    serverInteraction.setPayload(((String) payload).getBytes());
                }
            }
        }
    }

    private String getUrl(Bridge.IEndpoint endpoint)
    {
        String uriPath = endpoint.ixderioGetUriPath();
        // A null path yields the base URI alone.
        return endpoint.ixderioGetBaseURI() + (uriPath == null ? "" : uriPath);
    }

    private String getServiceName(Bridge.IEndpoint endpoint)
    {
        String answer = endpoint.ixderioGetUnescapedTemplate();
        // Prefers the unescaped template, falling back to the raw one when it is null.
        return answer == null ? endpoint.ixderioGetTemplate() : answer;
    }

    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

    private static byte[] readBytesFromStream(InputStream in)
        throws IOException
    {
        // Initial capacity is at least 4096 bytes, larger only when available() reports more.
        int i = in.available();
        // the available method typically returns zero for most implementations
        if (i < DEFAULT_BUFFER_SIZE) i = DEFAULT_BUFFER_SIZE;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(i);

        copy(in, bos, DEFAULT_BUFFER_SIZE);
        in.close();
        return bos.toByteArray();
    }

    private static int copy(InputStream input, OutputStream output, int bufferSize)
        throws IOException
    {
        int avail = input.available();
        // Caps the buffer at 262144 bytes; e.g. available 1000000 gives 262144, while available
        // 100 keeps the 4096 default.
        if (avail > 1 << 18) {
            avail = 1 << 18;
        }
        if (avail > bufferSize) {
            bufferSize = avail;
        }
        final byte[] buffer = new byte[bufferSize];
        int n = input.read(buffer);
        int total = 0;

        for(; -1 != n; n = input.read(buffer))
        {
            output.write(buffer, 0, n);
            total += n;
        }

        return total;
    }

    /**
     * This method returns true if either the property SC_INTERCEPTOR_CHECK_INCLUDE_MSG is not set,
     * or the property is set and the interaction's "include msg" setting has been set.
     */
    private boolean payloadCaptureEnabled(Interaction interaction)
    {
        // True only when the system property equals "true", ignoring case; otherwise payloads are
        // always captured.
        if (Boolean.getBoolean(SC_INTERCEPTOR_CHECK_INCLUDE_MSG))
        {
            return interaction.getIncludeMsg();
        }
        else
        {
            // Capture by default.
            //
            return true;
        }
    }
}
