/*
 * Records one UDP flow: the outbound socket, the byte template for building reply packets, the
 * ipLength passed along with it, and the time traffic was last seen. UdpRelayTask updates
 * lastActivity from its coroutine, so the field is volatile. The task also reads it to end the
 * session after a minute of idle time.
 */
package app.filter;

import java.net.DatagramSocket;
import java.util.Arrays;

import kotlin.jvm.internal.Intrinsics;

public final class UdpSession {
    public final DatagramSocket socket;
    public final byte[] packetTemplate;
    public final int ipLength;
    public volatile long lastActivity;

    public UdpSession(DatagramSocket socket, byte[] packetTemplate, int ipLength) {
        long lastActivity = System.currentTimeMillis();
        this.socket = socket;
        this.packetTemplate = packetTemplate;
        this.ipLength = ipLength;
        this.lastActivity = lastActivity;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UdpSession)) {
            return false;
        }
        UdpSession udpSession = (UdpSession) obj;
        // Intrinsics.areEqual on arrays compares references, so sessions whose templates are equal
        // but distinct arrays compare unequal.
        if (!Intrinsics.areEqual(this.socket, udpSession.socket)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.packetTemplate, udpSession.packetTemplate)) {
            return false;
        }
        if (this.ipLength != udpSession.ipLength) {
            return false;
        }
        // lastActivity takes part in equality and hashing, so both results change whenever traffic
        // refreshes it.
        return this.lastActivity == udpSession.lastActivity;
    }

    @Override
    public final int hashCode() {
        // Fields are folded in the usual multiply-by-31 scheme, starting from the socket's hash.
        return Long.hashCode(this.lastActivity) + ((Integer.hashCode(this.ipLength) + ((Arrays.hashCode(this.packetTemplate) + (this.socket.hashCode() * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UdpSession(socket=");
        sb.append(this.socket);
        sb.append(", pktTemplate=");
        // Arrays.toString prints the template's byte values rather than the array's identity.
        sb.append(Arrays.toString(this.packetTemplate));
        sb.append(", ipLen=");
        sb.append(this.ipLength);
        sb.append(", lastActivity=");
        sb.append(this.lastActivity);
        sb.append(")");
        return sb.toString();
    }
}
