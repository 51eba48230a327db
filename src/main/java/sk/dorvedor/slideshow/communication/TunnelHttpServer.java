/*
 * Runs a local TCP server whose connections are each bridged to a UDT client for one remote
 * device. startServer stops any running server, binds to a free port and runs the accept loop on
 * its own thread; at most one server exists through the static INSTANCE. Each accepted socket
 * takes one of eight semaphore permits, and processClient starts two copy threads, one per
 * direction. The permit comes back when the socket-to-UDT copy ends, or at once if no UDT client
 * is available or setup fails. stopServer sets the stop flag, closes the socket and interrupts the
 * thread.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import udt.UDTClient;
import udt.exception.UdtException;

/**
 * Simple server listening on local port, transfering data between SocketServer
 * and chosen UDTClient.
 */
public class TunnelHttpServer implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(TunnelHttpServer.class);
	private static TunnelHttpServer INSTANCE;
	private static final int MAX_ACTIVE_TUNNELS = 8;

	private final String deviceMid;
	private final ServerSocket serverSocket;
	/**
	 * Fair permits cap concurrent tunnels at 8; a ninth connection waits in acquire, and no
	 * further sockets are accepted meanwhile.
	 */
	private final Semaphore semaphore = new Semaphore(MAX_ACTIVE_TUNNELS, true);

	private volatile boolean shouldRun = true;
	private Thread serverThread;

	/**
	 * Starts the tunnel server and returns its port
	 * @return listening port
	 * @throws java.io.IOException if error occured
	 */
	public static int startServer(String deviceMid) throws IOException {
		stopServer();
		final ServerSocket serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		// Port 0 lets the system pick a free port, which is returned to the caller.
		serverSocket.bind(new InetSocketAddress(0));
		INSTANCE = new TunnelHttpServer(serverSocket, deviceMid);
		INSTANCE.serverThread = new Thread(INSTANCE, "SocketServer-to-UDT dispatcher thread");
		INSTANCE.serverThread.start();

		int listeningPort = serverSocket.getLocalPort();
		LOG.info("Started tunnel HTTP server for device {} on port {}", deviceMid, listeningPort);
		return listeningPort;
	}

	/**
	 * Stops the running server.
	 */
	public static void stopServer() {
		if (INSTANCE != null) {
			LOG.info("Stopping tunnel HTTP server for device {}", INSTANCE.deviceMid);
			// Cleared before closing, so the accept failure caused by closing ends the loop
			// instead of being logged.
			INSTANCE.shouldRun = false;
			IOUtils.closeQuietly(INSTANCE.serverSocket);
			INSTANCE.serverThread.interrupt();
			INSTANCE = null;
		}
	}

	private TunnelHttpServer(ServerSocket serverSocket, String deviceMid) {
		this.serverSocket = serverSocket;
		this.deviceMid = deviceMid;
	}

	@Override
	public void run() {
		try {
			while (shouldRun) {
				try {
					Socket socket = serverSocket.accept();
					// The socket is already accepted while it waits for a permit.
					semaphore.acquire();

					try {
						// Creating UDTClient
						UDTClient udtClient = CommunicationService.getUdtClient(deviceMid);
						if (udtClient != null) {
							processClient(socket, udtClient);
						} else {
							// We need to close this socket
							semaphore.release();
							IOUtils.closeQuietly(socket);
						}
					} catch (IOException ex) {
						semaphore.release();
						IOUtils.closeQuietly(socket);
						// Rethrown to the outer handler, which logs it and keeps accepting while
						// running.
						throw ex;
					}
				} catch (InterruptedException ex) {
					// An interrupt from stopServer during acquire ends the loop.
					break;
				} catch (IOException ex) {
					if (shouldRun) {
						if (ex instanceof UdtException) {
							LOG.warn("Error while accepting socket: {}", ex.getMessage());
						} else {
							LOG.warn("Error while accepting socket", ex);
						}
					} else {
						// Not accepting sockets, closing server
						break;
					}
				}
			}
		} finally {
			IOUtils.closeQuietly(serverSocket);
		}
	}

	public void processClient(Socket socket, UDTClient udtClient) throws IOException {
		LOG.trace("Connecting socket {} with UDTClient {}", socket, udtClient);
		InputStream socketInput = socket.getInputStream();
		OutputStream socketOutput = socket.getOutputStream();
		InputStream udtInput = udtClient.getInputStream();
		OutputStream udtOutput = udtClient.getOutputStream();

		// Threads transfering data between socket and udtclient
		Thread socketToUdtThread = new Thread(() -> {
			try {
				// 1200-byte copy buffer toward UDT. When this direction ends, all streams and the
				// client are closed and the permit is released; only this thread releases it, so
				// that happens once per tunnel.
				IOUtils.copy(socketInput, udtOutput, 1200);
			} catch (IOException ex) {
				// do nothing
			} finally {
				IOUtils.closeQuietly(socketInput, socketOutput, udtInput, udtOutput, udtClient);
				semaphore.release();
			}
		}, "Socket-to-UDT copy thread");

		Thread udtToSocketThread = new Thread(() -> {
			try {
				IOUtils.copy(udtInput, socketOutput, 8192);
			} catch (IOException ex) {
				// do nothing
			} finally {
				// Closing every stream here also ends the other direction's copy.
				IOUtils.closeQuietly(socketInput, socketOutput, udtInput, udtOutput, udtClient);
			}
		}, "UDT-to-socket copy thread");

		socketToUdtThread.start();
		udtToSocketThread.start();
	}
}
