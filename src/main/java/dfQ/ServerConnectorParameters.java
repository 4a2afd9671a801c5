/*
 * Holds the name and port of one server for ServerConnector.
 */
package dfQ;

class ServerConnectorParameters
{
    final String name;
    final int port;

    public ServerConnectorParameters(String name, int port)
    {
        this.name = name;
        this.port = port;
    }
}
