/*
 * Carries the app's messages over UDP to one server named by a URI string, as one of the
 * connection kinds behind SatMsgManager.ConnInterface. The constructor takes the host, the port
 * and a hex token from the URI. open creates the socket, resolves the host and reports the result
 * to the caller's Handler as a message with what 0 and arg1 1 or 0. send puts the token in front
 * of each payload and first drains one waiting reply. recv polls with a 2 ms timeout and returns
 * null when nothing arrives. close reports a disconnect through the same Handler, so open must run
 * before the other calls.
 */
package com.galvinix.galvinix;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;

public class SatUdpConn implements SatMsgManager.ConnInterface {
    private static final String TAG = "SatUdpConn";
    /**
     * Set only by a successful open and cleared by close; getConnStatus reports it.
     */
    boolean connected = false;

    Handler handler;
    String server;
    int port;
    /**
     * Bytes decoded from the URI path, e.g. path "/0a1f" gives {0x0a, 0x1f}; they are sent ahead
     * of every payload.
     */
    byte [] token;
    DatagramSocket socket;
    InetAddress serverAddress;

    SatUdpConn(String ipStr) {
        URI ipaddr = null;
        try {
            ipaddr = new URI(ipStr);
            Log.w(TAG, ipaddr.getHost() + ipaddr.getPort() + ipaddr.getPath());
            server = ipaddr.getHost();
            // java.net.URI gives -1 when the string has no port.
            port = ipaddr.getPort();
            // the url path carries the token as a hex string; with no path the token is empty
            String tokenStr = ipaddr.getPath().replaceFirst("^/", "");
            token = hexStringToByte(tokenStr);
        } catch (URISyntaxException e) {
            // On a malformed string, server and token stay null and port stays 0.
            e.printStackTrace();
        }
    }

    public static byte[] hexStringToByte(String hex) {
        // Two hex digits make one byte, and an odd trailing digit is dropped. Example: "0a1f"
        // gives h=0, l=10 → 10, then h=16, l=15 → 31.
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        int l = 0;
        int h = 0;
        for (int i = 0; i < len; i++) {
            h = (toByte(achar[i * 2]) << 4);
            l = (toByte(achar[i * 2 + 1]));
            result[i] = (byte) (h | l);
        }
        return result;
    }

    private static byte toByte(char c) {
        // A digit's index in the lowercase digit string is its value, e.g. 'c' gives 12.
        return (byte) "0123456789abcdef".indexOf(c);
    }

    @Override
    public int open(Handler handler_in) {
        this.handler = handler_in;
        Log.w(TAG, "open");
        try {
            socket = new DatagramSocket();
            // a string that was no URI with a host names no server (getByName would give loopback)
            if (server == null)
                throw new UnknownHostException("no server");
            serverAddress = InetAddress.getByName(server);
            Log.w(TAG, "server " +server + " port " + port);
            // The timeout is in milliseconds, so recv returns almost at once when no datagram is
            // waiting.
            socket.setSoTimeout(2);
            connected = true;
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            socket.close();
        }

        // Status is reported whether or not open succeeded: arg1 carries the outcome, and the
        // return value is 0 either way.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = connected ? 1 : 0;
        handler_in.sendMessage(msg);

        return 0;
    }

    @Override
    public void send(byte[] buf) {
        // token is prepended to every packet
        byte [] tmp = new byte[buf.length + token.length];
        System.arraycopy(token, 0, tmp, 0, token.length);
        System.arraycopy(buf, 0, tmp, token.length, buf.length);

        DatagramPacket p = new DatagramPacket(tmp, tmp.length, serverAddress, port);
        Log.w(TAG, "send:" + SatBleConn.bytesToHexString(tmp));

        // Reads off one stale datagram so that a later recv sees the reply to this packet.
        if (recv() != null) {
            Log.e(TAG, "recv buf not empty");
        }
        try {
            socket.send(p);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] recv() {
        // DatagramSocket cuts a datagram longer than 1024 bytes to that size.
        byte [] recvBuf = new byte[1024];
        DatagramPacket p = new DatagramPacket(recvBuf, recvBuf.length);
        try {
            socket.receive(p);
            if (p.getLength() <= 0)
                return null;

            byte [] returnBuf = new byte[p.getLength()];
            System.arraycopy(p.getData(), 0, returnBuf, 0, p.getLength());
            Log.w(TAG, "recv(" + p.getLength() + "):" + SatBleConn.bytesToHexString(returnBuf));
            return returnBuf;
        } catch (IOException e) {
            // A 2 ms timeout also lands here, so null means no data.
            return null;
        }
    }

    @Override
    public void close() {
        socket.close();
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = 0;
        connected = false;
        // Uses the Handler stored by open.
        handler.sendMessage(msg);
    }

    @Override
    public boolean onReceive(Context context, Intent intent) {
        // This connection does not use broadcast intents.
        return  false;
    }

    @Override
    public boolean getConnStatus() {
        return  connected;
    }
}
