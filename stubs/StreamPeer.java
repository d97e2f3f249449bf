/*
 * Stand-in for the peer offering the _litchistream._tcp. service (the remote controller's app, not
 * in this tree). Listens on 127.0.0.1, serves one connection in TelemetryConnectionTask's framing
 * (int32 LE size counting the type byte, type byte, payload), then exits: an INFO packet (type 2),
 * then the H.264 Annex-B file in type-0 packets of 2048 bytes, each followed by an OSD packet
 * (type 1, 81 bytes) from the properties (keys as in OsdData; missing ones are 0).
 *
 *   java stubs/StreamPeer.java PORT [h264file] [osd.properties] [displayMode videoType aspectMode]
 *
 * PORT 0 picks a free port; it prints "listening on 127.0.0.1:PORT". Defaults: stubs/sample.h264
 * stubs/osd.properties 1 0 0. In a test: new StreamPeer(serverSocket, h264, properties, 1, 0, 0)
 * .run() serves one connection.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.Arrays;
import java.util.Properties;

public class StreamPeer implements Runnable {
    // OSD fields in packet order; types: float, short, double, boolean byte, long
    static final String[] KEYS = {"velocityX", "velocityY", "velocityZ", "gpsCount", "batteryLevel",
            "uplinkSignal", "downlinkSignal", "altitude", "distance", "homeLatitude", "homeLongitude",
            "rcLatitude", "rcLongitude", "heading", "recording", "recordTime", "flightDistance"};
    static final String TYPES = "fffssssffddddfbld";

    final ServerSocket server;
    final byte[] video;
    final Properties osd;
    final int[] info;

    public StreamPeer(ServerSocket server, byte[] video, Properties osd, int... info) {
        this.server = server;
        this.video = video;
        this.osd = osd;
        this.info = info;
    }

    public static void main(String[] args) throws IOException {
        Properties osd = new Properties();
        try (Reader in = Files.newBufferedReader(Path.of(args.length > 2 ? args[2] : "stubs/osd.properties"))) {
            osd.load(in);
        }
        int[] info = args.length > 5
                ? Arrays.stream(args, 3, 6).mapToInt(Integer::parseInt).toArray() : new int[]{1, 0, 0};
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        new StreamPeer(server, Files.readAllBytes(Path.of(args.length > 1 ? args[1] : "stubs/sample.h264")), osd, info).run();
        server.close();
    }

    // Serves one connection, then waits for the app to close its side.
    @Override
    public void run() {
        try (Socket socket = server.accept()) {
            OutputStream out = socket.getOutputStream();
            out.write(packet(2, ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(info[0]).putInt(info[1]).putInt(info[2]).array()));
            for (int i = 0; i < video.length; i += 2048) {
                out.write(packet(0, Arrays.copyOfRange(video, i, Math.min(video.length, i + 2048))));
                out.write(packet(1, osd(osd)));
            }
            out.flush();
            socket.shutdownOutput();
            socket.getInputStream().transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] packet(int type, byte[] payload) {
        return ByteBuffer.allocate(5 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(payload.length + 1).put((byte) type).put(payload).array();
    }

    public static byte[] osd(Properties p) {
        ByteBuffer b = ByteBuffer.allocate(81).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < KEYS.length; i++) {
            String v = p.getProperty(KEYS[i], "0");
            switch (TYPES.charAt(i)) {
                case 'f' -> b.putFloat(Float.parseFloat(v));
                case 's' -> b.putShort(Short.parseShort(v));
                case 'd' -> b.putDouble(Double.parseDouble(v));
                case 'b' -> b.put((byte) (Boolean.parseBoolean(v) ? 1 : 0));
                default -> b.putLong(Long.parseLong(v));
            }
        }
        return b.array();
    }
}
