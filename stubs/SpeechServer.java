// Stand-in for the speech server, for trying and testing the weldator client library: it is not
// part of the library and synthesises no speech. It answers the server's line protocol as Pttsnet
// reads it, and makes its audio from each request: a short tone per character, 16-bit PCM.
// Start: java stubs/SpeechServer.java [port]   (no port or 0: a free one; it prints the port)

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechServer {

    /** One OPENed streaming session: its audio and how much of it READ has handed out. */
    static class Session {
        int id, language, speaker, pos;
        byte[] audio;
    }

    static ServerSocket server;

    static volatile boolean running = true;

    /** Synthesis requests served, by language. */
    static final Map<Integer, Integer> usage = new ConcurrentHashMap<>();

    /** Sessions open now, by id. */
    static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    static final AtomicInteger ids = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 0, 50, InetAddress.getLoopbackAddress());
        System.out.println("SpeechServer listening on port " + server.getLocalPort());
        try {
            while (true) {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            }
        } catch (SocketException e) {
            // EXIT closed the listening socket.
        }
    }

    static void serve(Socket socket) {
        Session session = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String line;
            while ((line = readLine(in)) != null) {
                // The path of RFILE and SFILE is the rest of the line after the 17th field.
                String[] f = line.split(" ", 18);
                try {
                    switch (f[0]) {
                        case "START":
                        case "RESTART":
                            running = true;
                            reply(out, "+OK 1", null);
                            break;
                        case "STOP":
                            running = false;
                            reply(out, "+OK 0", null);
                            break;
                        case "EXIT":
                            server.close();
                            reply(out, "+OK 0", null);
                            return;
                        case "STAT":
                            reply(out, "+OK " + sessions.size(), null);
                            break;
                        case "CHANNEL":
                            StringBuilder b = new StringBuilder();
                            for (Session x : sessions.values()) {
                                b.append("session " + x.id + " language " + x.language + " speaker " + x.speaker
                                        + " unread " + (x.audio.length - x.pos) + "\n");
                            }
                            byte[] data = b.toString().getBytes();
                            reply(out, "+OK " + data.length + " " + sessions.size(), data);
                            break;
                        case "READ":
                            if (session == null) {
                                reply(out, "-ERR no open session", null);
                                break;
                            }
                            int n = Math.min(Integer.parseInt(f[1]), session.audio.length - session.pos);
                            byte[] piece = new byte[n];
                            System.arraycopy(session.audio, session.pos, piece, 0, n);
                            session.pos += n;
                            reply(out, "+OK " + n, piece);
                            break;
                        case "CLOSE":
                            if (session != null) sessions.remove(session.id);
                            reply(out, "+OK 0", null);
                            return;
                        case "OPEN":
                        case "BUFFER":
                        case "SBUFFER":
                        case "RFILE":
                        case "SFILE":
                            if (!running) {
                                reply(out, "-ERR engine stopped", null);
                                break;
                            }
                            Session next = synthesize(f, in, out);
                            if (next == null) return;
                            session = next;
                            sessions.put(session.id, session);
                            reply(out, "+OK 0", null);
                            break;
                        default:
                            if (f[0].startsWith("USAGE")) {
                                int language = Integer.parseInt(f[0].substring(5));
                                reply(out, "+OK language " + language + " requests " + usage.getOrDefault(language, 0), null);
                            } else {
                                reply(out, "-ERR unknown command " + f[0], null);
                            }
                    }
                } catch (RuntimeException e) {
                    reply(out, "-ERR bad request: " + e, null);
                }
            }
        } catch (IOException e) {
            // The client went away.
        } finally {
            if (session != null) sessions.remove(session.id);
        }
    }

    /**
     * Accepts a synthesis line, reads its text and attached audio, and answers. Returns the new
     * session for OPEN; null for the one-shot commands, whose connection then closes.
     */
    static Session synthesize(String[] f, DataInputStream in, OutputStream out) throws IOException {
        int language = Integer.parseInt(f[1]);
        int rate = (Integer.parseInt(f[3]) & 0x0F00) == 0x200 ? 16000 : 8000;
        int pitch = normal(f[4]), speed = normal(f[5]), volume = normal(f[6]);
        Charset charset = Integer.parseInt(f[13]) == 1 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
        byte[] text = new byte[Integer.parseInt(f[14])];
        byte[] attached = new byte[Integer.parseInt(f[15])];
        int offset = Integer.parseInt(f[16]);

        Session session = new Session();
        if (f[0].equals("OPEN")) {
            session.id = ids.incrementAndGet();
            reply(out, "+OK 1", new byte[] {(byte) session.id});
        } else {
            reply(out, "+OK 0", null);
        }
        in.readFully(text);
        in.readFully(attached);

        // 100 ms a character at speed 100; whitespace is silence.
        int samples = rate / 10 * 100 / speed;
        double amplitude = Math.min(32767, 80 * volume);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        for (int c : new String(text, charset).codePoints().toArray()) {
            double hz = (200 + c % 40 * 20) * pitch / 100.0;
            for (int i = 0; i < samples; i++) {
                int v = Character.isWhitespace(c) ? 0 : (int) (amplitude * Math.sin(2 * Math.PI * hz * i / rate));
                pcm.write(v);
                pcm.write(v >> 8);
            }
        }
        byte[] speech = pcm.toByteArray();
        int at = Math.max(0, Math.min(offset, speech.length));
        byte[] audio = new byte[speech.length + attached.length];
        System.arraycopy(speech, 0, audio, 0, at);
        System.arraycopy(attached, 0, audio, at, attached.length);
        System.arraycopy(speech, at, audio, at + attached.length, speech.length - at);
        usage.merge(language, 1, Integer::sum);

        switch (f[0]) {
            case "OPEN":
                session.language = language;
                session.speaker = Integer.parseInt(f[2]);
                session.audio = audio;
                return session;
            case "BUFFER":
            case "SBUFFER":
                reply(out, "+OK " + audio.length, audio);
                return null;
            default:
                Files.write(Paths.get(f[17]), audio);
                reply(out, "+OK 0", null);
                return null;
        }
    }

    /** Pitch, speed and volume: 100 is normal, and so is any value below 1. */
    static int normal(String field) {
        int v = Integer.parseInt(field);
        return v > 0 ? v : 100;
    }

    static void reply(OutputStream out, String line, byte[] data) throws IOException {
        out.write((line + "\r\n").getBytes());
        if (data != null) out.write(data);
        out.flush();
    }

    /** One line without its "\r" and "\n"; null when the stream ends first. */
    static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) return null;
            if (b != '\r') line.write(b);
        }
        return line.toString();
    }
}
