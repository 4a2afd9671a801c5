/*
 * Holds one accessor per configured server and hands them out in a random order weighted by score.
 * Callers run open() to reorder and reset, then for each server call connectNext(), use the
 * streams, report results through rewardConnection and rewardTransfer, and call closeConnection();
 * close() closes any socket still open. Scores last across calls to open(), so servers that keep
 * connecting and transferring tend to be tried earlier.
 */
package dfQ;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

class ServerConnectorMultiplex
{
    private final ServerConnectorAccessor[] connectorAccessors;
    public final int length;

    /**
     * -1 means no current server; the name and reward methods check the range and do nothing
     * outside it.
     */
    private int currentAccessorIndex;

    public ServerConnectorMultiplex(ServerConnectorParameters[] parameters)
    {
        length = parameters.length;
        connectorAccessors = new ServerConnectorAccessor[length];
        for(int i = 0; i < length; i++)
        {
            connectorAccessors[i] = new ServerConnectorAccessor(new ServerConnector(parameters[i]));
        }
        currentAccessorIndex = -1;
    }

    public void open()
    {
        // Each server draws a random key that tends to be smaller the higher its score, so each
        // open gives a new order that tends to put higher-scored servers first.
        for(int i = 0; i < length; i++)
        {
            // -log(U) with U uniform is exponential with mean 1, and dividing by (1 + 2 * score)
            // shrinks it. With score 0 the mean key is 1, and with score 1024 it is about 1/2049,
            // so that server almost always sorts first. The 1.0 keeps the divisor positive at
            // score 0.
            connectorAccessors[i].sortKey = -Math.log(Math.random()) / (1.0 + 2 * connectorAccessors[i].score);
        }
        // Sorts in place, so after open() every index refers to the new order.
        Arrays.sort(connectorAccessors);
        currentAccessorIndex = -1;
    }

    /**
     * The index moves before the connect, so after a failed connect it still points at that
     * server, and rewardConnection(false) and closeConnection() act on it. Calling this more than
     * length times after open() throws ArrayIndexOutOfBoundsException.
     */
    public void connectNext() throws IOException
    {
        currentAccessorIndex++;
        connectorAccessors[currentAccessorIndex].connect();
    }

    public void closeConnection() throws IOException
    {
        // Needs a prior connectNext(): at index -1 the array access throws.
        connectorAccessors[currentAccessorIndex].close();
    }

    public InputStream getInputStream() throws IOException
    {
        return connectorAccessors[currentAccessorIndex].getInputStream();
    }

    public OutputStream getOutputStream() throws IOException
    {
        return connectorAccessors[currentAccessorIndex].getOutputStream();
    }

    private boolean isCurrentIndexValid()
    {
        return currentAccessorIndex >= 0 && currentAccessorIndex < length;
    }

    public String getCurrentServerName()
    {
        if(!isCurrentIndexValid()) return null;
        return connectorAccessors[currentAccessorIndex].serverConnector.getName();
    }

    public void rewardConnection(boolean connected)
    {
        if(!isCurrentIndexValid()) return;

        if(connected)
        {
            connectorAccessors[currentAccessorIndex].rewardConnection();
        }
        else
        {
            connectorAccessors[currentAccessorIndex].punishConnection();
        }
    }

    public void rewardTransfer(boolean succeeded)
    {
        if(!isCurrentIndexValid()) return;

        if(succeeded)
        {
            connectorAccessors[currentAccessorIndex].rewardTransfer();
        }
        else
        {
            connectorAccessors[currentAccessorIndex].punishTransfer();
        }
    }

    /**
     * Closes every accessor, not only the current one; close errors are ignored so each socket
     * gets a chance to close.
     */
    public void close()
    {
        for(int i = 0; i < connectorAccessors.length; i++)
        {
            try
            {
                connectorAccessors[i].close();
            }
            catch(IOException e) {}
        }
    }

    /**
     * Pairs one connector with its running score, the sort key drawn for the current open(), and
     * its socket while connected.
     */
    class ServerConnectorAccessor implements Comparable
    {
        static final int CONNECTION_REWARD = 1024;
        static final int TRANSFER_REWARD = 2;

        private final ServerConnector serverConnector;
        /**
         * Never negative: it starts at 0, additions happen only when the sum stays positive, and
         * the divisions keep the sign.
         */
        private long score;
        private double sortKey;

        private Socket connectedSocket;

        public ServerConnectorAccessor(ServerConnector serverConnector)
        {
            this.serverConnector = serverConnector;
            this.score = 0;
        }

        public void connect() throws IOException
        {
            this.connectedSocket = serverConnector.connect();
        }

        public InputStream getInputStream() throws IOException
        {
            if(connectedSocket == null)
            {
                throw new IOException("Can't get InputStream. Must be connected first!");
            }
            return this.connectedSocket.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException
        {
            if(connectedSocket == null)
            {
                throw new IOException("Can't get OutputStream. Must be connected first!");
            }
            return this.connectedSocket.getOutputStream();
        }

        public void close() throws IOException
        {
            if(connectedSocket != null)
            {
                connectedSocket.close();
            }
            // Cleared so the stream getters report "not connected" and a second close does
            // nothing.
            connectedSocket = null;
        }

        /**
         * Orders by the keys drawn in open(), which keeps the order consistent within one sort.
         * This sorts after other with p = (1 + 2 * other)/(2 + 2 * sum). For example, with this=0
         * and other=1024, p≈0.9995, so this almost always sorts after. Equal scores give a coin
         * flip.
         */
        public int compareTo(Object other)
        {
            return Double.compare(this.sortKey, ((ServerConnectorAccessor) other).sortKey);
        }

        public void rewardConnection()
        {
            // Skips the addition when it would overflow past Long.MAX_VALUE into a negative value.
            if(this.score + CONNECTION_REWARD > 0)
            {
                this.score += CONNECTION_REWARD;
            }
        }

        public void punishConnection()
        {
            // Integer division: 3000 becomes 2, and any score below 1024 becomes 0, so one failed
            // connection wipes out nearly all earlier credit.
            this.score /= CONNECTION_REWARD;
        }

        public void rewardTransfer()
        {
            if(this.score + TRANSFER_REWARD > 0)
            {
                this.score += TRANSFER_REWARD;
            }
        }

        public void punishTransfer()
        {
            // Halves the score with integer division: 7 becomes 3.
            this.score /= TRANSFER_REWARD;
        }
    }
}
