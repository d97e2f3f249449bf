/*
 * Opens a TCP connection to the host and port of a resolved network service, stores the socket and
 * its 4096-byte buffered streams on the fragment, and reads framed packets into the fragment's
 * inData buffer until the peer closes. Each complete packet is cut out of the buffer and
 * dispatched by its type byte. Video payloads go to MessageDispatcher's video handler, OSD
 * payloads become an OsdData event on the EventBus, and INFO payloads set the fragment's display,
 * video and aspect modes. invoke blocks for the whole connection. It posts status 2 once connected
 * and status 0 when reading ends or fails.
 */
package app.cardboard;

import android.location.Location;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mibelio.litchi.vue.FirstFragment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.DataFormatException;

import org.greenrobot.eventbus.EventBus;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class TelemetryConnectionTask extends Lambda implements Function0 {
    public final NsdServiceInfo serviceInfo;
    public final FirstFragment fragment;

    public TelemetryConnectionTask(NsdServiceInfo serviceInfo, FirstFragment fragment) {
        // Arity 0 matches Function0, whose invoke takes no arguments.
        super(0);
        this.serviceInfo = serviceInfo;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        try {
            int port = this.serviceInfo.getPort();
            InetAddress host = this.serviceInfo.getHost();
            Intrinsics.checkNotNullExpressionValue(host, "serviceInfo.host");
            // The socket is stored on the fragment before connect, so the catch block can close it
            // even if connecting fails.
            this.fragment.socket = new Socket();
            Socket socket = this.fragment.socket;
            socket.setKeepAlive(true);
            Log.d(this.fragment.logTag, "connecting...");
            socket.connect(new InetSocketAddress(host, port));
            Log.d(this.fragment.logTag, "connected...");
            this.fragment.socketInput = new BufferedInputStream(socket.getInputStream(), 4096);
            this.fragment.socketOutput = new BufferedOutputStream(socket.getOutputStream(), 4096);
            byte[] data = new byte[4096];
            EventBus.getDefault().post(new FirstFragment.UPDATE_CONNECTION_STATUS(2));
            while (true) {
                InputStream socketInput = this.fragment.socketInput;
                // Each read asks for no more than the space left in inData, so the put below
                // cannot overflow it. A negative count means end of stream and leaves the outer
                // loop.
                int thisRead = socketInput.read(data, 0, Math.min(data.length, this.fragment.inData.remaining()));
                if (thisRead < 0) {
                    break;
                }
                this.fragment.inData.put(data, 0, thisRead);
                FirstFragment fragment = this.fragment;
                // each packet: 4-byte size, 1-byte type, then size - 1 payload bytes
                while (fragment.inData.position() >= 4) {
                    int packetSize = fragment.inData.getInt(0);
                    // A size of 0 or less, or one that could never fit beside its 4-byte header,
                    // cannot be framed. All buffered bytes are dropped, and parsing restarts with
                    // the next read.
                    if (packetSize <= 0 || packetSize > fragment.inData.capacity() - 4) {
                        Log.d(fragment.logTag, "invalid data, clearing inData buffer");
                        ((Buffer) fragment.inData).clear();
                    } else if (fragment.inData.position() >= packetSize + 4) {
                        // Example: packetSize 10 needs 14 buffered bytes. The type byte is at
                        // index 4 and the 9 payload bytes are at 5..13. The absolute position
                        // moves are undone so that position keeps marking the end of buffered
                        // data.
                        int oldPosition = fragment.inData.position();
                        ((Buffer) fragment.inData).position(4);
                        byte packetType = fragment.inData.get();
                        byte[] packet = new byte[(packetSize - 1)];
                        fragment.inData.get(packet, 0, packet.length);
                        ((Buffer) fragment.inData).position(oldPosition);
                        // shift the remaining bytes to the start of the buffer
                        ByteBuffer buffer = fragment.inData;
                        int j = 0;
                        // Compacts the buffer. Example: a 14-byte frame with position 20 moves
                        // bytes 14..19 to 0..5, zeroes the old slots and sets position to 6, so
                        // the inner loop can look for another frame.
                        for (int i = packetSize + 4; i < buffer.position(); i++) {
                            buffer.put(j, buffer.get(i));
                            buffer.put(i, (byte) 0);
                            j++;
                        }
                        ((Buffer) buffer).position(j);
                        if (packetType == 0) {
                            // The payload goes as message.obj with its length in arg1.
                            // MessageDispatcher.videoHandler must already exist when video
                            // arrives.
                            Handler videoHandler = MessageDispatcher.videoHandler;
                            Message message = videoHandler.obtainMessage();
                            message.obj = packet;
                            message.arg1 = packet.length;
                            videoHandler.sendMessage(message);
                        } else if (packetType == 1) {
                            // The last OSD field is a double at offset 73, so a packet needs 73 +
                            // 8 = 81 bytes. The frame is already removed from inData, so continue
                            // only moves on to the next buffered packet.
                            if (packet.length < 81) {
                                Log.d(fragment.logTag, "invalid data, dropping short OSD packet");
                                continue;
                            }
                            // The layout is little-endian. It has floats at 0, 4 and 8, shorts at
                            // 12 to 18, floats at 20 and 24, home latitude and longitude at 28 and
                            // 36, and remote-controller latitude and longitude at 44 and 52. A
                            // float follows at 60, then a flag at 64 that is true only when it
                            // equals 1, a long at 65 and a double at 73.
                            ByteBuffer packetBuffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                            Location lastRealHomeLocation = new Location("vue");
                            lastRealHomeLocation.setLatitude(packetBuffer.getDouble(28));
                            lastRealHomeLocation.setLongitude(packetBuffer.getDouble(36));
                            Location currentRCLocation = new Location("vue");
                            currentRCLocation.setLatitude(packetBuffer.getDouble(44));
                            currentRCLocation.setLongitude(packetBuffer.getDouble(52));
                            EventBus.getDefault().post(new FirstFragment.UPDATE_OSD(new OsdData(packetBuffer.getFloat(0), packetBuffer.getFloat(4), packetBuffer.getFloat(8), packetBuffer.getShort(12), packetBuffer.getShort(14), packetBuffer.getShort(16), packetBuffer.getShort(18), packetBuffer.getFloat(20), packetBuffer.getFloat(24), lastRealHomeLocation, currentRCLocation, packetBuffer.getFloat(60), packetBuffer.get(64) == ((byte) 1), packetBuffer.getLong(65), packetBuffer.getDouble(73))));
                        } else if (packetType == 2) {
                            // INFO holds three little-endian ints (display mode, video type,
                            // aspect mode), so it needs 12 bytes.
                            if (packet.length < 12) {
                                Log.d(fragment.logTag, "invalid data, dropping short INFO packet");
                                continue;
                            }
                            ByteBuffer infoBuffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                            fragment.displayMode = infoBuffer.getInt(0);
                            fragment.videoType = infoBuffer.getInt(4);
                            fragment.aspectMode = infoBuffer.getInt(8);
                            Log.d(fragment.logTag, "rcv stream INFO newCamMode=" + fragment.videoType);
                        } else {
                            Log.d(fragment.logTag, "unknown pkt type: " + packetType);
                            // An unknown type ends the connection. The exception reaches the catch
                            // block, which closes the socket and posts status 0.
                            throw new DataFormatException();
                        }
                    } else {
                        break;
                    }
                }
            }
            // This is the normal end of stream. Both streams and the socket are closed, and the
            // fragment's socket is cleared before the disconnected status and visibility events
            // are posted.
            this.fragment.socketInput.close();
            this.fragment.socketOutput.close();
            this.fragment.socket.close();
            this.fragment.socket = null;
            System.out.println("connection ended");
            EventBus.getDefault().post(new FirstFragment.UPDATE_CONNECTION_STATUS(0));
            EventBus.getDefault().post(new FirstFragment.FabVisibilityEvent());
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Any failure, I/O or DataFormatException included, closes the socket (and with it
            // both streams) and posts status 0 as the orderly close does, then leaves invoke as
            // the original throwable, not wrapped.
            Socket socket = this.fragment.socket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closing) {
                    thrown.addSuppressed(closing);
                }
                this.fragment.socket = null;
            }
            EventBus.getDefault().post(new FirstFragment.UPDATE_CONNECTION_STATUS(0));
            EventBus.getDefault().post(new FirstFragment.FabVisibilityEvent());
            throw sneakyThrow(thrown);
        }
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable propagates
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
