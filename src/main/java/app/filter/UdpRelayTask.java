package app.filter;

import com.rift.rift.RiftVpnService;

import async.Resumable;

import scope.ScopeState;
import scope.TaskScope;

import tasks.SuspendTask;

import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Relays datagrams from the socket back to the output as response packets. It stops when the scope
 * ends, the flow is idle for over a minute, or an error occurs.
 */
public final class UdpRelayTask extends SuspendTask implements Function2 {
	public final DatagramSocket socket;
	public final UdpSession session;
	public final RiftVpnService service;
	public final FileOutputStream output;
	public final String sessionKey;
	public Object result;

	public UdpRelayTask(DatagramSocket datagramSocket, UdpSession udpSession, RiftVpnService riftVpnService, FileOutputStream fileOutputStream, String str, Resumable continuation) {
		super(continuation);
		this.socket = datagramSocket;
		this.session = udpSession;
		this.service = riftVpnService;
		this.output = fileOutputStream;
		this.sessionKey = str;
	}

	@Override
	public final Resumable create(Resumable continuation, Object obj) {
		UdpRelayTask udpRelayTask = new UdpRelayTask(this.socket, this.session, this.service, this.output, this.sessionKey, continuation);
		udpRelayTask.result = obj;
		return udpRelayTask;
	}

	@Override
	public final Object invokeSuspend(Object obj) {
		TaskScope taskScope = (TaskScope) this.result;
		ResultKt.throwOnFailure(obj);
		// A 32767-byte buffer. Longer datagrams are truncated by DatagramPacket.
		byte[] buffer = new byte[32767];
		DatagramPacket datagramPacket = new DatagramPacket(buffer, 32767);
		try {
			while (ScopeState.isActive(taskScope)) {
				// The 500 ms timeout wakes receive so the loop can recheck scope activity and idle
				// time.
				this.socket.setSoTimeout(500);
				try {
					this.socket.receive(datagramPacket);
					this.session.lastActivity = System.currentTimeMillis();
					UdpSession udpSession = this.session;
					// copyOf trims the buffer to the bytes actually received.
					byte[] response = RiftVpnService.buildUdpResponse(udpSession.packetTemplate, udpSession.ipLength, Arrays.copyOf(buffer, datagramPacket.getLength()));
					FileOutputStream fileOutputStream = this.output;
					// The lock keeps each response written whole relative to other writers
					// synchronizing on the same stream.
					synchronized (fileOutputStream) {
						fileOutputStream.write(response);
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
			// Always runs: removes this session's entry and closes the socket. Close errors are
			// ignored.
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
		TaskScope taskScope = (TaskScope) obj;
		// create copies the fields and stores the scope in result, where invokeSuspend reads it.
		UdpRelayTask udpRelayTask = (UdpRelayTask) create((Resumable) obj2, (Object) taskScope);
		Unit unit = Unit.INSTANCE;
		// Runs the body synchronously on the caller's thread until the loop ends.
		udpRelayTask.invokeSuspend(unit);
		return unit;
	}
}
