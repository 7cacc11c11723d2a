// Example of the weldator library: java -cp target/classes example/Speak.java <host> <port> <text> <out file>

import weldator.Pttsnet;

import java.io.ByteArrayOutputStream;

/**
 * Without an overview line, the class runs one client through each kind of job in turn: STAT, a
 * one-shot BUFFER saved to a file, then an OPEN/READ/CLOSE stream.
 */
public class Speak {

    public static void main(String[] args) throws Exception {
        // Arguments are taken by position; with fewer than four, an ArrayIndexOutOfBoundsException
        // ends the run before any connection.
        String host = args[0], port = args[1], text = args[2], out = args[3];
        Pttsnet tts = new Pttsnet();

        int ret = tts.PTTSNET_CONTROL(host, port, 3000, 10000, Pttsnet.PTTSNET_COMMAND_STAT, 0);
        report("STAT", ret, tts);

        ret = tts.PTTSNET_BUFFER(host, port, 3000, 10000, text, 0, 0, Pttsnet.PTTSNET_FMT16K_16BIT_PCM, 100, 100, 100, 0
                , Pttsnet.PTTSNET_CONTENT_PLAIN, Pttsnet.PTTSNET_CHARSET_UTF8);
        report("BUFFER", ret, tts);
        // The file is written only when BUFFER returned a positive length, which leaves the audio
        // in SpeechBuffer.
        if (ret > 0) report("writeToFile " + out, tts.writeToFile(out, tts.SpeechBuffer), tts);

        ret = tts.PTTSNET_OPEN(host, port, 3000, 10000, text, 0, 0, Pttsnet.PTTSNET_FMT16K_16BIT_PCM, 100, 100, 100, 0
                , Pttsnet.PTTSNET_CONTENT_PLAIN, Pttsnet.PTTSNET_CHARSET_UTF8, "", 0);
        report("OPEN", ret, tts);
        // A negative OPEN ends the run, so READ and CLOSE are never sent without a session.
        if (ret < 0) return;
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        // Asks for up to 4096 bytes per call. A positive return leaves that chunk in SpeechBuffer,
        // and 0 or a negative code stops the loop.
        while ((ret = tts.PTTSNET_READ(4096)) > 0) {
            report("READ", ret, tts);
            streamed.write(tts.SpeechBuffer);
        }
        // Reports the final non-positive return, with errorMsg when it is negative.
        report("READ", ret, tts);
        report("CLOSE", tts.PTTSNET_CLOSE(), tts);
        System.out.println("streamed " + streamed.size() + " bytes");
    }

    static void report(String call, int ret, Pttsnet tts) {
        System.out.println(call + " returned " + ret + (ret < 0 ? ", errorMsg: " + tts.errorMsg : ""));
    }
}
