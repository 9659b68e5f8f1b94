/*
 * Discovers peer instances on the local network over UDP broadcast and keeps the lighthouse's list
 * of remotes current. run binds the socket, broadcasts a scan, then receives datagrams in a loop
 * and hands each one to a fixed pool of handler threads. A handler drops packets that are invalid,
 * carry another version, or come from one of this host's own addresses. Otherwise it adds,
 * refreshes or removes a remote, and it answers a scan with an announcement. close broadcasts a
 * disconnect before closing the socket and stopping the pool.
 */
package genetics.lib.resources.network;

import genetics.lib.tools.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class LighthouseServer implements Runnable {
    private static final int INCOMING_THREADS = 10;

    /**
     * Sent in every outgoing packet; an incoming packet is acted on only when its version matches
     * this one within the tolerance in isSameVersion.
     */
    private final double VERSION = Double.parseDouble("5.71");

    private int port;
    private ExecutorService pool;
    /**
     * Volatile so that a close called from another thread stops the receive loop.
     */
    private volatile boolean running = true;
    private GensearchLighthouse lighthouse;
    private DatagramSocket socket;

    /**
     * Host addresses of every interface that is up, gathered once at construction, so that our own
     * broadcasts, which this host also receives, are ignored.
     */
    private Set<String> myIps;

    public LighthouseServer(GensearchLighthouse lighthouse, int port) {
        this.port = port;
        this.lighthouse = lighthouse;
        this.pool = Executors.newFixedThreadPool(INCOMING_THREADS);
        this.myIps = this.getMyIps();
    }

    /**
     * Builds an unmodifiable set of address strings. If the interfaces cannot be listed it returns
     * an empty set, and then no packet is filtered as local.
     */
    private Set<String> getMyIps() {
        try {
            Set<String> tempSet = new HashSet<String>();
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = netInterfaces.nextElement();
                if (ni.isUp()) {
                    Enumeration<InetAddress> addresses = ni.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        tempSet.add(addr.getHostAddress());
                    }
                }
            }
            return Collections.unmodifiableSet(tempSet);
        } catch (SocketException e) {
            e.printStackTrace();
            return Collections.emptySet();
        }
    }

    @Override
    public void run() {
        try {
            // Binding throws SocketException when the port is taken, which ends run with a warning
            // and no receive loop.
            this.socket = new DatagramSocket(port);
            this.scan();
            while (running) {
                // A fresh buffer is needed for each packet because the handler reads the data
                // later on a pool thread, and a shared buffer would be overwritten by the next
                // receive. Datagrams longer than 1024 bytes are truncated.
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    // Blocks until a datagram arrives. Once close has shut the socket this throws;
                    // the error is printed and the loop exits because running is false.
                    socket.receive(packet);
                    pool.execute(new UDPHandler(packet));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (SocketException e) {
            Utils.warning("Could not start Lighthouse, port already in use?");
        } catch (RejectedExecutionException e) {
            // Thread pool has been shutdown
        }
    }

    /**
     * announce, scan and close reach this method, which relies on the socket having been opened by
     * run.
     */
    private void sendPacket(LighthousePacket packet) {
        byte[] data = packet.getData();
        DatagramPacket udpPacket = new DatagramPacket(data, data.length);
        // Packets go to the same port this server listens on, so peers bound to the same port
        // receive them.
        udpPacket.setPort(port);
        try {
            // The target address can be overridden with the system property
            // genetics.lighthouse.broadcast.
            udpPacket.setAddress(InetAddress.getByName(System.getProperty("genetics.lighthouse.broadcast", "255.255.255.255")));
            socket.send(udpPacket);
        } catch (IOException e) {
            Utils.logException(e);
        }
    }

    void announce() {
        LighthousePacket packet = new LighthousePacket(LighthousePacket.Packet.ANNOUNCEMENT, VERSION, lighthouse.getAccessPoints());
        sendPacket(packet);
    }

    void scan() {
        LighthousePacket packet = new LighthousePacket(LighthousePacket.Packet.SCAN, VERSION, lighthouse.getAccessPoints());
        sendPacket(packet);
    }

    /**
     * The steps run in this order. running is cleared so the loop stops, and the disconnect is
     * sent while the socket is still open. Closing the socket then unblocks receive, and
     * shutdownNow interrupts the handlers. Any later execute is rejected, which run catches as
     * shutdown.
     */
    void close() {
        this.running = false;
        LighthousePacket packet = new LighthousePacket(LighthousePacket.Packet.DISCONNECT, VERSION, lighthouse.getAccessPoints());
        if (socket != null) {
            sendPacket(packet);
            socket.close();
        }
        pool.shutdownNow();
    }

    private boolean isSameVersion(double version) {
        // Versions are parsed doubles, so they are compared with a small tolerance rather than
        // exact equality.
        return Math.abs(version - VERSION) < 0.00001;
    }

    /**
     * Decodes one received datagram on a pool thread and updates the lighthouse from it.
     */
    private class UDPHandler implements Runnable {
        private DatagramPacket packet;

        private UDPHandler(DatagramPacket packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            LighthousePacket temp = new LighthousePacket(packet.getAddress(), packet.getData());
            if (temp.isValid() && isSameVersion(temp.getVersion()) && !myIps.contains(temp.getIP().getHostAddress())) {
                switch (temp.getType()) {
                    // A scan both registers the sender and broadcasts our announcement, so the
                    // scanning peer learns about this instance.
                    case SCAN:
                        lighthouse.addRemote(temp.getIP(), temp.getVersion(), temp.getAccessPoints());
                        announce();
                        break;
                    case ANNOUNCEMENT:
                        lighthouse.addRemote(temp.getIP(), temp.getVersion(), temp.getAccessPoints());
                        break;
                    case DISCONNECT:
                        lighthouse.removeRemote(temp.getIP());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
