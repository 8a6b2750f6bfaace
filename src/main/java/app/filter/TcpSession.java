/*
 * Holds per-connection state for a relayed TCP flow: the outbound socket, the client and server
 * sequence counters and an unbounded queue of byte chunks. The server side starts at a random
 * 32-bit sequence number, and the next expected number is one past it.
 */
package app.filter;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.random.Random;

import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

public final class TcpSession {
    public final Socket      socket;
    public final AtomicLong  clientSeq;
    public final AtomicLong  serverSeq;
    public final AtomicLong  nextServerSeq;
    public final Channel<byte[]> outQueue;

    public TcpSession(Socket s, byte[] src, byte[] dst, long clientSeq) {
        // The upper bound is exclusive, so the value lies in 0..0xFFFFFFFF. For example,
        // 0xFFFFFFFF gives a nextServerSeq of 0.
        long initialSeq = Random.Default.nextLong(0L, 0x100000000L);
        socket        = s;
        this.clientSeq     = new AtomicLong(clientSeq);
        serverSeq     = new AtomicLong(initialSeq);
        // TCP sequence numbers wrap at 32 bits
        nextServerSeq = new AtomicLong((initialSeq + 1L) & 0xFFFFFFFFL);
        // With unlimited capacity, sending never suspends, so the overflow mode never applies.
        outQueue      = ChannelKt.Channel(Channel.UNLIMITED, BufferOverflow.SUSPEND, null);
    }

}
