/*
 * Holds one socket to the speech server and the two streams taken from it. connect must run first,
 * because every send and read uses the fields it sets. sendCommand, sendMessage and sendStream
 * each write and flush request bytes. receiveMessage then takes one reply line, and a readData
 * overload takes whatever follows it: either a fixed number of bytes, or the rest of the stream
 * copied into a file. close releases the socket, and with it both streams.
 */
package weldator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * One TCP connection to the speech server. Reply lines and the data after them are read from the
 * same stream, so the bytes that follow a line are left for readData.
 */
public class Communicator {

    private Socket socket = null;

    private DataInputStream in = null;

    private OutputStream out = null;

    /**
     * Both timeouts are in milliseconds; read_timeout applies to every later read.
     */
    public void connect(String host, String port, int connection_timeout, int read_timeout) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), connection_timeout);
        // Any later read that blocks longer than read_timeout throws SocketTimeoutException; a
        // read_timeout of 0 lets reads wait forever.
        socket.setSoTimeout(read_timeout);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public void sendCommand(String cmd) throws IOException {
        // Encodes with the platform default charset and adds no line ending, so cmd must already
        // carry its own terminator.
        out.write(cmd.getBytes());
        out.flush();
    }

    /**
     * UTF-8 for PTTSNET_CHARSET_UTF8, else the platform charset, as Pttsnet counts the length.
     */
    public void sendMessage(String msg, int charset) throws IOException {
        // Java accepts "UTF8" as an alias of UTF-8, so the bytes sent match the UTF-8 byte count
        // of msg.
        out.write(charset == Pttsnet.PTTSNET_CHARSET_UTF8 ? msg.getBytes("UTF8") : msg.getBytes());
        out.flush();
    }

    public void sendStream(String audio_file) throws IOException {
        // Copies the whole file onto the socket; a missing file throws an IOException before
        // anything is written.
        Files.copy(Paths.get(audio_file), out);
        out.flush();
    }

    /**
     * One reply line without its "\r" and "\n", read a byte at a time. An empty string when the
     * stream ends before any byte.
     */
    public String receiveMessage() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads single bytes so that nothing past the newline is pulled from the stream, leaving
        // those bytes for readData. A "\r" is dropped wherever it appears, not only before "\n".
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') line.write(b);
        }
        // Decodes the collected bytes with the platform default charset.
        return line.toString();
    }

    public byte[] readData(int len) throws IOException {
        byte[] data = new byte[len];
        // Blocks until len bytes have arrived, and throws EOFException if the stream ends first.
        in.readFully(data);
        return data;
    }

    /**
     * Reads to the end of the stream and writes it to path, replacing the file.
     */
    public void readData(String path) throws IOException {
        FileOutputStream fos = new FileOutputStream(path);
        try {
            // Copies until the server ends the stream; a timeout partway through leaves a partial
            // file, which the finally still closes.
            in.transferTo(fos);
        } finally {
            fos.close();
        }
    }

    public void close() throws IOException {
        // Does nothing before connect, since socket is still null.
        if (socket != null) socket.close();
    }
}
