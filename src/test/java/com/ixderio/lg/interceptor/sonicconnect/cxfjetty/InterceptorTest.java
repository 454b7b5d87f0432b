/*
 * Unit tests drive the per-thread Interceptor against a ServerInteraction that each test binds
 * with begin, using anonymous endpoints and an exchange that records into a map. Each test first
 * binds an interaction and then calls updateServiceDescription or one of the capture methods. It
 * then checks the URL, service name, message field, payload or PAYLOAD_CAPTURE_ENABLED exchange
 * property that those calls leave. The After method unbinds the interaction and clears the
 * include-message system property, so each test starts without them.
 */
package com.ixderio.lg.interceptor.sonicconnect.cxfjetty;

import static org.junit.Assert.*;

import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sonicconnect.cxfjetty.common.Bridge;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;

public class InterceptorTest
{
    private final Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * Whatever the interceptor sets on the exchange lands in the properties map, which is where
     * the assertions read it back.
     */
    private final Bridge.IExchange exchange = properties::put;

    @After
    public void unbind()
    {
        // Unbinds the thread's interaction, so a later test run on the same thread sees only the
        // interaction it begins itself.
        ServerInteraction.end();
        // Only includeMsgCheckFollowsTheInteraction sets this property, and without this line it
        // would stay set for the tests that run after it.
        System.clearProperty(Interceptor.SC_INTERCEPTOR_CHECK_INCLUDE_MSG);
    }

    private static Bridge.IEndpoint endpoint(String uriPath, String template, String unescapedTemplate)
    {
        return new Bridge.IEndpoint()
        {
            public String ixderioGetBaseURI() { return "http://host/svc"; }
            public String ixderioGetUriPath() { return uriPath; }
            public String ixderioGetTemplate() { return template; }
            public String ixderioGetUnescapedTemplate() { return unescapedTemplate; }
        };
    }

    @Test
    public void currentIsOnePerThread() throws Exception
    {
        Interceptor mine = Interceptor.current();
        assertSame(mine, Interceptor.current());
        // supplyAsync runs on a common-pool thread, so a different instance there shows the
        // interceptor is kept per thread rather than as one shared instance.
        assertNotSame(mine, CompletableFuture.supplyAsync(Interceptor::current).get());
    }

    @Test
    public void updateServiceDescription()
    {
        ServerInteraction interaction = ServerInteraction.begin("http://host/svc/a?x=1");
        Interceptor.current().updateServiceDescription(endpoint("/a", "/a%7Bx%7D", "/a{x}"), exchange);
        assertEquals("http://host/svc/a?x=1", interaction.getMsgField(Interceptor.SERVLET_URL));
        assertEquals("http://host/svc/a", interaction.getUrl());
        assertEquals("/a{x}", interaction.getServiceName());
        // With the include-message property unset, capture is reported as enabled.
        assertEquals(Boolean.TRUE, properties.get("PAYLOAD_CAPTURE_ENABLED"));
    }

    @Test
    public void nullUriPathAndUnescapedTemplateFallBack()
    {
        ServerInteraction interaction = ServerInteraction.begin("http://host/svc");
        Interceptor.current().updateServiceDescription(endpoint(null, "/t", null), exchange);
        assertEquals("http://host/svc", interaction.getUrl());
        assertEquals("/t", interaction.getServiceName());
    }

    @Test
    public void inboundPayloadIsCapturedAndRewound()
    {
        ServerInteraction interaction = ServerInteraction.begin("u");
        ByteArrayInputStream body = new ByteArrayInputStream("<in/>".getBytes());
        Interceptor.current().captureInboundPayload(() -> body);
        assertArrayEquals("<in/>".getBytes(), interaction.getPayload());
        // Reading the same bytes again shows the capture leaves the stream at its start for the
        // service to read.
        assertArrayEquals("<in/>".getBytes(), body.readAllBytes());
    }

    @Test
    public void inboundBodyOverTheBufferCapIsCapturedWhole()
    {
        ServerInteraction interaction = ServerInteraction.begin("u");
        // 262144 × 3 + 5 = 786437 bytes. The non-zero last byte makes a copy cut short anywhere
        // fail the comparison, even though every other byte is zero.
        byte[] big = new byte[(1 << 18) * 3 + 5];
        big[big.length - 1] = 9;
        Interceptor.current().captureInboundPayload(() -> new ByteArrayInputStream(big));
        assertArrayEquals(big, interaction.getPayload());
    }

    @Test
    public void inboundReadFailureLeavesPayloadUnset()
    {
        ServerInteraction interaction = ServerInteraction.begin("u");
        ByteArrayInputStream failing = new ByteArrayInputStream(new byte[1])
        {
            @Override
            public int read(byte[] b) throws IOException
            {
                // Only read(byte[]) fails. The test method declares no checked exception, so the
                // capture must absorb the IOException and leave the payload null.
                throw new IOException("read failed");
            }
        };
        Interceptor.current().captureInboundPayload(() -> failing);
        assertNull(interaction.getPayload());
    }

    @Test
    public void outboundPayloadIsCaptured()
    {
        ServerInteraction interaction = ServerInteraction.begin("u");
        Interceptor.current().captureOutboundPayload(() -> "<out/>");
        assertArrayEquals("<out/>".getBytes(), interaction.getPayload());
    }

    @Test
    public void bodiesOfOtherTypesSetNoPayload()
    {
        ServerInteraction interaction = ServerInteraction.begin("u");
        // Each call passes the type the other direction expects, a String inbound and a byte array
        // outbound, and neither sets a payload.
        Interceptor.current().captureInboundPayload(() -> "<in/>");
        Interceptor.current().captureOutboundPayload(() -> "<out/>".getBytes());
        assertNull(interaction.getPayload());
    }

    @Test
    public void includeMsgCheckFollowsTheInteraction()
    {
        // With the check on and includeMsg still false, the exchange gets FALSE and neither
        // capture sets a payload.
        System.setProperty(Interceptor.SC_INTERCEPTOR_CHECK_INCLUDE_MSG, "true");
        ServerInteraction interaction = ServerInteraction.begin("u");
        Interceptor.current().updateServiceDescription(endpoint("/a", "/a", "/a"), exchange);
        Interceptor.current().captureInboundPayload(() -> new ByteArrayInputStream(new byte[1]));
        Interceptor.current().captureOutboundPayload(() -> "<out/>");
        assertEquals(Boolean.FALSE, properties.get("PAYLOAD_CAPTURE_ENABLED"));
        assertNull(interaction.getPayload());

        // Only includeMsg changes before the same calls, so the check follows the interaction's
        // current flag.
        interaction.setIncludeMsg(true);
        Interceptor.current().updateServiceDescription(endpoint("/a", "/a", "/a"), exchange);
        Interceptor.current().captureOutboundPayload(() -> "<out/>");
        assertEquals(Boolean.TRUE, properties.get("PAYLOAD_CAPTURE_ENABLED"));
        assertArrayEquals("<out/>".getBytes(), interaction.getPayload());
    }

    @Test
    public void noBoundInteractionTouchesNothing()
    {
        // Any call on the null endpoint, exchange or message would throw.
        Interceptor.current().updateServiceDescription(null, null);
        // No begin precedes these calls, and the After method has unbound any earlier interaction,
        // so none is bound on this thread.
        Interceptor.current().captureInboundPayload(null);
        Interceptor.current().captureOutboundPayload(null);
    }
}
