// Stands in for the management agent's SDK, which the agent supplies at run time.
package com.ixderio.lg.interceptor.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * The interaction of the request that the current thread serves, bound by the host.
 */
public class ServerInteraction extends Interaction
{
    private static final ThreadLocal<ServerInteraction> current = new ThreadLocal<ServerInteraction>();

    private final Map<String, String> msgFields = new HashMap<String, String>();
    private String url;
    private String serviceName;
    private byte[] payload;

    /**
     * Binds a new interaction for an incoming URL to the current thread.
     */
    public static ServerInteraction begin(String url)
    {
        ServerInteraction interaction = new ServerInteraction();
        interaction.url = url;
        current.set(interaction);
        return interaction;
    }

    public static void end()
    {
        current.remove();
    }

    /**
     * @return The interaction bound to the current thread, or null when none is.
     */
    public static ServerInteraction get()
    {
        return current.get();
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public void setServiceName(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getMsgField(String key)
    {
        return msgFields.get(key);
    }

    public void setMsgField(String key, String value, boolean flag)
    {
        msgFields.put(key, value);
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }
}
