/*
 * Declares the interfaces the interceptor uses to read endpoint addresses and message bodies, and
 * to set exchange properties such as the payload capture flag.
 */
package com.ixderio.lg.interceptor.sonicconnect.cxfjetty.common;

public class Bridge
{
    public interface IEndpoint
    {
        String ixderioGetBaseURI();
        String ixderioGetUriPath();
        String ixderioGetTemplate();
        /**
         * Used as the service name when non-null; otherwise the template is used.
         */
        String ixderioGetUnescapedTemplate();
    }

    public interface IExchange
    {
        void ixderioSetProperty(String key, Object value);
    }

    public interface IMessage
    {
        Object ixderioGetBody();
    }

    public interface ICxfJettyMessage
    {
        /**
         * Inbound capture reads this only when it is a ByteArrayInputStream.
         */
        Object ixderioGetBody();
    }
}
