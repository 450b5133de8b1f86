package example;

import com.zoho.logs.common.util.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Sends messages to the ingest server (com.zoho.logs.manager.LogManagerServer).
 * <pre>
 * IngestClient tcp    host port HEADER msg...      HEADER: JSON or Svc:Account:LogType:Header[:IP]
 * IngestClient tcpz   host port HEADER msg...      the same, one LZ4 frame ("iscompressed":true is added)
 * IngestClient mux    host port HEADER type=msg... multiplexed (mxversion 1), one child per type;
 *                                                  HEADER is JSON without logtype
 * IngestClient udp    host port msg...             one datagram per message
 * IngestClient syslog host port line...            newline-delimited syslog over TCP
 * </pre>
 * Frames are [4-byte big-endian length][bytes]; the first TCP frame is the header. An error ack
 * from the server ([len]{"status":..,"message":..}) is printed.
 */
public class IngestClient {

    public static void main(String[] args) throws Exception {
        String mode = args[0];
        String host = args[1];
        int port = Integer.parseInt(args[2]);
        if (mode.equals("udp")) {
            try (DatagramSocket socket = new DatagramSocket()) {
                for (int i = 3; i < args.length; i++) {
                    byte[] b = bytes(args[i]);
                    socket.send(new DatagramPacket(b, b.length, InetAddress.getByName(host), port));
                }
            }
            return;
        }
        try (Socket socket = new Socket(host, port)) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            List<String> msgs = Arrays.asList(args).subList(4, args.length);
            if (mode.equals("syslog")) {
                for (String line : Arrays.asList(args).subList(3, args.length)) {
                    out.write(bytes(line + "\n"));
                }
            } else if (mode.equals("tcp")) {
                frame(out, bytes(args[3]));
                for (String m : msgs) {
                    frame(out, bytes(m));
                }
            } else if (mode.equals("tcpz")) {
                frame(out, bytes(withField(args[3], "\"iscompressed\":true")));
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                for (String m : msgs) {
                    frame(new DataOutputStream(block), bytes(m));
                }
                byte[] compressed = ZipUtil.compress(block.toByteArray());
                out.writeInt(4 + compressed.length);
                out.writeInt(block.size());
                out.write(compressed);
            } else if (mode.equals("mux")) {
                frame(out, bytes(withField(args[3], "\"logtype\":\"multiplex\",\"mxversion\":1")));
                Set<String> types = new LinkedHashSet<>();
                for (String m : msgs) {
                    String type = m.substring(0, m.indexOf('='));
                    if (types.add(type)) {
                        muxFrame(out, 2, type, bytes(withField(args[3], "\"logtype\":\"" + type + "\"")));
                    }
                    muxFrame(out, 0, type, bytes(m.substring(m.indexOf('=') + 1)));
                }
                for (String type : types) {
                    muxFrame(out, 1, type, bytes("CLOSE"));
                }
            }
            out.flush();
            printAck(socket);
        }
    }

    private static void frame(DataOutputStream out, byte[] data) throws Exception {
        out.writeInt(data.length);
        out.write(data);
    }

    /** Length word: signal in bits 31-30 (2 header, 1 close), type length in 29-23, data length in 22-0. */
    private static void muxFrame(DataOutputStream out, int signal, String type, byte[] data) throws Exception {
        byte[] t = bytes(type);
        out.writeInt(signal << 30 | t.length << 23 | data.length);
        out.write(t);
        out.write(data);
    }

    /** Adds the given JSON members to a JSON header; a legacy colon header is returned unchanged. */
    private static String withField(String header, String members) {
        return header.startsWith("{") ? "{" + members + "," + header.substring(1) : header;
    }

    private static void printAck(Socket socket) throws Exception {
        socket.setSoTimeout(500);
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] ack = new byte[in.readInt()];
            in.readFully(ack);
            System.out.println(new String(ack, StandardCharsets.UTF_8));
        } catch (SocketTimeoutException | java.io.EOFException e) {
            // no ack: the server took the data
        }
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
