/*
 * Sends AirPlay control requests to the selected device and reads back its replies. Video, rate,
 * seek, status, stop and playback-info commands go through executeCommand, which writes a
 * hand-built HTTP/1.1 request over one shared static socket and parses the reply in getResponse.
 * Photos instead travel as an HTTP PUT on a separate HttpURLConnection. When a reply carries
 * WWW-Authenticate, its realm and nonce are kept in static fields. Later requests use them to
 * build a Digest Authorization header whenever AirPlayController.appleTVPassword is set, and both
 * stay null until such a challenge has been read.
 */
package com.calbeza.airplay;

import com.calbeza.log.LoggerWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;

public class AirPlayCommands {

	private static final Class<?> clazz = AirPlayCommands.class;
	/**
	 * Shared by every socket command; executeCommand opens it lazily and reopens it once it is
	 * closed.
	 */
	private static Socket socket;
	/**
	 * Realm and nonce come from the latest WWW-Authenticate header parsed by getResponse, and
	 * makeAuthorization reads them.
	 */
	private static String realm;
	private static String nonce;
	/**
	 * Assigned by startEventSubscription only while it is null.
	 */
	public static StatusTask mStatusTask = null;

	/**
	 * Close the socket
	 */
	public static void closeSocket() {
		// Only closes the socket: the field keeps the closed socket, which executeCommand detects
		// through isClosed and replaces. Close failures are ignored.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Start the event subscription
	 */
	public static void startEventSubscription() {
		// A task is created and started only while none is stored, so repeated calls reuse the
		// first one.
		if (mStatusTask == null) {
			mStatusTask = new StatusTask();
			mStatusTask.start();
		}
	}


	public static class StatusTask extends Thread {

		@Override
		public void run() {
			// Thread.run does nothing when no Runnable was given, so the task thread ends as soon
			// as it starts.
			super.run();
		}
	}

	/**
	 * Play command for video url
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static AirDeviceResponse playCommand(String url) throws IOException {
		// The media URL is passed as the body's Content-Location, so this is a "POST /play"
		// request with a body.
		return executeCommand("POST", AirPlayController.AirPlayAction.Play.value, url);
	}

	/**
	 * Play command for photo urls
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static AirDeviceResponse playPhotoCommand(String url) throws IOException {
		// The URL is treated as remote and fetched over HTTP.
		return playPhotoCommand(url,false);

	}
	/**
	 * Play command for photo urls
	 * @param url
	 * @return
	 * @throws IOException
	 */
	public static AirDeviceResponse playPhotoCommand(String url, boolean isLocal) throws IOException {
		return executePhotoCommand(url,isLocal);

	}

	/**
	 * Rate command
	 * @param rate
	 * @return
	 * @throws IOException
	 */
	public static AirDeviceResponse rateCommand(double rate) throws IOException {
		// The double is appended in Java's string form, so rate 0 gives "/rate?value=0.0".
		return executeCommand("POST", AirPlayController.AirPlayAction.Rate.value + rate);
	}
	/**
	 * Seek command
	 */
	public static AirDeviceResponse seekCommand(double position) throws IOException {
		// Likewise position 30 becomes "/scrub?position=30.0".
		return executeCommand("POST", AirPlayController.AirPlayAction.Seek.value + position);
	}

	/**
	 * Status command
	 * @return
	 * @throws IOException
	 */
	public static AirDeviceResponse statusCommand()  throws IOException {
		// AirPlayController.getPlayState reads the reply's content parameters "duration" and
		// "position".
		return executeCommand("GET", AirPlayController.AirPlayAction.State.value);
	}

	/**
	 * Stop command
	 * @return
	 * @throws IOException
	 */
	public static AirDeviceResponse stopCommand() throws IOException {
		return executeCommand("POST", AirPlayController.AirPlayAction.Stop.value);
	}

	/**
	 * To get playback info
	 * @return
	 * @throws IOException
	 */
	public static AirDeviceResponse playbackInfoCommand()  throws IOException {
		return executeCommand("GET", AirPlayController.AirPlayAction.playbackInfo.value);
	}

    public static AirDeviceResponse getCurrentStat() throws IOException{
        // Sends the same GET /playback-info request as playbackInfoCommand.
        return executeCommand("GET",AirPlayController.AirPlayAction.playbackInfo.value);
    }

	public static AirDeviceResponse executeCommand(String action, String actionParm) {
		// The null URL leaves out Content-Length and the body.
		return executeCommand(action, actionParm, null);
	}

	/**
	 * Opens the socket to the selected device on first use and reuses it while it stays open. A
	 * null action writes nothing and only reads a response. On IOException, opening the socket
	 * included, the error is rethrown unchecked.
	 */
	public static AirDeviceResponse executeCommand(String action, String actionParm, String url) {
		AirPlayDevice d = AirPlayController.getSelectedDevice();
		if (socket == null || socket.isClosed()) {
			try {
				socket = new Socket(d.getInetAddress(), d.getPort());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		try {
			// A fresh reader and writer wrap the same socket streams on every call.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			if (action != null) {
				String payload = constructHeader(action, actionParm, url);
				// The extra newline ends the header block. Without a URL the header already ends
				// in one newline, so this adds the blank line that closes the request.
				out.write(payload + "\n");
				out.flush();
			}
			return getResponse(in);
		} catch (IOException e) {
			LoggerWrapper.getLogger(clazz).warn("Error playing content: " + e.getMessage());
			// Closing and clearing the socket makes the next command open a fresh connection.
			closeSocket();
			socket = null;
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	private static AirDeviceResponse executePhotoCommand(String url, boolean isLocal) {
		// Stays null unless the upload and the reply read both complete, so callers get null on
		// any failure.
		AirDeviceResponse response = null;
		AirPlayDevice d = AirPlayController.getSelectedDevice();
		String payloadUrl = "http://" + d.getInetAddress().getHostAddress() + ":" + d.getPort() + AirPlayController.AirPlayAction.Photo.value;
        HttpURLConnection con;
        long totalLength = 0;
		InputStream source = null;
        try {
        	if(!isLocal) {
        		con = (HttpURLConnection) (new URL(url).openConnection());
        		con.setConnectTimeout(3000);
        		con.setReadTimeout(10000);
        		con.setDoOutput(false);
        		con.connect();
        		// getContentLength gives -1 when the server sends no length, and that value is
        		// copied into the PUT header.
        		totalLength = con.getContentLength() ;
				source = con.getInputStream();
        	}else{
				url = URLDecoder.decode(url.split(":4242/")[1]);
				LoggerWrapper.getLogger(clazz).info("local: "+url);
        		File file = new File(url);
				totalLength = file.length();
				source = new FileInputStream(file);
			}
            con = (HttpURLConnection) new URL(payloadUrl).openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setRequestMethod("PUT");
            con.setConnectTimeout(3000);
            con.setReadTimeout(10000);
            con.setRequestProperty("User-Agent", "MediaControl/1.0");
            con.setRequestProperty("X-Apple-Transition", "None");
            con.setRequestProperty("Content-Length", "" + totalLength);
            if(AirPlayController.appleTVPassword != null){
                // The photo digest covers the PUT method and the "/photo" URI.
                con.setRequestProperty("Authorization", makeAuthorization(AirPlayController.appleTVPassword, "PUT", "/photo"));
            }
            con.connect();
            OutputStream photoOutput = con.getOutputStream();
            byte[] buffer = new byte[133376];
			int chunkLength;
			// Copies the whole source in buffer-sized chunks, flushing after each one, until read
			// returns -1.
			while ((chunkLength = source.read(buffer)) != -1) {
				photoOutput.write(buffer, 0, chunkLength);
				photoOutput.flush();
			}
			photoOutput.flush();
			photoOutput.close();
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String l;
			// The reply body is only logged and has no effect on the returned response.
			while ((l = in.readLine()) != null) {
				LoggerWrapper.getLogger(clazz).info("l: " + l);
			}
			in.close();
			// An empty response object marks success.
			response = new AirDeviceResponse();

		}catch (Exception e){
			LoggerWrapper.getLogger(clazz).warn("Error sending photo: " + e.getMessage());
		}finally{
			// The source stream is closed whether or not the upload succeeded.
			if (source != null) {
				try {
					source.close();
				} catch (IOException e) {
				}
			}
		}

        return response;
	}

	/**
	 * Create header for given input
	 * @param action
	 * @param actionParm
	 * @param url
	 * @return
	 */
	public static String constructHeader(String action, String actionParm, String url) {
		// Builds the request line and headers with bare "\n" line endings, e.g. "POST /play
		// HTTP/1.1\nUser-Agent: MediaControl/1.0\n".
		String payloadHdr = String.format("%s %s HTTP/1.1\nUser-Agent: MediaControl/1.0\n", action, actionParm);
		if(AirPlayController.appleTVPassword != null){
			// The digest names "/play" as the URI whatever actionParm is.
			payloadHdr += "Authorization: " + makeAuthorization(AirPlayController.appleTVPassword, action, "/play") + "\n";
		}
		String payload = payloadHdr;
		if (url != null) {
			String body = "Content-Location: " + url + "\n";
			body += "Start-Position: 0,000000\n";
			payload = payloadHdr + "Content-Length: " + body.length() + "\n\n" + body;
		}
		return payload;
	}

	/**
	 * Parse the response
	 * @param in
	 * @return
	 */
	private static AirDeviceResponse getResponse(BufferedReader in) {
		String line = null;
		StringBuffer responseHeader = new StringBuffer();
		StringBuffer content = null;
		int contentLength = 0;
		try {
			// Header lines are collected up to the first blank line or the end of the stream, so
			// an empty stream yields an empty header.
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("")) {
					break;
				} else {
					responseHeader.append(line).append("\n");
				}
			}
			if (responseHeader.indexOf("Content-Length:") != -1) {
				int start = responseHeader.indexOf("Content-Length:") + "Content-Length:".length();
				int end = responseHeader.indexOf("\n", start);
				// Takes the text after "Content-Length:" up to the end of that line. A non-numeric
				// value throws, and the method then returns null.
				contentLength = Integer.parseInt(responseHeader.substring(start, end).trim());
			}
            if (responseHeader.indexOf("WWW-Authenticate:") != -1) {
                int realmStart = responseHeader.indexOf("realm=");
                int nonceStart = responseHeader.indexOf("nonce=");
                // The realm runs to the next comma and the nonce to the end of its line, with
                // quotes removed. For WWW-Authenticate: Digest realm="AirPlay", nonce="abc" the
                // stored values are AirPlay and abc.
                realm = responseHeader.substring(realmStart + "realm=".length(),
                        responseHeader.indexOf(",", realmStart)).trim().replace("\"", "");
                nonce = responseHeader.substring(nonceStart + "nonce=".length(),
                        responseHeader.indexOf("\n", nonceStart)).trim().replace("\"", "");
            }
			if (contentLength > 0) {
				int totalBytesRead = 0;
				int bytesRead;
				// Reads until contentLength characters have arrived or the stream ends; the count
				// is in decoded chars, not bytes.
				content = new StringBuffer(contentLength);
				char[] cbuf = new char[1024];
				do {
					bytesRead = in.read(cbuf);
					if (bytesRead != -1) {
						totalBytesRead += bytesRead;
						content.append(cbuf, 0, bytesRead);
					}
				} while (bytesRead != -1 && totalBytesRead < contentLength);
			}

			// Content is null when no positive Content-Length was given.
			return new AirDeviceResponse(responseHeader.toString(), content == null ? null : content.toString());
		} catch (Exception e) {
			LoggerWrapper.getLogger(clazz).warn("Error parsing response: " + e.getMessage());
		}
		return null;
	}

	private static String makeAuthorization(String pass, String type, String uri){
		String url = "";
		// The uri field is left out of the header when uri is null.
		if(uri != null)
			url = "uri=\"" + uri + "\", ";
		// HTTP Digest without qop: response = MD5(HA1:nonce:HA2), where HA1 =
		// MD5(AirPlay:realm:password) and HA2 = MD5(method:uri). It uses the realm and nonce last
		// stored by getResponse.
		String HA1 = md5Digest("AirPlay:" + realm + ":" + pass);
		String HA2 = md5Digest(type + ":" + uri);
		String response = md5Digest(HA1 + ":" + nonce + ":" + HA2);
		return "Digest username=\"AirPlay\", " + "realm=\"" + realm + "\", " + "nonce=\"" + nonce + "\", " + url + "response=\"" + response + "\"";
	}

    /**
     * Produce a 32 character hashcode for the passed String.
     *
     * @param src The String to be hashed.
     * @return A 32 character hex String representing the hashcode.
     */
    protected static String md5Digest(String src) {

        byte[] uniqueKey;
        try {
            uniqueKey = src.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            uniqueKey = src.getBytes();
        }


        char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        MessageDigest algorithm;
        byte[] hash;
        String hashString = null;
        try {
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(uniqueKey);
            hash = algorithm.digest();
            char buf[] = new char[hash.length * 2];
            int newIdx = 0;
            for (byte aHash : hash) {
                // Each byte becomes two lowercase hex digits, high nibble first. The mask drops
                // the sign bits, so byte -91 (0xA5) yields "a5", and 16 MD5 bytes give 32
                // characters.
                buf[newIdx++] = hex[aHash >>> 4 & 0x0f];
                buf[newIdx++] = hex[aHash & 0x0f];
            }
            hashString = new String(buf);

        } catch (Exception e) {
            LoggerWrapper.getLogger(clazz).error("", e);
        }

        // Null if the MD5 algorithm could not be obtained.
        return hashString;
    }

}
