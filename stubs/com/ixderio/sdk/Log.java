// Stands in for the management agent's SDK, which the agent supplies at run time.
package com.ixderio.sdk;

public enum Log
{
    ERROR;

    /**
     * Writes the throwable to standard error.
     */
    public void log(Throwable t)
    {
        System.err.print(name() + ": ");
        t.printStackTrace();
    }
}
