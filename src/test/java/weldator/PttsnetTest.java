/*
 * Runs the Pttsnet client against a local SpeechServer process. Each test checks a call's return
 * code, the fields it leaves (SpeechBuffer, errorMsg, channel, usage) and any file it writes. One
 * server, started once for the class, is shared by most tests. The control test starts its own
 * server, because it stops and then ends it. Failure codes are produced with a port that nothing
 * listens on and with one-connection sockets that send a chosen reply. Audio is always compared
 * between jobs, never against fixed bytes, so each job test first fetches a reference through
 * buffer.
 */
package weldator;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static weldator.Pttsnet.*;

/**
 * Each job of Pttsnet against the stand-in server in stubs/, started as the README says.
 */
public class PttsnetTest {

    private static final String HOST = "localhost";

    /**
     * Used as both the connection and the read timeout, in milliseconds.
     */
    private static final int T = 5000;

    private static final int FMT = PTTSNET_FMT8K_16BIT_PCM;

    /**
     * Started once in startServer and shared by every test that uses port.
     */
    private static Process server;

    private static String port;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit 4 creates a new test instance for each test method, so each test gets a fresh client
     * with empty fields.
     */
    private final Pttsnet tts = new Pttsnet();

    @BeforeClass
    public static void startServer() throws Exception {
        server = start();
        port = portOf(server);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static Process start() throws Exception {
        // Runs the server source with the same JDK's launcher in single-file mode. Port "0" makes
        // it pick a free port, and stderr is inherited so server errors appear in the test output.
        // The relative path needs the project root as working directory.
        return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SpeechServer.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    /** The port from the line the server prints first. */
    private static String portOf(Process p) throws Exception {
        // Reads only the first line, for example "SpeechServer listening on port 40123". The text
        // after the last space gives "40123".
        String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return line.substring(line.lastIndexOf(' ') + 1);
    }

    private int buffer(String p, String text) throws Exception {
        // Language 0, speaker 0, and pitch, speed and volume of 100.
        return tts.PTTSNET_BUFFER(HOST, p, T, T, text, 0, 0, FMT, 100, 100, 100, 0);
    }

    private PttsnetBean bean(String text, String path) {
        PttsnetBean b = new PttsnetBean();
        b.setHost(HOST);
        b.setPort(port);
        b.setConnection_timeout(T);
        b.setRead_timeout(T);
        b.setText(text);
        // file gets the same words as text, so SFILE and SRFILE produce audio comparable to
        // BUFFER's.
        b.setFile(text);
        b.setPath(path);
        b.setSformat(FMT);
        b.setPitch(100);
        b.setSpeed(100);
        b.setVolume(100);
        b.setAudio_file("");
        return b;
    }

    private String attachedAudio(byte[] data) throws Exception {
        // newFile makes a uniquely named file that the TemporaryFolder rule deletes after the
        // test.
        File f = tmp.newFile();
        Files.write(f.toPath(), data);
        return f.getPath();
    }

    private static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void controlStopsStartsAndEndsTheServer() throws Exception {
        Process own = start();
        String p = portOf(own);
        try {
            // STOP is expected to return 0. Synthesis is then refused with -6, and the server's
            // refusal line is left in errorMsg; START and RESTART each return 1.
            assertEquals(0, tts.PTTSNET_CONTROL(HOST, p, T, T, PTTSNET_COMMAND_STOP, 0));
            assertEquals(-6, buffer(p, "hi"));
            assertEquals("-ERR engine stopped", tts.errorMsg);
            assertEquals(1, tts.PTTSNET_CONTROL(HOST, p, T, T, PTTSNET_COMMAND_START, 0));
            assertTrue(buffer(p, "hi") > 0);
            assertEquals(1, tts.PTTSNET_CONTROL(HOST, p, T, T, PTTSNET_COMMAND_RESTART, 0));
            assertEquals(0, tts.PTTSNET_CONTROL(HOST, p, T, T, PTTSNET_COMMAND_EXIT, 0));
            // EXIT closes the server's listening socket, so its process ends. A later STAT can no
            // longer connect and is expected to give -2.
            assertTrue(own.waitFor(10, TimeUnit.SECONDS));
            assertEquals(-2, tts.PTTSNET_CONTROL(HOST, p, T, T, PTTSNET_COMMAND_STAT, 0));
        } finally {
            own.destroy();
        }
    }

    @Test
    public void statAndChannelReportAnOpenSession() throws Exception {
        int len = buffer(port, "hello");
        // Language 3 and speaker 5 are looked for in the CHANNEL listing below. The session has
        // not been read from yet, so its unread count equals len, the BUFFER length of the same
        // text.
        assertEquals(0, tts.PTTSNET_OPEN(HOST, port, T, T, "hello", 3, 5, FMT, 100, 100, 100, 0, 0, 0, "", 0));
        assertEquals(1, tts.PTTSNET_CONTROL(HOST, port, T, T, PTTSNET_COMMAND_STAT, 0));
        int count = tts.PTTSNET_CONTROL(HOST, port, T, T, PTTSNET_COMMAND_CHANNEL, 0);
        // The count is the byte length of the listing, not its character count.
        assertEquals(tts.channel.getBytes().length, count);
        assertTrue(tts.channel, tts.channel.contains("language 3 speaker 5 unread " + len + "\n"));
        assertEquals(0, tts.PTTSNET_CLOSE());
        // CLOSE removes the session, so STAT drops back to 0 open sessions.
        assertEquals(0, tts.PTTSNET_CONTROL(HOST, port, T, T, PTTSNET_COMMAND_STAT, 0));
    }

    @Test
    public void usageCountsRequestsOfTheLanguage() throws Exception {
        // No other test uses language 9, so its count starts at 0 even on the shared server.
        assertEquals(0, tts.PTTSNET_CONTROL(HOST, port, T, T, PTTSNET_COMMAND_USAGE, 9));
        assertEquals("language 9 requests 0", tts.usage);
        tts.PTTSNET_BUFFER(HOST, port, T, T, "hi", 9, 0, FMT, 100, 100, 100, 0);
        assertEquals(0, tts.PTTSNET_CONTROL(HOST, port, T, T, PTTSNET_COMMAND_USAGE, 9));
        assertEquals("language 9 requests 1", tts.usage);
    }

    @Test
    public void streamGivesTheSameAudioAsBuffer() throws Exception {
        buffer(port, "stream me");
        byte[] whole = tts.SpeechBuffer;
        assertEquals(0, tts.PTTSNET_OPEN(bean("stream me", null)));
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        int ret;
        // Each chunk must be at most the 1000 bytes asked for and fill SpeechBuffer exactly; 0
        // ends the loop.
        while ((ret = tts.PTTSNET_READ(1000)) > 0) {
            assertTrue(ret <= 1000);
            assertEquals(ret, tts.SpeechBuffer.length);
            got.write(tts.SpeechBuffer);
        }
        assertEquals(0, ret);
        assertEquals(0, tts.PTTSNET_CLOSE());
        assertArrayEquals(whole, got.toByteArray());
    }

    @Test
    public void bufferCountsUtf8TextInBytes() throws Exception {
        // The server makes one tone per code point. "안녕하세요" is five characters but 15 UTF-8 bytes,
        // so matching the length of "abcde" shows all 15 bytes were sent and decoded as five
        // characters.
        int five = buffer(port, "abcde");
        PttsnetBean b = bean("안녕하세요", null);
        b.setCharset(PTTSNET_CHARSET_UTF8);
        assertEquals(five, tts.PTTSNET_BUFFER(b));
        assertEquals(five, tts.SpeechBuffer.length);
    }

    @Test
    public void fileJobsLeaveTheAudioAtThePath() throws Exception {
        buffer(port, "file me");
        byte[] audio = tts.SpeechBuffer;
        // Each job gets its own path, so one job's output cannot pass for another's.
        String file = tmp.getRoot() + "/file.pcm", rfile = tmp.getRoot() + "/rfile.pcm";
        String sfile = tmp.getRoot() + "/sfile.pcm", srfile = tmp.getRoot() + "/srfile.pcm";
        assertEquals(0, tts.PTTSNET_FILE(HOST, port, T, T, "file me", file, 0, 0, FMT, 100, 100, 100, 0));
        assertEquals(0, tts.PTTSNET_RFILE(HOST, port, T, T, "file me", rfile, 0, 0, FMT, 100, 100, 100, 0, 0, 0));
        assertEquals(0, tts.PTTSNET_SFILE(bean("file me", sfile)));
        assertEquals(0, tts.PTTSNET_SRFILE(bean("file me", srfile)));
        for (String path : new String[] {file, rfile, sfile, srfile}) assertArrayEquals(path, audio, read(path));
    }

    @Test
    public void sbufferGivesTheAudioOfTheStringFile() throws Exception {
        int len = buffer(port, "string file");
        byte[] audio = tts.SpeechBuffer;
        // The two extra zeros after the usual arguments are content type and charset.
        assertEquals(len, tts.PTTSNET_SBUFFER(HOST, port, T, T, "string file", 0, 0, FMT, 100, 100, 100, 0, 0, 0));
        assertArrayEquals(audio, tts.SpeechBuffer);
    }

    @Test
    public void attachedAudioIsPlacedAtTheOffset() throws Exception {
        int len = buffer(port, "with audio");
        byte[] attached = {1, 2, 3, 4, 5, 6, 7};
        // The seven attached bytes are expected to raise the length by 7 and to sit at offset 4.
        // Traced: indexes 4 to 10 of SpeechBuffer, which copyOfRange(4, 11) takes, equal {1..7}.
        assertEquals(len + 7, tts.PTTSNET_BUFFER(HOST, port, T, T, "with audio", 0, 0, FMT, 100, 100, 100, 0, 0, 0
                , attachedAudio(attached), 4));
        assertArrayEquals(attached, Arrays.copyOfRange(tts.SpeechBuffer, 4, 11));
    }

    @Test
    public void fileAExWritesWhatFileWrites() throws Exception {
        String audio = attachedAudio(new byte[] {9, 9, 9});
        String file = tmp.getRoot() + "/file.pcm", aex = tmp.getRoot() + "/aex.pcm";
        assertEquals(0, tts.PTTSNET_FILE(HOST, port, T, T, "voice", file, 0, 0, FMT, 100, 100, 100, 0, 0, 0, audio, 5));
        // The extra "", "" and 2 are left at values under which FILE_A_EX must produce the same
        // file as FILE with the same attached audio.
        assertEquals(0, tts.PTTSNET_FILE_A_EX(HOST, port, T, T, "voice", aex, "", "", 0, 0, FMT, 100, 100, 100, 0
                , 0, 0, 2, audio, 5));
        assertArrayEquals(read(file), read(aex));
    }

    @Test
    public void writeToFileReplacesTheFile() throws Exception {
        buffer(port, "save me");
        File f = tmp.newFile();
        // "save me" is 7 characters at 8000 Hz, 1600 bytes each, so 11200 bytes in all. The
        // 100000-byte prefill would leave a tail if writeToFile appended to the file or did not
        // truncate it.
        Files.write(f.toPath(), new byte[100000]);
        assertEquals(0, tts.writeToFile(f.getPath(), tts.SpeechBuffer));
        assertArrayEquals(tts.SpeechBuffer, read(f.getPath()));
    }

    /** What the last answerOnce server read after its reply: -1 once the client has closed. */
    private FutureTask<Integer> afterReply;

    /**
     * Takes one connection, reads its command line, answers it with reply and ends its output (or,
     * when reply is null, answers nothing), then reads on until the client closes.
     */
    private String answerOnce(String reply) throws Exception {
        // Bound to loopback on a free port, with a backlog of 1. It listens from here on, so a
        // client can connect before the thread calls accept.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        afterReply = new FutureTask<>(() -> {
            // try-with-resources closes both sockets when the task ends, whatever the outcome.
            try (ServerSocket s = ss; Socket c = s.accept()) {
                c.setSoTimeout(T);
                InputStream in = c.getInputStream();
                int b;
                while ((b = in.read()) != -1 && b != '\n') ;
                if (reply != null) {
                    c.getOutputStream().write(reply.getBytes());
                    // Ends the output after the reply. With reply "" the client sees end of stream
                    // at once.
                    c.shutdownOutput();
                }
                // Blocks until the client sends more bytes or closes; -1 means it closed.
                return in.read();
            }
        });
        new Thread(afterReply).start();
        // The port is returned while the thread may not yet have accepted; the bound socket
        // already queues the connection.
        return String.valueOf(ss.getLocalPort());
    }

    @Test
    public void failuresReturnTheirCodes() throws Exception {
        // Command codes 0 and 8 are expected to give -1.
        assertEquals(-1, tts.PTTSNET_CONTROL(HOST, "1", T, T, 0, 0));
        assertEquals(-1, tts.PTTSNET_CONTROL(HOST, "1", T, T, 8, 0));
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String nobody = String.valueOf(free.getLocalPort());
        // Closing the socket frees the port, so the next connection to it is refused and -2 is
        // expected.
        free.close();
        assertEquals(-2, buffer(nobody, "hi"));
        assertNotNull(tts.errorMsg);
        // Empty reply is expected to give -3, a line that is neither +OK nor -ERR -4, and no reply
        // within the 300 ms read timeout -5.
        assertEquals(-3, tts.PTTSNET_CONTROL(HOST, answerOnce(""), T, T, PTTSNET_COMMAND_STAT, 0));
        assertEquals(-4, tts.PTTSNET_CONTROL(HOST, answerOnce("HELLO\r\n"), T, T, PTTSNET_COMMAND_STAT, 0));
        assertEquals(-5, tts.PTTSNET_CONTROL(HOST, answerOnce(null), T, 300, PTTSNET_COMMAND_STAT, 0));
        // A "+OK" line followed by end of stream still fails the synthesis with -6.
        assertEquals(-6, buffer(answerOnce("+OK 10\r\n"), "hi"));
        // A refused synthesis still closes its connection: the server reads the end of the stream.
        assertEquals(-6, buffer(answerOnce("-ERR busy\r\n"), "hi"));
        // afterReply belongs to the last answerOnce, the "-ERR busy" one.
        assertEquals(-1, (int) afterReply.get());
    }
}
