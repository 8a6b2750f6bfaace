/*
 * Coroutine body that relays replies from one UDP socket back into the VPN output stream. Each
 * datagram refreshes the session's lastActivity and is wrapped into a full packet by
 * buildUdpResponse, using the session's template and ipLength. The packet is then written to the
 * shared output. The loop ends on cancellation, on a non-timeout error, or after a minute of idle
 * time, and then the session leaves the service's map and the socket is closed.
 */
package app.filter;

import com.rift.rift.RiftVpnService;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class UdpRelayTask extends SuspendLambda implements Function2<Object, Object, Object> {
	public final DatagramSocket socket;
	public final UdpSession session;
	public final RiftVpnService service;
	public final FileOutputStream output;
	public final String sessionKey;
	public Object scope;

	public UdpRelayTask(DatagramSocket socket, UdpSession session, RiftVpnService service, FileOutputStream output, String sessionKey, Continuation continuation) {
		super(2, continuation);
		this.socket = socket;
		this.session = session;
		this.service = service;
		this.output = output;
		this.sessionKey = sessionKey;
	}

	@Override
	public final Continuation create(Object obj, Continuation continuation) {
		UdpRelayTask udpRelayTask = new UdpRelayTask(this.socket, this.session, this.service, this.output, this.sessionKey, continuation);
		udpRelayTask.scope = obj;
		return udpRelayTask;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		CoroutineScope taskScope = (CoroutineScope) this.scope;
		ResultKt.throwOnFailure(result);
		// Datagrams longer than 32767 bytes are truncated by DatagramSocket.receive.
		byte[] buffer = new byte[32767];
		DatagramPacket datagramPacket = new DatagramPacket(buffer, 32767);
		try {
			while (CoroutineScopeKt.isActive(taskScope)) {
				// The 500 ms timeout wakes the loop regularly, so cancellation and idle time are
				// checked even when no data arrives.
				this.socket.setSoTimeout(500);
				try {
					this.socket.receive(datagramPacket);
					this.session.lastActivity = System.currentTimeMillis();
					// Only getLength() bytes of the reused buffer belong to this datagram, so they
					// are copied out before the response is built.
					byte[] response = RiftVpnService.buildUdpResponse(this.session.packetTemplate, this.session.ipLength, Arrays.copyOf(buffer, datagramPacket.getLength()));
					// Locking on the stream keeps each response packet whole against other writers
					// that lock the same stream.
					synchronized (this.output) {
						this.output.write(response);
					}
				}
				catch (SocketTimeoutException e) {
					// close the session after a minute without traffic
					if (System.currentTimeMillis() - this.session.lastActivity > 60000) {
						break;
					}
				}
			}
		}
		catch (Exception unused) {
		}
		finally {
			// Cleanup sits in finally, so it runs on every exit, including cancellation and
			// exceptions.
			this.service.udpSessions.remove(this.sessionKey);
			try {
				this.socket.close();
			}
			catch (Throwable unused2) {
			}
		}
		return Unit.INSTANCE;
	}

	@Override
	public final Object invoke(Object obj, Object obj2) {
		CoroutineScope taskScope = (CoroutineScope) obj;
		// create copies the fields and keeps the scope in a field, where invokeSuspend reads it.
		UdpRelayTask udpRelayTask = (UdpRelayTask) create(taskScope, (Continuation) obj2);
		Unit unit = Unit.INSTANCE;
		udpRelayTask.invokeSuspend(unit);
		return unit;
	}
}
