/*
 * Advertises a list of hosts by sending a JSON command as UDP multicast packets once a second.
 * regist appends entries to a JSON array that each timer tick reads, and deleteAll drops that
 * array until regist creates a new one. start opens the socket and timer, and stop cancels the
 * timer and sends one last packet with an empty host list so listeners see the hosts go away.
 * Protocol and host list are read at send time, so changes take effect on the next tick.
 */
package jp.renranex.utils;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomTalkAdvertiser {
	private String _protocol = "";
	private JSONArray _hostInfoArray;

	private MulticastSocket _multicastSocket;

	private Timer _timer;

	public String getProtocol(){
		return _protocol;
	}

	public void setProrocol(String protocol){
		_protocol = protocol;
	}

	/**
	 * Each call appends an entry, so registering the same name twice gives two entries. JSON
	 * errors are ignored.
	 */
	public void regist(String name, String hostName, String addressString, int portNo, String password){
		try{
			if(_hostInfoArray == null) _hostInfoArray = new JSONArray();

			JSONObject hostInfo = new JSONObject();
			hostInfo.put("name", name);
			hostInfo.put("hostName", hostName);
			hostInfo.put("addressString", addressString);
			hostInfo.put("portNo", portNo);
			hostInfo.put("password", password);

			_hostInfoArray.put(hostInfo);
		}catch(Exception e){

		}
	}

	public void deleteAll(){
		_hostInfoArray = null;
	}

	public void start(NetworkInterface nif){
		try{
			_multicastSocket = new MulticastSocket();
			if(nif != null) _multicastSocket.setNetworkInterface(nif);

			// ホスト情報を1秒ごとにマルチキャストで通知する
			_timer = new Timer();
			// The first send happens at once, then every 1000 ms on the timer's thread.
			_timer.schedule(new InTimer(), 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	class InTimer extends TimerTask {
		@Override
		public void run() {
			try{
				// The group address is read from the system property on every tick, with the
				// default used when the property is not set.
				InetAddress groupAddress = InetAddress.getByName(System.getProperty("roomtalk.multicast.address", "239.0.0.0"));

				JSONObject hostsInfo = new JSONObject();
				hostsInfo.put("phase", "hosts");
				hostsInfo.put("protocol", _protocol);
				hostsInfo.put("hosts", _hostInfoArray);
				// Changes with the host list, so that detectors store a changed list
				hostsInfo.put("publishToken", String.valueOf(String.valueOf(_hostInfoArray).hashCode()));

				byte[] byteData = CommandArchiver.archiveCommand(hostsInfo);
				DatagramPacket packet = new DatagramPacket(byteData, 0, byteData.length, groupAddress, 51947);
				_multicastSocket.send(packet);
			} catch (Exception e) { }
		}
	}

	public void stop(){
		if(_timer == null) return;

		// The timer field is cleared first, so a second stop returns at the top and sends no
		// repeated farewell packet.
		_timer.cancel();
		_timer = null;

		// 空のホスト一覧を送って停止を通知する
		Thread t = new Thread() {
		  public void run() {
				// The farewell packet is sent on its own thread, so stop does not block on the
				// network.
				try{
					InetAddress groupAddress = InetAddress.getByName(System.getProperty("roomtalk.multicast.address", "239.0.0.0"));

					JSONObject hostsInfo = new JSONObject();
					hostsInfo.put("phase", "hosts");
					hostsInfo.put("protocol", _protocol);
					// The empty list and the missing publishToken tell listeners that no hosts
					// remain.
					hostsInfo.put("hosts", new JSONArray());

					byte[] byteData = CommandArchiver.archiveCommand(hostsInfo);
					DatagramPacket packet = new DatagramPacket(byteData, 0, byteData.length, groupAddress, 51947);
					_multicastSocket.send(packet);
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
		  }
		};

		t.start();
	}
}
