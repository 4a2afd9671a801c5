/*
 * Resolves one server name to an address at construction and opens a new socket to it on each
 * connect(). Name resolution is tried first, then the name is parsed as dotted numbers. When both
 * fail the address stays null, and connect() reports that as an IOException carrying the name and
 * port.
 */
package dfQ;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

class ServerConnector
{
    private final ServerConnectorParameters parameters;
    private final InetAddress address;

    public ServerConnector(ServerConnectorParameters parameters)
    {
        this.parameters = parameters;
        address = getServerIPAddress(parameters.name);
    }

    private InetAddress getServerIPAddress(String serverName)
    {
        // Safely handle a null parameter
        if(serverName == null) return null;

        try
        {
            return InetAddress.getByName(serverName);
        }
        catch(Exception e) {}

        try
        {
            StringTokenizer tok = new StringTokenizer(serverName, ".");
            byte b[] = new byte[tok.countTokens()];
            for(int i = 0; i < b.length; i++)
            {
                b[i] = (byte) (Integer.parseInt(tok.nextToken()) & 0xff);
            }
            return InetAddress.getByAddress(b);
        }
        catch(Exception e) {}

        return null;
    }

    public Socket connect() throws IOException
    {
        try
        {
            // A null address from a failed lookup is reported like any unknown host.
            if(address == null) throw new UnknownHostException(parameters.name);
            return new Socket(address, parameters.port);
        }
        catch(UnknownHostException ex)
        {
            // Only UnknownHostException is rewrapped with the name and port; other IOExceptions
            // from opening the socket reach the caller unchanged.
            throw new IOException
                    (new StringBuffer().append("Could not connect to server ")
                    .append(parameters.name).append(" on port ").append(parameters.port).toString());
        }

    }

    public String getName() { return parameters.name; }
}
