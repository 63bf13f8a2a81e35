/*
 * Wraps one non-blocking channel, either framed TCP in mode 1 or raw UDP datagrams in mode 0,
 * behind common bind, connect, receive and send calls. bindPort opens the listening or datagram
 * channel. connect sets remoteAddress and, for TCP, replaces the stream channel, and receive and
 * send then use whichever channel is present. TCP frames are the bytes 84 and 80, a 16-bit payload
 * length with the low byte first, the payload, and zero padding up to 1024 bytes. serverChannel
 * and the connected flag are static, so every Transport instance shares them.
 */
package app.archive;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Wrapper for raw socket channels, and transport layer.
 */
public final class Transport {

    private static ServerSocketChannel serverChannel;
    private DatagramChannel udpChannel;
    private SocketChannel tcpChannel;
    public static boolean connected = false; // UDP channel is connected to the remote address.
    public static boolean debug = false;
    public InetSocketAddress remoteAddress;
    private Packet readPacket;
    private int mode;
    private ByteBuffer buffer;
    /**
     * Payload length of the TCP frame being assembled, or -1 while that frame's 4-byte header has
     * not yet been parsed.
     */
    private int pendingLength = -1;

    /**
     * Transport channel constructor.
     * @param m connection type (tcp/udp)
     */
    public Transport(final int m) {
        // Only TCP uses readPacket, a 16384-byte reassembly area; buffer, also 16384 bytes, stages
        // each single read or write.
        this.readPacket = m == 1 ? new Packet(16384) : null;
        this.mode = m;
        if (this.buffer == null) {
            this.buffer = ByteBuffer.allocateDirect(16384);
        }
    }

    /**
     * Bind port.
     * @param from start port of the range to check
     * @param to end port of the range to check
     * @return port number or -1 on error
     */
    public final int bindPort(final int from, final int to) {
        // Tries ports in order from from through to. A SocketException, such as a port already in
        // use, closes the partly opened channel and moves to the next port; any other exception
        // ends the search with -1. For example, 5000 to 5002 with 5000 taken returns 5001.
        int p = from;
        while (p <= to)
            try {
                if (this.mode == 1) {
                    serverChannel = java.nio.channels.ServerSocketChannel.open();
                    serverChannel.socket().bind(new InetSocketAddress(p));
                    serverChannel.configureBlocking(false);
                } else {
                    this.udpChannel = DatagramChannel.open();
                    this.udpChannel.socket().bind(new InetSocketAddress(p));
                    this.udpChannel.configureBlocking(false);
                }
                return p;
            } catch (SocketException e) {
                close();
                p++;
            } catch (Exception e) {
                e.printStackTrace();
                close();
                return -1;
            }
        return -1;
    }

    /**
     * TCP/UDP connection.
     * @param host host name
     * @param port port number
     * @return 1 if TCP connection established, 0 for UDP, else -1
     */
    public final int connect(final String host, final int port) {
        int i;

        // remoteAddress is stored before any attempt, so receive and the two-argument send use it
        // in either mode even when the TCP connect fails.
        this.remoteAddress = new InetSocketAddress(host, port);
        if (this.mode != 0) {
            if (this.tcpChannel != null)
                try {
                    this.tcpChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            this.tcpChannel = null;

            SocketChannel tcp = null;
            try {
                tcp = SocketChannel.open();
                tcp.configureBlocking(false);
                tcp.socket().setTcpNoDelay(true);
                tcp.socket().setSendBufferSize(1024);
                tcp.socket().setReceiveBufferSize(1024);
                tcp.connect(this.remoteAddress);
                // i counts the connect polls: 30 tries 100 ms apart give about three seconds
                // before the socket is closed and -1 returned.
                i = 30;
            } catch (Exception e) {
                try {
                    tcp.close();
                    return -1;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return -1;
                }
            }
            try {
                do {
                    if (tcp.finishConnect()) {
                        this.tcpChannel = tcp;
                        return 1;
                    }
                    Thread.sleep(100);
                    i--;
                }
                while (i != 0);
                tcp.close();
                return -1;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    tcp.close();
                    return -1;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return -1;
                }
            }
		}
        // For UDP nothing is opened here; a channel already in connected mode is re-pointed at the
        // new address, and 0 is returned in either case.
        if (connected)
            try {
                this.udpChannel.disconnect();
                this.udpChannel.connect(this.remoteAddress);
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }

        i = 0;
        return i;
    }

    /**
     * True only for a TCP transport that has no stream channel, whether it never connected or was
     * dropped after a read or write failure.
     */
    public final boolean isDisconnected() {
        return ((this.tcpChannel == null) && (this.mode == 1));
    }

    /**
     * Uniform read from both socket types (handles packet splitting and joining internally).
     * @param pkt packet object to get new data
     * @return true if packet successfully read
     */
    public final boolean receive(final Packet pkt) {
        ((Buffer) this.buffer).clear();
        // Without a TCP stream, one datagram is read. An unconnected channel also reports the
        // sender, which becomes pkt.address.
        if (this.tcpChannel == null) {
            if (this.udpChannel == null)
                return false;

            try {
                if (!connected) {
                    SocketAddress sAddress = this.udpChannel.receive(this.buffer);
                    if (sAddress == null)
                        return false;
                    else {
                        pkt.address = ((InetSocketAddress)sAddress);
                        // After receive, the buffer position equals the datagram length; the
                        // rewind below then copies that many bytes into pkt.data.
                        pkt.dataEnd = this.buffer.position();
                    }
                } else {
                    int size = this.udpChannel.read(this.buffer);
                    if (size <= 0)
                        return false;
                    pkt.dataEnd = size;
                    pkt.address = this.remoteAddress;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            ((Buffer) this.buffer).rewind();
            this.buffer.get(pkt.data, 0, pkt.dataEnd);
        } else {
            // size stays -1 if the read throws. The limit set next caps one read at the space left
            // in readPacket, so the stream bytes never run past its end.
            int size = -1;
            ((Buffer) this.buffer).limit(Math.min(this.buffer.capacity(), this.readPacket.data.length - this.readPacket.position));
            try {
                size = this.tcpChannel.read(this.buffer);
            } catch (IOException e) {
            } catch (Exception e) {
                e.printStackTrace();
                size = -1;
            }

            if (size == 0)
                return false;
            if (size < 0) {
                // End of stream or a read error closes and drops the channel, and
                // isDisconnected() then returns true.
                try {
                    this.tcpChannel.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.tcpChannel = null;
                return false;
            }

            ((Buffer) this.buffer).rewind();
            // Appends the new bytes after those kept from earlier calls; readPacket.position
            // counts all stream bytes buffered so far.
            this.buffer.get(this.readPacket.data, this.readPacket.position, size);
            this.readPacket.position += size;

            // The header is parsed once per frame. Bytes 0 and 1 must be 84 and 80, and bytes 2
            // and 3 give the length, so 0x10 then 0x02 mean 528. A wrong marker, or a length too
            // big for either buffer, throws away everything buffered so far.
            if (this.pendingLength < 0) {
                if (this.readPacket.position < 4)
                    return false;
                this.pendingLength = (this.readPacket.data[2] & 0xFF | (this.readPacket.data[3] & 0xFF) << 8);
                if ((this.readPacket.data[0] != 84) || (this.readPacket.data[1] != 80)) {
                    this.readPacket.position = 0;
                    this.pendingLength = -1;
                    return false;
                }
                if ((this.pendingLength > this.readPacket.data.length - 4) || (this.pendingLength > pkt.data.length)) {
                    this.readPacket.position = 0;
                    this.pendingLength = -1;
                    return false;
                }
            }

            // A frame is complete only when at least 1024 bytes and the whole header plus payload
            // are buffered. For example, a 100-byte payload waits for 1024 bytes because send pads
            // it, and a 1500-byte payload waits for 1504.
            if ((this.pendingLength < 0) || (this.readPacket.position < 1024) || (this.readPacket.position < this.pendingLength + 4))
                return false;

            System.arraycopy(this.readPacket.data, 4, pkt.data, 0, this.pendingLength);
            // Moves the bytes of the next frame, after any padding, to the front of the buffer.
            int frameLength = Math.max(1024, this.pendingLength + 4);
            System.arraycopy(this.readPacket.data, frameLength, this.readPacket.data, 0, this.readPacket.position - frameLength);
            // Only one frame is returned per call; the bytes left over stay at the front of
            // readPacket, and resetting pendingLength below makes the next call parse their header
            // from offset 0.
            this.readPacket.position -= frameLength;

            pkt.address = this.remoteAddress;
            pkt.dataEnd = this.pendingLength;
            pkt.position = 0;

            this.pendingLength = -1;
        }

        // Debug logging skips packets whose byte at index 5 is the character '.' or 'p'.
        if ((debug) && (".p".indexOf(pkt.data[5]) < 0))
            System.out.println((this.mode == 1 ? "[TCP]" : "[UDP]") + this.remoteAddress + " << " + Packet.decodeText(pkt.data, pkt.dataEnd));
        return true;
    }

    /**
     * Uniform write to both socket types.
     * @param targetAddress target address
     * @param packet data bytes
     * @param packetLength data length
     * @return true if packet was written
     */
    public final boolean send(final InetSocketAddress targetAddress, final byte[] packet, final int packetLength) {
        ((Buffer) this.buffer).clear();
        // A TCP frame starts with the marker and the length. For example, a 300-byte payload goes
        // out as 84, 80, 44, 1, then the 300 payload bytes and 720 zeros. A payload over 1020
        // bytes gets no padding.
        if (this.mode != 0) {
            this.buffer.put((byte) 84);
            this.buffer.put((byte) 80);
            this.buffer.put((byte)packetLength);
            this.buffer.put((byte)(packetLength >> 8));
            // Pads the payload to 1020 bytes, so every frame is at least 1024 bytes, which
            // matches the threshold in receive().
            this.buffer.put(packet, 0, packetLength);
            while (this.buffer.position() < 1024)
                this.buffer.put((byte) 0);
        } else {
            this.buffer.put(packet, 0, packetLength);
        }
        ((Buffer) this.buffer).flip();
        try
        {
            if (this.mode != 0) {
                if (this.tcpChannel == null)
                    return false;

                // On a non-blocking channel, write may take only part of the buffer, so the loop
                // repeats until the whole frame has been written.
                while (this.buffer.hasRemaining())
                    this.tcpChannel.write(this.buffer);
            } else {
                // UDP needs a target address. In connected mode, write goes to the address the
                // channel is connected to; otherwise send addresses each datagram separately.
                if (targetAddress == null)
                    return false;
                if (connected)
                    this.udpChannel.write(this.buffer);
                else {
	                this.udpChannel.send(this.buffer, targetAddress);
				}
            }
        } catch (IOException e) {
            // An I/O failure drops the TCP channel even in UDP mode, and after that isDisconnected
            // reports true for a TCP transport.
            try {
                if (this.tcpChannel != null)
                    this.tcpChannel.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            this.tcpChannel = null;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if ((debug) && (".p".indexOf(packet[5]) < 0))
            System.out.println((this.mode == 1 ? "[TCP]" : "[UDP]") + targetAddress + " >> " + Packet.decodeText(packet, packetLength) + ":" + packetLength);
        return true;
    }

    /**
     * UDP convenience wrapper for send() method
     * @param packet data bytes
     * @param packetLength data length
     * @return true if packet was written
     */
    public final boolean send(final byte[] packet, final int packetLength) {
        // For UDP this returns false until connect has set remoteAddress, because the target is
        // null before that.
        return send(this.remoteAddress, packet, packetLength);
    }

    /**
     * Close socket channel.
     */
    public final void close() {
        // Besides the TCP stream, mode 1 closes the shared static serverChannel and mode 0 closes
        // the datagram channel; each reference is set to null even if its close throws.
        try {
            if (this.tcpChannel != null)
                this.tcpChannel.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.tcpChannel = null;
        if ((this.mode == 1) && (serverChannel != null)) {
            try {
                serverChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            serverChannel = null;
        } else if ((this.mode == 0) && (this.udpChannel != null)) {
            try {
                this.udpChannel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.udpChannel = null;
        }
    }

    /* Getters */
    public final int getMode() {return this.mode;}
}
