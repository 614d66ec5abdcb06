/*
 * Runs a TCP relay hub. startRoomTalkServer spawns a ServerThread that accepts connections, wraps
 * each in a RoomTalkClient whose delegate is this server, and keeps it in _roomTalkClients. A
 * message from a client first goes to RoomTalkServerDelegate.onDataReceived, which can consume it;
 * otherwise it is re-encoded and forwarded to every other non-private client. The accept thread,
 * each client's reader thread and outside callers all reach the client list, and every change or
 * walk of it made here holds the server's monitor. Static helpers list local interfaces and IPv4
 * addresses, and the multicast detector uses them to join groups.
 */
package jp.renranex.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.json.JSONObject;

public class RoomTalkServer implements RoomTalkClient.RoomTalkClientDelegate {

    private ServerSocket _serverSocket;
    /**
     * Replaced by a new empty list on each startRoomTalkServer; getRoomTalkClients hands out this
     * same list.
     */
    private ArrayList<RoomTalkClient> _roomTalkClients;
    public RoomTalkServerDelegate Delegate = null;

    public ArrayList<RoomTalkClient> getRoomTalkClients(){
        return _roomTalkClients;
    }
    @Override
    public void ReceiveData(RoomTalkClient client, byte[] payload) {
        // Runs on the sending client's reader thread; the monitor makes each message finish
        // relaying before any other accept, close, broadcast or relay proceeds.
        synchronized (this) {
            boolean stop = false;
            if (Delegate != null) {
                // A true return means the delegate handled the message, and it is not relayed.
                stop = Delegate.onDataReceived(this, client, payload);
            }
            if (stop == false) {
                JSONObject dict = CommandUnarchiver.unarchiveCommand(payload);
                // The relayed bytes are whatever CommandArchiver produces for the decoded command,
                // not the received bytes themselves.
                byte[] relayData = CommandArchiver.archiveCommand(dict);
                // relay to every other non-private client
                for (int j = 0; j < _roomTalkClients.size(); j++) {
                    RoomTalkClient cli = _roomTalkClients.get(j);
                    // Compared by identity, so the sender never gets its own message back; private
                    // clients get no relays, though SendData still reaches them.
                    if (cli != client && cli.isPrivate() == false) {
                        cli.SendData(relayData);
                    }
                }
            }
        }
    }

    @Override
    public void DidHandleClosed(RoomTalkClient client) {
        synchronized (this) {
            // Removes the first entry that is this exact client; the delegate is told whether or
            // not it was found.
            for (int j = 0; j < _roomTalkClients.size(); j++) {
                RoomTalkClient cli = _roomTalkClients.get(j);
                if (cli == client) {
                    _roomTalkClients.remove(j);
                    break;
                }
            }
            if (Delegate != null) {
                Delegate.onHandleClosed(this, client);
            }
        }
    }

    /**
     * The server socket opens on the new thread, so a port in use only prints an error there while
     * this call returns normally.
     */
    public void startRoomTalkServer(final int portNo) {
        _roomTalkClients = new ArrayList<RoomTalkClient>();
        Thread thread = new Thread(new ServerThread(portNo, this));
        thread.start();
    }

    public void stopRoomTalkServer() {
        final RoomTalkServer self = this;
        // Sockets are closed on a background task, not the caller's thread; closing the server
        // socket makes the blocked accept throw and ends ServerThread.
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    self._serverSocket.close();
                    synchronized (self) {
                        for ( RoomTalkClient cli : _roomTalkClients){
                            // Cancel sets each client's flag before closing, so these clients do
                            // not call back into DidHandleClosed.
                            cli.Cancel();
                        }
                        _roomTalkClients.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {

            }
        };
        task.execute();
    }

    public interface RoomTalkServerDelegate {
        public void onAccepted( RoomTalkClient newclient );
        public void onHandleClosed(RoomTalkServer roomTalkServer, RoomTalkClient client);
        public boolean onDataReceived(RoomTalkServer roomTalkServer, RoomTalkClient client, byte[] payload);
    }

    /**
     * Accept loop on the thread from startRoomTalkServer; it ends at the first IOException from
     * accept, including the one caused by stopRoomTalkServer.
     */
    class ServerThread implements Runnable {
        int _portNo;
        RoomTalkServer _roomTalkServer;

        ServerThread(int portNo, RoomTalkServer roomTalkServer )
        {
            _portNo = portNo;
            _roomTalkServer  = roomTalkServer;
        }
        @Override
        public void run() {
            try {
                _serverSocket = new ServerSocket(_portNo);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            while(Thread.currentThread().isInterrupted() == false) {
                try {
                    Socket socket = _serverSocket.accept();
                    RoomTalkClient roomTalkClient = new RoomTalkClient();
                    // The delegate is set and the client listed before Connect starts its reader,
                    // so its first message can be relayed and its close finds it in the list.
                    roomTalkClient.Delegate = _roomTalkServer;
                    synchronized (_roomTalkServer) {
                        _roomTalkClients.add(roomTalkClient);
                    }
                    roomTalkClient.Connect(socket);
                    if (_roomTalkServer.Delegate != null) {
                        // Called on the accept thread after the client's reader has already
                        // started.
                        _roomTalkServer.Delegate.onAccepted(roomTalkClient);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Broadcasts to all clients, private ones included, on the caller's thread while holding the
     * monitor.
     */
    public synchronized void SendData(byte[] byteModel) {
        for (int j = 0; j < _roomTalkClients.size(); j++) {
            RoomTalkClient cli = _roomTalkClients.get(j);
            cli.SendData(byteModel);
        }
    }
    /**
     * First interface whose display name starts with the given prefix, or null when none matches
     * or enumeration fails.
     */
    public static NetworkInterface getNetworkInterface(String interfaceName){
        try{
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while(en.hasMoreElements()) {
                NetworkInterface netIntf = en.nextElement();
                if(netIntf.getDisplayName().startsWith(interfaceName)) {
                    return netIntf;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * First non-loopback IPv4 address on an interface whose display name starts with the prefix;
     * each address examined along the way is logged.
     */
    public static InetAddress getLocalIpv4AddressWithInterfaceName( String interfaceName ) {
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while(en.hasMoreElements()) {
                NetworkInterface netIntf = en.nextElement();
                Enumeration<InetAddress> addresses = netIntf.getInetAddresses();
                while(addresses.hasMoreElements()){
                    InetAddress inetAddress = addresses.nextElement();

                    Log.d("UDTalk", netIntf.getDisplayName() + " : " + inetAddress.getHostAddress());

                    if(netIntf.getDisplayName().startsWith(interfaceName) && !inetAddress.isLoopbackAddress() ) {
                        if (isValidIp4Address(inetAddress.getHostAddress())) {

                            return inetAddress;
                        }
                    }
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An interface is added once per non-loopback IPv4 address it has, so one with two such
     * addresses appears twice; if enumeration fails, what was gathered so far is returned.
     */
    public static ArrayList<NetworkInterface> getNetworkInterfaces() {
        ArrayList<NetworkInterface> netIntfList = new ArrayList<NetworkInterface>();
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while(en.hasMoreElements()) {
                NetworkInterface netIntf = en.nextElement();
                Enumeration<InetAddress> addresses = netIntf.getInetAddresses();
                while(addresses.hasMoreElements()){
                    InetAddress inetAddress = addresses.nextElement();
                    if( !inetAddress.isLoopbackAddress()){
                        if ( isValidIp4Address(inetAddress.getHostAddress())) {
                            netIntfList.add(netIntf);
                            Log.d("UDTalk", netIntf.getDisplayName() + " : " + inetAddress.getHostAddress());
                        }
                    }
                }

            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        return netIntfList;
    }

    /**
     * First non-loopback IPv4 address in enumeration order, or null.
     */
    public static InetAddress getLocalIpv4Address(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface netIntf = en.nextElement();
                Enumeration<InetAddress> addresses = netIntf.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if(!inetAddress.isLoopbackAddress() ){
                        if (isValidIp4Address(inetAddress.getHostAddress()) )
                            return inetAddress;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same search as getLocalIpv4Address, but returns the interface that owns the address.
     */
    public static NetworkInterface getLocalNetworkInterface(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface netIntf = en.nextElement();
                Enumeration<InetAddress> addresses = netIntf.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress inetAddress = addresses.nextElement();
                    if(!inetAddress.isLoopbackAddress() ){
                        if (isValidIp4Address(inetAddress.getHostAddress()) )
                            return netIntf;
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The callers here pass literal strings from getHostAddress, so getByName only parses them; an
     * IPv6 literal yields an Inet6Address and therefore false.
     */
    public static boolean isValidIp4Address(String ipAddress) {
        boolean isValidIp4 = false;

        try {
            InetAddress myAddr = InetAddress.getByName(ipAddress);
            if(myAddr instanceof Inet4Address){
                isValidIp4 = true;
            }
        } catch (UnknownHostException ex) {
            isValidIp4 = false;
        }

        return isValidIp4;
    }
}
