package com.valdelio.lguonahetharuaofln;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Network checks that need no context.
 */
public final class NetworkUtil
{
    private NetworkUtil() { }

    /**
     * True while an interface other than loopback is up.
     */
    public static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while ((interfaces != null) && interfaces.hasMoreElements())
            {
                NetworkInterface ni = interfaces.nextElement();
                if (ni.isUp() && !ni.isLoopback())
                    return true;
            }
        }
        catch (SocketException ex) { }
        return false;
    }
}
