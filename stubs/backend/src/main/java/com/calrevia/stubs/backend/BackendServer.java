// Stand-in for a backend game server (a lobby or a limbo): it listens on 127.0.0.1:PORT, accepts
// connections, and answers the Minecraft status ping with its max players. No game is played on it.
package com.calrevia.stubs.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class BackendServer {

    private final int port;
    private final int maxPlayers;
    private ServerSocket serverSocket;

    public BackendServer(int port, int maxPlayers) {
        this.port = port;
        this.maxPlayers = maxPlayers;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread acceptor = new Thread(this::acceptLoop, "backend-" + port);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Closes the port; connections to it are refused from now on.
     */
    public void stop() throws IOException {
        serverSocket.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket client = serverSocket.accept();
                Thread handler = new Thread(() -> answer(client), "backend-" + port + "-client");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Handshake (next state 1), status request, status response; then a ping is echoed. A plain
     * connection probe closes before the handshake and gets nothing.
     */
    private void answer(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());

            DataInputStream handshake = new DataInputStream(new ByteArrayInputStream(readPacket(in)));
            readVarInt(handshake); // packet id 0
            int protocol = readVarInt(handshake);
            handshake.skipBytes(readVarInt(handshake)); // host
            handshake.readUnsignedShort(); // port
            // A real server goes on to login for next state 2; here any state but status closes
            // the connection without a reply.
            if (readVarInt(handshake) != 1) {
                return;
            }
            readPacket(in); // status request

            // A real server reports its own protocol version and its actual online count, but this
            // reply echoes the client's protocol, so any client sees it as compatible, and always
            // shows 0 online with an empty sample.
            String status = "{\"version\":{\"name\":\"stand-in\",\"protocol\":" + protocol + "},"
                    + "\"players\":{\"max\":" + maxPlayers + ",\"online\":0,\"sample\":[]},"
                    + "\"description\":{\"text\":\"Backend stand-in on port " + port + "\"}}";
            byte[] json = status.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream bodyOut = new DataOutputStream(body);
            writeVarInt(bodyOut, 0);
            writeVarInt(bodyOut, json.length);
            bodyOut.write(json);
            writeVarInt(out, body.size());
            out.write(body.toByteArray());
            out.flush();

            byte[] ping = readPacket(in);
            writeVarInt(out, ping.length);
            out.write(ping);
            out.flush();
        } catch (IOException e) {
            // The client left: nothing more to answer.
        }
    }

    private static byte[] readPacket(DataInputStream in) throws IOException {
        byte[] packet = new byte[readVarInt(in)];
        in.readFully(packet);
        return packet;
    }

    private static int readVarInt(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("End of stream inside a VarInt");
            }
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt too long");
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
