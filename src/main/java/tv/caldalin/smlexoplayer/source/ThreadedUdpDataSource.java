/*
 * Receives UDP datagrams on a background thread and serves them to media3 as one byte stream of
 * unknown length. open binds a socket to the URI's port, joins the group when the host is a
 * multicast address and starts receive(). receive() copies each datagram into a queue that is
 * bounded by packet count and by the total bytes held in queuedBytes. read takes one packet at a
 * time and may hand it out over several calls. close stops the thread by closing the socket and
 * empties the queue.
 */
package tv.caldalin.smlexoplayer.source;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.UdpDataSource;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A UDP (udp://host:port, or igmp://group:port for multicast) data source. A receiving thread puts
 * each datagram into a buffer of at most bufferBytes bytes and maxPackets packets; datagrams that
 * do not fit are dropped and counted as overruns.
 */
public final class ThreadedUdpDataSource extends BaseDataSource {

    /**
     * Largest UDP payload over IPv4: 65535 less the 8-byte UDP and 20-byte IP headers.
     */
    private static final int MAX_DATAGRAM_SIZE = 65507;
    /**
     * How long read waits for a datagram before failing with a timeout.
     */
    private static final int READ_TIMEOUT_MS = 8000;

    private final int bufferBytes;
    private final ArrayBlockingQueue<byte[]> packets;

    private Uri uri;
    private MulticastSocket socket;
    private InetAddress group;
    private Thread receiver;
    private volatile boolean closed;
    /**
     * Bytes currently queued; the receiver raises it, read lowers it, and it is checked against
     * bufferBytes.
     */
    private final AtomicInteger queuedBytes = new AtomicInteger();
    private volatile int overrunCount;
    /**
     * Packet that read is handing out, with packetOffset as its next unread byte; null between
     * packets.
     */
    private byte[] packet;
    private int packetOffset;
    /**
     * Set only after a successful open, so close reports transferEnded only for a transfer that
     * started.
     */
    private boolean opened;

    public ThreadedUdpDataSource(int bufferBytes, int maxPackets) {
        // Marks the source as a network source for transfer listeners.
        super(true);
        this.bufferBytes = bufferBytes;
        this.packets = new ArrayBlockingQueue<>(maxPackets);
    }

    /** Datagrams dropped because the buffer was full. */
    public int getOverrunCount() {
        return overrunCount;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        transferInitializing(dataSpec);
        try {
            InetAddress address = InetAddress.getByName(uri.getHost());
            // The socket listens on the port on every local address; the host only decides whether
            // a group is joined.
            socket = new MulticastSocket(new InetSocketAddress(uri.getPort()));
            if (address.isMulticastAddress()) {
                group = address;
                socket.joinGroup(group);
            }
        } catch (SecurityException e) {
            throw new UdpDataSource.UdpDataSourceException(e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
        } catch (IOException e) {
            throw new UdpDataSource.UdpDataSourceException(e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        // Reset so that a reopened source runs its new receiver.
        closed = false;
        receiver = new Thread(this::receive, "ThreadedUdpDataSource");
        receiver.start();
        opened = true;
        transferStarted(dataSpec);
        // The length is unknown; reads go on until a timeout or an error.
        return C.LENGTH_UNSET;
    }

    private void receive() {
        // One receive buffer is reused, so each datagram is copied out before the next receive
        // overwrites it.
        DatagramPacket datagram = new DatagramPacket(new byte[MAX_DATAGRAM_SIZE], MAX_DATAGRAM_SIZE);
        while (!closed) {
            try {
                socket.receive(datagram);
            } catch (IOException e) {
                return; // the socket was closed
            }
            int length = datagram.getLength();
            byte[] data = new byte[length];
            System.arraycopy(datagram.getData(), datagram.getOffset(), data, 0, length);
            // A datagram is dropped whole if it would push the queued bytes over bufferBytes or
            // the queue already holds maxPackets; e.g. with 1,000,000 of 1,048,576 bytes queued, a
            // 50,000-byte datagram is dropped.
            if (queuedBytes.get() + length > bufferBytes || !packets.offer(data)) {
                overrunCount++;
            } else {
                queuedBytes.addAndGet(length);
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns at once without waiting for data.
        if (length == 0) {
            return 0;
        }
        if (packet == null) {
            try {
                packet = packets.poll(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before failing, so the caller can still see it.
                Thread.currentThread().interrupt();
                throw new UdpDataSource.UdpDataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            }
            // No datagram within the timeout counts as a connection timeout, not as end of input.
            if (packet == null) {
                throw new UdpDataSource.UdpDataSourceException(new SocketException("UDP read timed out"),
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
            }
            // Frees the packet's share of the byte budget as soon as it is taken, before it is
            // fully read.
            queuedBytes.addAndGet(-packet.length);
            packetOffset = 0;
        }
        // A packet larger than the request is split over calls, e.g. a 1316-byte packet read with
        // length 1000 gives 1000, then 316.
        int bytesToRead = Math.min(packet.length - packetOffset, length);
        System.arraycopy(packet, packetOffset, buffer, offset, bytesToRead);
        packetOffset += bytesToRead;
        if (packetOffset == packet.length) {
            packet = null;
        }
        bytesTransferred(bytesToRead);
        return bytesToRead;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        uri = null;
        // Set before the socket closes so the receiver loop stops; closing the socket also ends a
        // blocked receive with an exception.
        closed = true;
        if (socket != null) {
            try {
                if (group != null) {
                    socket.leaveGroup(group);
                }
            } catch (IOException e) {
                // The socket is closed below anyway.
            }
            socket.close();
            socket = null;
        }
        group = null;
        receiver = null;
        // Queued data is discarded, so a reopened source starts empty.
        packets.clear();
        queuedBytes.set(0);
        packet = null;
        if (opened) {
            opened = false;
            transferEnded();
        }
    }
}
