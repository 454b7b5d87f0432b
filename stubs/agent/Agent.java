// Stands in for the management agent: does its part around one request, as the agent does in a
// SonicConnect Apache CXF Jetty service, and prints what the interceptor recorded.
package agent;

import com.ixderio.lg.interceptor.sdk.ServerInteraction;
import com.ixderio.lg.interceptor.sonicconnect.cxfjetty.Interceptor;
import com.ixderio.lg.interceptor.sonicconnect.cxfjetty.common.Bridge;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public final class Agent
{
    /**
     * @param args The path of a properties file describing the request: url, baseURI, uriPath,
     *             template, unescapedTemplate, includeMsg, request and response.
     */
    public static void main(String[] args)
        throws IOException
    {
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(Paths.get(args[0])))
        {
            p.load(in);
        }

        Bridge.IEndpoint endpoint = new Bridge.IEndpoint()
        {
            public String ixderioGetBaseURI() { return p.getProperty("baseURI"); }
            public String ixderioGetUriPath() { return p.getProperty("uriPath"); }
            public String ixderioGetTemplate() { return p.getProperty("template"); }
            public String ixderioGetUnescapedTemplate() { return p.getProperty("unescapedTemplate"); }
        };
        Map<String, Object> properties = new TreeMap<String, Object>();
        Bridge.IExchange exchange = properties::put;
        ByteArrayInputStream request = new ByteArrayInputStream(p.getProperty("request", "").getBytes());
        String response = p.getProperty("response");

        ServerInteraction interaction = ServerInteraction.begin(p.getProperty("url"));
        interaction.setIncludeMsg(Boolean.parseBoolean(p.getProperty("includeMsg")));
        Interceptor interceptor = Interceptor.current();
        interceptor.updateServiceDescription(endpoint, exchange);
        interceptor.captureInboundPayload(() -> request);
        String inbound = text(interaction.getPayload());
        interceptor.captureOutboundPayload(() -> response);
        ServerInteraction.end();

        System.out.println("url: " + interaction.getUrl());
        System.out.println("service name: " + interaction.getServiceName());
        System.out.println(Interceptor.SERVLET_URL + ": " + interaction.getMsgField(Interceptor.SERVLET_URL));
        System.out.println("exchange properties: " + properties);
        System.out.println("payload after inbound capture: " + inbound);
        System.out.println("request read again: " + new String(request.readAllBytes()));
        System.out.println("payload after outbound capture: " + text(interaction.getPayload()));
    }

    private static String text(byte[] payload)
    {
        return payload == null ? "(not set)" : new String(payload);
    }
}
