/*
 * Finds AirPlay receivers on the local network, tracks which ones stay reachable, and turns
 * playback requests into AirPlayCommands calls. run executes on its own thread and starts an mDNS
 * listener for AirPlay services. It then probes port 7000 on addresses .1 to .255 of the local /24
 * prefix, and after that loops forever, pinging known devices every 3 seconds and dropping or
 * reviving them. deviceMap is guarded by its own lock, holds the live devices and mirrors them
 * into DLNAController as renderers, while devices that stop answering move to removedDeviceList.
 * The play, stop, seek, status and rate methods act on the device chosen with setSelectedDevice,
 * and check401Code decides whether to rebuild the connection or ask for a password.
 */
package com.calbeza.airplay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.calbeza.dlnasdk.DLNAController;
import com.calbeza.dlnasdk.MediaItem;
import com.calbeza.dlnasdk.NetworkUtils;
import com.calbeza.log.LoggerWrapper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jmdns.JmDNS;

import org.fourthline.cling.model.ModelUtil;
import org.fourthline.cling.support.model.PositionInfo;

public class AirPlayController extends Thread {

	private static final Class<?> clazz = AirPlayController.class;
	private static JmDNS jmDNS;
	/**
	 * Live devices are keyed by AirPlayDevice id, so an address and port found twice are stored
	 * once.
	 */
	private static Map<String, AirPlayDevice> deviceMap = new HashMap<String, AirPlayDevice>();
	/**
	 * Devices dropped by the ping loop are kept here so a later pass can re-add one that answers
	 * again.
	 */
	private static ArrayList<AirPlayDevice> removedDeviceList = new ArrayList<AirPlayDevice>();
	/**
	 * When non-null, every command carries a Digest Authorization header built from it.
	 */
	public static String appleTVPassword = null;
	private static int finishingCounter = 0;
    /**
     * Counts 401 replies received while a password is set; check401Code resets it after the third.
     */
    private static int retryPass = 0;

	public static boolean blockForceSearch = false;
	private static boolean found = false;

	public enum AirPlayAction {
		Play("/play"),
		Stop("/stop"),
		/**
		 * Seek and Rate end in a query key, so callers append the number directly.
		 */
		Seek("/scrub?position="),
		/**
		 * A GET on "/scrub" without a position asks for the current position.
		 */
		State("/scrub"),
		Rate("/rate?value="),
		Photo("/photo"),
		playbackInfo("/playback-info");

		public final String value;

		AirPlayAction(String value) {
			this.value = value;
		}
	}

	public static enum AirPlayState {PLAYING, STOPPED, PAUSED}

	private static AirPlayState airPlayState = AirPlayState.STOPPED;
	private static AirPlayDevice selectedDevice = null;
	private static Context context = null;


	public AirPlayController(Context _context) {
        setName("AirPlayController");
	}

	@Override
	public void run() {
		LoggerWrapper.getLogger(clazz).info("AirPlay Controller started");
		try {
			jmDNS = JmDNS.create();
			// A failure creating the mDNS listener is only logged, and the port scan still runs.
			jmDNS.addServiceListener("_airplay._tcp.local.", new AirPlayJmDNSServiceListener());
		} catch (Exception e) {
			LoggerWrapper.getLogger(clazz).warn("Bad stuff happened " + e.getMessage());
		}
		try {
			LoggerWrapper.getLogger(clazz).info("Statring airplay scan.");
			int counter = 1;
			String ipPrefix = null;
			try {
				Pattern ip = Pattern.compile("([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})(\\.[0-9]{1,3})");
				Matcher matcher = ip.matcher(NetworkUtils.getLocalIpAddress());
				if(matcher.find()) {
					ipPrefix = matcher.group(1) + ".";
				} else {
					// Without a dotted address in the local IP string, the scan uses this fixed
					// prefix.
					ipPrefix = "192.168.0.";
				}
			} catch (NullPointerException e) {
				LoggerWrapper.getLogger(clazz).info("Exception in getting ip address prefix..");
			}
			while (counter <= 255) {
				// Sleeping here lets an interrupt end the scan early through InterruptedException,
				// and the monitoring loop below still starts.
				Thread.sleep(1);
				try {
					InetAddress address = InetAddress.getByName(ipPrefix + counter);
					Socket airPlayPortSocket = new Socket();
					// A host counts as an AirPlay device if a TCP connection to port 7000 succeeds
					// within 80 ms. Any failure is swallowed and the next address is tried.
					airPlayPortSocket.connect(new InetSocketAddress(address, 7000), 80);
					addDevice(new AirPlayDevice("Apple TV " + ipPrefix + counter, address, 7000), false);
					airPlayPortSocket.close();
				} catch (Exception e) {
				}
				counter++;
			}
		} catch (InterruptedException e) {
			LoggerWrapper.getLogger(clazz).info("Airplay scan exception  " + e.toString());
		}
        try {
            while (true){
                try {
                    // This iterates a copy taken under the lock, so devices added or removed meanwhile
                    // leave this pass whole.
                    Collection<AirPlayDevice> pingDevices = getDeviceList();
                    for (AirPlayDevice device : pingDevices) {
                        Thread.sleep(1);
                        InetAddress inetAddress = device.getInetAddress();
                        Socket airPlayPortSocket = new Socket();
                        try {
                            airPlayPortSocket.connect(new InetSocketAddress(inetAddress, 7000), 80);
                            // One success clears the count, so removal needs consecutive failures.
                            device.failCount = 0;
                            airPlayPortSocket.close();
                        } catch (Exception e) {
                            device.failCount++;
                        }
                        // The fourth failure in a row (count 4) removes the device from the live
                        // map.
                        if (device.failCount > 3) {
                            removeDevice(device.getId());
                        }
                    }

                    if(removedDeviceList != null) {
                        try {
                            // Revives at most one device per pass. After a removal the for-each
                            // must stop, since continuing over the modified ArrayList would throw
                            // ConcurrentModificationException.
                            for (AirPlayDevice d : removedDeviceList) {
                                Thread.sleep(1);
                                if (d != null) {
                                    InetAddress inetAddress = d.getInetAddress();
                                    Socket airPlayPortSocket = new Socket();
                                    try {
                                        airPlayPortSocket.connect(new InetSocketAddress(inetAddress, 7000), 80);
                                        airPlayPortSocket.close();
                                        addDevice(d, false);
                                        removedDeviceList.remove(d);
                                        break;
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Three seconds pass between ping passes, so a device that misses four passes in a
                // row is dropped after roughly 12 s plus probe time.
                Thread.sleep(3000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	public static boolean setSelectedDevice(String deviceId) {
		// An unknown id looks up null, which deselects the current device and returns false.
		AirPlayDevice device = deviceMap.get(deviceId);
		return setSelectedDevice(device);
	}

	private static boolean setSelectedDevice(AirPlayDevice device) {
		boolean result = true;
		// Reselecting the current device keeps its socket open.
		if (device != null && (selectedDevice == device)) {
			return true;
		}
		selectedDevice = device;
		// Another device, or none, needs a socket of its own.
		AirPlayCommands.closeSocket();
		if (selectedDevice == null) {
			result = false;
		}
		return result;
	}

	public static AirPlayDevice getSelectedDevice() {
		return selectedDevice;
	}

	public static void addDevice(AirPlayDevice deviceAdded, boolean sentByDLNAController){
		synchronized (deviceMap) {
			// Only the first add of an id logs it and registers the renderer with DLNAController;
			// later adds of the same id are ignored.
			if (!deviceMap.containsKey(deviceAdded.getId())) {
				LoggerWrapper.getLogger(clazz).info("AirPlay device added " + deviceAdded.getName());
				deviceMap.put(deviceAdded.getId(), deviceAdded);
				DLNAController.addRenderer(deviceAdded);
			}
		}
	}
	public static void removeDevice(String deviceId) {
		synchronized (deviceMap) {
			// Unknown ids are ignored. A known device is kept in removedDeviceList for revival and
			// unregistered from DLNAController.
			if (deviceMap.containsKey(deviceId)) {
				AirPlayDevice removedDevice = deviceMap.get(deviceId);
				try {
                    removedDeviceList.add(removedDevice);
				}catch (Exception e){
					e.printStackTrace();
				}
				LoggerWrapper.getLogger(clazz).info("AirPlay device removed: " + deviceId);
				deviceMap.remove(deviceId);
				DLNAController.removeRenderer(removedDevice);
			}
		}
	}

	public static ArrayList<AirPlayDevice> getDeviceList() {
		// Builds a new list on each call, filled under the map lock; its order follows HashMap
		// iteration.
		ArrayList<AirPlayDevice> list = new ArrayList<AirPlayDevice>();
		synchronized(deviceMap){
			Set<String> keys = deviceMap.keySet();
			for(String key : keys) {
				list.add(deviceMap.get(key));
			}
		}
		return list;
	}

	public static void play(MediaItem playerContentItem) {
		try {
			String url = playerContentItem.getUri();
			playerContentItem.setUri(url);
			AirDeviceResponse deviceResponse;
			// Images go through the photo upload, and every other media type is sent as a video
			// URL.
			if (playerContentItem.getMediaType() == MediaItem.MediaType.IMAGE){
				deviceResponse = AirPlayCommands.playPhotoCommand(url);
			} else{
				deviceResponse = AirPlayCommands.playCommand(url);
			}

			if (deviceResponse.getResponseCode() == 200) {
				LoggerWrapper.getLogger(clazz).info(" airplay playback success ..");
			} else {
				LoggerWrapper.getLogger(clazz).info(" airplay playback failed, The response is =  " + deviceResponse.getResponseMessage()
						+ "  & rc is  "+ deviceResponse.getResponseCode());
				// The retry code is not used here; only rate retries.
				check401Code(deviceResponse.getResponseCode());
			}

		} catch (Exception e) {
			LoggerWrapper.getLogger(clazz).warn("Airplay playback exception " + e.getMessage());
		}
	}

	public static void stopPlayback() {
		try {
			AirDeviceResponse responseHeader = AirPlayCommands.stopCommand();
			if (responseHeader.getResponseCode() == 200) {
				LoggerWrapper.getLogger(clazz).info("airplay stop action success.");
			} else {
				LoggerWrapper.getLogger(clazz).info("airplay stop action failed, response message : " + responseHeader.getResponseMessage()
								+ " & RC is " + responseHeader.getResponseCode());
				check401Code(responseHeader.getResponseCode());
			}
		} catch (Exception e) {
			LoggerWrapper.getLogger(clazz).warn("airplay stop action exception " + e.getMessage());
		}
	}

	public static void getPlayState(Handler handler) {
		try {

			AirDeviceResponse response = AirPlayCommands.statusCommand();

			if (response.getResponseCode() == 200) {
				Map<String, String> parms = response.getContentParameterMap();
				// Values arrive as decimal seconds and are truncated, e.g. "12.7" becomes 12. A
				// missing or bad duration throws and no message is sent, while a bad position
				// falls back to 0.
				int duration = Float.valueOf(parms.get("duration")).intValue();
				String strCurrentPos = parms.get("position");
				int currentPos = 0;
				try {
					currentPos = Float.valueOf(strCurrentPos).intValue();
				} catch (Exception e) {
				}
				// The current position fills both the relative and absolute time fields; the track
				// number is 0 and the URI is empty.
				PositionInfo positionInfo = new PositionInfo(0,
						ModelUtil.toTimeString(duration),
						"",
						ModelUtil.toTimeString(currentPos),
						ModelUtil.toTimeString(currentPos)
				);
				if (handler != null) {
					Message m = new Message();
					// The handler receives message code 14 with the PositionInfo as obj.
					m.what = 14;
					m.obj = positionInfo;
					handler.sendMessage(m);
				}
			} else {
				LoggerWrapper.getLogger(clazz).info("Airplay getstate failed r: "+response.getResponseMessage()+" & c "+response.getResponseCode());
			}
		} catch (Exception e) {
			LoggerWrapper.getLogger(clazz).warn("airplay playback state exception " + e.getMessage());
		}
	}

	public static void seek(int newPosition) {
		try {
			LoggerWrapper.getLogger(clazz).info("Airplay seek ");
			// The int is widened to double, e.g. 30 is sent as "/scrub?position=30.0".
			AirDeviceResponse response = AirPlayCommands.seekCommand(newPosition);
			if (response.getResponseCode() == 200) {
				LoggerWrapper.getLogger(clazz).info("airplay seek success.");
			} else {
				LoggerWrapper.getLogger(clazz).info("airplay seek failed " + response.getResponseMessage()+" & c : "+response.getResponseCode());
				check401Code(response.getResponseCode());
			}
		} catch (Exception e) {
			LoggerWrapper.getLogger(clazz).warn("airplay seek exce " + e.getMessage());
		}
	}

	public static boolean isPaused() {
		// Reflects only the last successful rate call or setAirPlayState; it does not query the
		// device.
		if(airPlayState == AirPlayState.PAUSED) return true; return false;
	}

	/**
	 * pause true sends rate 0 (pause). False sends rate 1 (resume). Up to 2 retries follow.
	 */
	public static void pause(boolean pause, Handler handler) {
		rate(pause, 2);
	}

	private static void rate(boolean pause, int count) {
		try {
			LoggerWrapper.getLogger(clazz).info("starting airplay pause action "+pause);
			double rate;
			if(pause){
				rate = 0.0;
			}else {
				rate = 1.0;
			}

			AirDeviceResponse response = AirPlayCommands.rateCommand(rate);
			if (response.getResponseCode() == 200) {
				LoggerWrapper.getLogger(clazz).info("airplay pause success");
				// The stored state changes only on a 200 reply.
				if (rate == 0.0) {
					airPlayState = AirPlayState.PAUSED;
				} else {
					airPlayState = AirPlayState.PLAYING;
				}
			} else {
				LoggerWrapper.getLogger(clazz).info("airplay pause failed resp " + response.getResponseMessage() + " & respcode "+response.getResponseCode());
				int retryCode = check401Code(response.getResponseCode());
				// Every non-200 reply except a password request (code 0) is retried after 400 ms.
				// With count 2 from pause, that allows at most three attempts, made with count 2,
				// 1 and 0.
				if(count > 0 && retryCode != 0) {
					LoggerWrapper.getLogger(clazz).info("Retrying pause/resume  400ms " + count + " tries left");
					SystemClock.sleep(400);
					rate(pause, count - 1);

				} else {
					LoggerWrapper.getLogger(clazz).info("finish retries.");
				}
			}
		} catch (Exception e) {
			LoggerWrapper.getLogger(clazz).warn("AirplayController pause excep " + e.getMessage());
		}
	}

	public static void setAirPlayState(AirPlayState airPlayStateToSet) {
		airPlayState = airPlayStateToSet;
	}

	public static AirPlayState getAirPlayState() {
		return airPlayState;
	}
    static int pauseCounter = 0;

	/**
	 * return 0 for password dialog.
	 * 1 for retry after rebuilding the connection
	 * 2 when the response is not 401
	 * @param rc
	 * @return
	 */
	private static int check401Code(int rc) {

		// retryPass counts 401s seen while a password is set. The first three each close the
		// socket and return 1, and the fourth returns 0 and resets the count, as does any 401 when
		// no password is set.
		if(rc == 401 && (appleTVPassword == null || retryPass>=3)){
			LoggerWrapper.getLogger(clazz).warn("Asking for AirPlay password");
            retryPass = 0;
			return 0;
		}
        // rebuild connection.
		if(rc == 401 && (retryPass < 3)){
			// Closing the socket makes executeCommand open a fresh one on the next command.
			AirPlayCommands.closeSocket();
			retryPass += 1;
			return 1;
		}

		// Any non-401 code returns 2.
		return 2;
	}

	private long pausedTime = 0L;

}
