/*
 * Listens for multicast host announcements and keeps, per sender address, the hosts it last
 * advertised. start joins the group on the interfaces from RoomTalkServer.getNetworkInterfaces and
 * runs a receiver thread that decodes each datagram with CommandUnarchiver, filters it by protocol
 * and updates _hostsHashMap and _publishTokenHashMap together. The delegate's ReceiveData carries
 * no data; listeners read getHostsHashMap afterwards. stop closes the socket, which ends the
 * receiver thread, then empties both maps.
 */
package jp.renranex.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomTalkDetector {
    private RoomTalkDetectorDelegate _delegate=null;
    /**
     * A packet is accepted only if its protocol string occurs inside this value.
     */
    private String _protocol="";

    public RoomTalkDetectorDelegate getDelegate() {
        return _delegate;
    }

    public void setDelegate(RoomTalkDetectorDelegate delegate) {
        this._delegate = delegate;
    }

    public String getProtocol() {
        return _protocol;
    }

    public void setProrocol(String protocol) {
        _protocol = protocol;
    }

    MulticastSocket _multicastSocket;
    /**
     * Sender IP address to the hosts from its last accepted packet; each host maps Name, Address,
     * HostName, PortNo, Password and Protocol.
     */
    HashMap<String, ArrayList<HashMap<String, String>>> _hostsHashMap = new HashMap<String, ArrayList<HashMap<String, String>>>();
    /**
     * Sender IP address to the publish token of its last accepted packet, used to skip repeats of
     * an unchanged announcement.
     */
    HashMap<String, String> _publishTokenHashMap = new HashMap<String, String>();

    public HashMap<String, ArrayList<HashMap<String, String>>> getHostsHashMap() {
        return _hostsHashMap;
    }

    /**
     * A second call while running returns at once, so the maps are not cleared under a live
     * receiver.
     */
    public void start(){
        if(_multicastSocket != null)
            return;

        _hostsHashMap.clear();
        _publishTokenHashMap.clear();

        try {
            _multicastSocket = new MulticastSocket(51947);
            // The group address can be set through the roomtalk.multicast.address system property;
            // socket and group share one port.
            InetAddress multicastAddr = InetAddress.getByName(System.getProperty("roomtalk.multicast.address", "239.0.0.0"));
            ArrayList<NetworkInterface> netIntfList = RoomTalkServer.getNetworkInterfaces();
            for (NetworkInterface intf : netIntfList) {
                _multicastSocket.joinGroup(new InetSocketAddress(multicastAddr, 51947), intf);
            }

        } catch(Exception e) {

        }
        Thread thread = new Thread() {

            @Override
            public void run() {
                byte[] buf = new byte[1024];
                try {
                    while (true) {
                        //データの受信
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        try {
                            _multicastSocket.receive(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                        // Copy only this packet's length, since the reused 1024-byte buffer may
                        // still hold bytes from a longer earlier packet.
                        byte[] packetData = new byte[packet.getLength()];
                        System.arraycopy(buf, 0, packetData, 0, packet.getLength());
                        JSONObject command = CommandUnarchiver.unarchiveCommand(packetData);

                        String publishToken = "";
                        if(!command.isNull("publishToken")) {
                            publishToken = (String)command.get("publishToken");
                        }
                        String protocol = "";
                        if(!command.isNull("protocol")) {
                            protocol = (String)command.get("protocol");
                        }

                        if (_protocol.contains(protocol)) {
                            // A packet without hosts (e.g. after deleteAll) lists none.
                            JSONArray hosts = command.isNull("hosts") ? new JSONArray() : (JSONArray) command.get("hosts");
                            ArrayList<HashMap<String, String>> hostList = new ArrayList<HashMap<String, String>>();
                            for (int i = 0; i < hosts.length(); i++) {

                                try {
                                    // A host with a missing or mistyped field is skipped alone;
                                    // the rest of the packet still counts.
                                    JSONObject host = (JSONObject)hosts.get(i);
                                    HashMap<String, String> hostInfo = new HashMap<String, String>();
                                    hostInfo.put("Name", (String)host.get("name"));
                                    // Address is the packet's source address, not a field of the
                                    // announcement.
                                    hostInfo.put("Address", packet.getAddress().getHostAddress());
                                    hostInfo.put("HostName",host.get("hostName").toString());
                                    hostInfo.put("PortNo",host.get("portNo").toString());
                                    hostInfo.put("Password",host.get("password").toString());
                                    hostInfo.put("Protocol", protocol);
                                    hostList.add(hostInfo);
                                } catch (Exception e) {}
                            }

                            String addressString = packet.getAddress().getHostAddress();
                            if (hostList.size() != 0) {
                                // only notify when the sender's publish token has changed
                                if (_publishTokenHashMap.get(addressString) == null || _publishTokenHashMap.get(addressString).equals(publishToken) == false) {
                                    _publishTokenHashMap.put(addressString, publishToken);
                                    _hostsHashMap.put(addressString, hostList);
                                    if (_delegate != null) {
                                        _delegate.ReceiveData();
                                    }
                                }
                            } else {
                                // A packet with no usable hosts withdraws its sender, and
                                // listeners are told even if nothing was stored.
                                _publishTokenHashMap.remove(addressString);
                                _hostsHashMap.remove(addressString);
                                if (_delegate != null) {
                                    _delegate.ReceiveData();
                                }
                            }
                        }
                    }
                } catch (Exception er) {
                    er.printStackTrace();
                }
            }
        };
        thread.start();
    }
    /**
     * Closing makes the pending receive throw, which breaks the receiver loop; listeners then get
     * one notice with empty maps.
     */
    public void stop() {
        if(_multicastSocket != null) {
            _multicastSocket.close();
            _multicastSocket = null;
        }
        _hostsHashMap.clear();
        _publishTokenHashMap.clear();
        if (_delegate != null) {
            _delegate.ReceiveData();
        }
    }


    public interface RoomTalkDetectorDelegate {
        public void ReceiveData();
    }

}
