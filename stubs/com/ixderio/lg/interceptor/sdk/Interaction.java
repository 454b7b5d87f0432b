// Stands in for the management agent's SDK, which the agent supplies at run time.
package com.ixderio.lg.interceptor.sdk;

public class Interaction
{
    private boolean includeMsg;

    public boolean getIncludeMsg()
    {
        return includeMsg;
    }

    public void setIncludeMsg(boolean includeMsg)
    {
        this.includeMsg = includeMsg;
    }
}
