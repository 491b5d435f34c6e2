package com.gu.utils.system;

import com.gu.utils.genericlogger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * This class is used evaluate the hostname of a server - used for logging
 * purposes where logging on multiple servers is being performed and a log file
 * needs a servername suffix.
 */
public class GetHostName
{

    /**
     * Retrieves the host name for the machine that this jvm is running on.
     *
     * @return A String representing the host name of this machine. Will return
     *         null if the lookup fails.
     */
    public static String getHostName( )
    {
        String hostName = null;
        try
        {
            InetAddress address = InetAddress.getLocalHost( );

            hostName = address.getHostName( );
        } catch( UnknownHostException e )
        {
            // Failures are logged rather than thrown, so callers must handle a null return.
            Logger.log.error("Could not resolve host name for local host");
        }

        return hostName;
    }

    /**
     * Retrieves the host name for the machine that this jvm is running on and
     * only returns a substring of the full hostname. This is typically useful
     * where only a section of a FQDN is required such as composing a file name.
     *
     * @param length An indication of the length of the string to return based
     *               from the rightmost position of the host name.
     *
     * @return A substring of the host name of this machine. Will return the full
     *         hostname if the parameter is equal to the length of the string or
     *         larger, or if length is zero. The sign of negative values is
     *         ignored. Will return null where the host name cannot be resolved.
     */
    public static String getHostName( int length )
    {
        String hostName = getHostName();

        return getHostNameSubstring( hostName, length );
    }

    protected static String getHostNameSubstring( String hostName, 
                                                      int length )
    {
        // The result stays null when the host name could not be resolved.
        String hostNameSubstring = null;
        // The sign is dropped, so -4 and 4 both take the last four characters.
        int requiredLength = Math.abs( length );

        if( hostName != null )
        {
            int hostNameLength = hostName.length();

            // Zero is treated as a request for the whole name rather than an empty string.
            if( requiredLength == 0 )
            {
                Logger.log.warning( "Length of 0 specified for getHostName substring! Defaulting to full hostname" );
                hostNameSubstring = hostName;
            } else if( ( requiredLength ) >= hostNameLength )
            {
                Logger.log.warning( "Setting of " + requiredLength + " for host name substring will return full hostname!" );
                hostNameSubstring = hostName;
            } else {
                // This keeps the rightmost characters: "web01.example" with length 7 gives
                // "example".
                hostNameSubstring = hostName.substring( hostNameLength - requiredLength );
            }
        }

        return hostNameSubstring;
    }
}
