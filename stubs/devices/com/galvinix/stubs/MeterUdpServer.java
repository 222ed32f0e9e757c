/*
 * Stand-in for the meter's UDP side (a device): serves Meter's frames on 127.0.0.1. Every request
 * starts with the token (the path of the udp:// address, hex) that SatUdpConn puts before it.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.galvinix.stubs.MeterUdpServer -Dexec.args="PORT TOKEN"
 */
package com.galvinix.stubs;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class MeterUdpServer implements Runnable {
    final Meter meter;
    final DatagramSocket socket;
    final byte[] token;

    public MeterUdpServer(Meter meter, int port, String token) throws Exception {
        this.meter = meter;
        this.token = Meter.hex(token);
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    /** The address to put in the QR code. */
    public String address() {
        return "udp://127.0.0.1:" + socket.getLocalPort() + "/" + Meter.hex(token);
    }

    public Thread start() {
        Thread t = new Thread(this, "meter-udp");
        t.setDaemon(true);
        t.start();
        return t;
    }

    @Override
    public void run() {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                byte[] got = Arrays.copyOf(p.getData(), p.getLength());
                if (got.length < token.length || !Arrays.equals(Arrays.copyOf(got, token.length), token))
                    continue;
                byte[] reply = meter.handle(Arrays.copyOfRange(got, token.length, got.length));
                socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
            } catch (Exception e) {
                if (!socket.isClosed())
                    e.printStackTrace();
            }
        }
    }

    public void close() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        MeterUdpServer server = new MeterUdpServer(Meter.load(new File("stubs")), Integer.parseInt(args[0]), args[1]);
        System.out.println(server.address());
        server.run();
    }
}
