package weldator;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One instance holds mutable result fields and a single session connection. Calls made on the same
 * instance overwrite each other's SpeechBuffer, errorMsg and session, so each concurrent session
 * needs its own instance.
 */
public class Pttsnet {

    private final int BUFFER_SIZE = 4096;

    /**
     * Separates the fields of every command line built here. The reply parsers also find their
     * number boundaries by searching for this single space.
     */
    private final String SPACE = " ";

    /**
     * Ends every command line. It comes from the JVM's platform, so it is "\n" on Unix-like
     * systems and "\r\n" on Windows.
     */
    private final String LINE = System.getProperty("line.separator");

    /**
     * Holds the bytes read after the most recent "+OK" reply that announced a nonzero length and
     * had no path to write to. PTTSNET_READ and every one-shot request set it to null first, and
     * it stays null when the reply length is 0.
     */
    public byte[] SpeechBuffer = null;

    /**
     * Text of the last failure. Only the one-shot requests clear it before they start. Control,
     * OPEN, READ and CLOSE calls only overwrite it when they fail, so after a success it can still
     * hold an older message.
     */
    public String errorMsg = null;

    // PTTSNET_CONTROL MODE가 상태보고일때 usage 상태정보
    public String usage = null;

    /**
     * Channel text from the last successful CHANNEL control request, decoded in the JVM default
     * charset from the bytes that follow the reply line. It is cleared at the start of every
     * control request.
     */
    public String channel = null;

    // Formats (Channel Type)
    // 8k 16bit PCM -----------------------------------------------------
    public static final int PTTSNET_FMT8K_16BIT_PCM = 0x0111;
    // 8k 8bit PCM -----------------------------------------------------
    public static final int PTTSNET_FMT8K_8BIT_PCM = 0x0112;
    // 8k MULAW PCM -----------------------------------------------------
    public static final int PTTSNET_FMT8K_MULAW_PCM = 0x0113;
    // 8k ALAW PCM -----------------------------------------------------
    public static final int PTTSNET_FMT8K_ALAW_PCM = 0x0114;
    // 8k VOX -----------------------------------------------------
    public static final int PTTSNET_FMT8K_VOX = 0x0115;
    // 8k 16bit WAVE -----------------------------------------------------
    public static final int PTTSNET_FMT8K_16BIT_WAVE = 0x0121;
    // 8k 8bit WAVE -----------------------------------------------------
    public static final int PTTSNET_FMT8K_8BIT_WAVE = 0x0122;
    // 8k MULAW WAVE -----------------------------------------------------
    public static final int PTTSNET_FMT8K_MULAW_WAVE = 0x0123;
    // 8k ALAW WAVE -----------------------------------------------------
    public static final int PTTSNET_FMT8K_ALAW_WAVE = 0x0124;
    // 8k 16bit AU -----------------------------------------------------
    public static final int PTTSNET_FMT8K_16BIT_AU = 0x0131;
    // 8k 8bit AU -----------------------------------------------------
    public static final int PTTSNET_FMT8K_8BIT_AU = 0x0132;
    // 8k MULAW AU -----------------------------------------------------
    public static final int PTTSNET_FMT8K_MULAW_AU = 0x0133;
    // 8k ALAW AU -----------------------------------------------------
    public static final int PTTSNET_FMT8K_ALAW_AU = 0x0134;
    // 8k OGG -----------------------------------------------------
    public static final int PTTSNET_FMT8K_OGG = 0x0141;
    // 8k ASF -----------------------------------------------------
    public static final int PTTSNET_FMT8K_16BIT_ASF = 0x1121;
    // 8k ASF -----------------------------------------------------
    public static final int PTTSNET_FMT8K_8BIT_ASF = 0x1122;
    // 8k ASF -----------------------------------------------------
    public static final int PTTSNET_FMT8K_ASF = 0x1121;
    // 16k 16bit PCM -----------------------------------------------------
    public static final int PTTSNET_FMT16K_16BIT_PCM = 0x0211;
    // 16k 8bit PCM -----------------------------------------------------
    public static final int PTTSNET_FMT16K_8BIT_PCM = 0x0212;
    // 16k MULAW PCM -----------------------------------------------------
    public static final int PTTSNET_FMT16K_MULAW_PCM = 0x0213;
    // 16k ALAW PCM -----------------------------------------------------
    public static final int PTTSNET_FMT16K_ALAW_PCM = 0x0214;
    // 16k VOX -----------------------------------------------------
    public static final int PTTSNET_FMT16K_VOX = 0x0215;
    // 16k 16bit WAVE -----------------------------------------------------
    public static final int PTTSNET_FMT16K_16BIT_WAVE = 0x0221;
    // 16k 8bit WAVE -----------------------------------------------------
    public static final int PTTSNET_FMT16K_8BIT_WAVE = 0x0222;
    // 16k MULAW WAVE -----------------------------------------------------
    public static final int PTTSNET_FMT16K_MULAW_WAVE = 0x0223;
    // 16k ALAW WAVE -----------------------------------------------------
    public static final int PTTSNET_FMT16K_ALAW_WAVE = 0x0224;
    // 16k 16bit AU -----------------------------------------------------
    public static final int PTTSNET_FMT16K_16BIT_AU = 0x0231;
    // 16k 8bit AU -----------------------------------------------------
    public static final int PTTSNET_FMT16K_8BIT_AU = 0x0232;
    // 16k MULAW AU -----------------------------------------------------
    public static final int PTTSNET_FMT16K_MULAW_AU = 0x0233;
    // 16k ALAW AU -----------------------------------------------------
    public static final int PTTSNET_FMT16K_ALAW_AU = 0x0234;
    // 16k OGG -----------------------------------------------------
    public static final int PTTSNET_FMT16K_OGG = 0x0241;
    // 16k ASF -----------------------------------------------------
    public static final int PTTSNET_FMT16K_16BIT_ASF = 0x1221;
    // 16k ASF -----------------------------------------------------
    public static final int PTTSNET_FMT16K_8BIT_ASF = 0x1222;
    // 16k ASF -----------------------------------------------------
    public static final int PTTSNET_FMT16K_ASF = 0x1221;

    // CONTENT TYPE -----------------------------------------------------
    public static final int PTTSNET_CONTENT_DEFAULT = -1;
    /**
     * Content-type codes are written in decimal as the content_type field of each synthesis line.
     * DEFAULT goes out as the text "-1".
     */
    public static final int PTTSNET_CONTENT_PLAIN = 0;
    public static final int PTTSNET_CONTENT_VOICEXML = 1;
    public static final int PTTSNET_CONTENT_HTML = 2;

    // CHARSET -----------------------------------------------------
    public static final int PTTSNET_CHARSET_DEFAULT = -1;
    // TC/KSC5601 -----------------------------------------------------
    public static final int PTTSNET_CHARSET_KSC5601 = 0;
    // TC/KSC5601 -----------------------------------------------------
    public static final int PTTSNET_CHARSET_MS949 = 0;
    // TC/UTF8 -----------------------------------------------------
    public static final int PTTSNET_CHARSET_UTF8 = 1;

    // AUDIO TYPE -----------------------------------------------------
    // 1. 오디오 파일 없음 -----------------------------------------------------
    public static final int PTTSNET_AUDIO_NULL = -1;
    // 2. 텍스트내의 특정 위치에 삽입 -----------------------------------------------------
    public static final int PTTSNET_AUDIO_INSERT = 0;
    // 3. 텍스트 전후에 추가 -----------------------------------------------------
    public static final int PTTSNET_AUDIO_ADD = 1;
    // 4. 텍스트와 Mix -----------------------------------------------------
    public static final int PTTSNET_AUDIO_MIX = 2;

    // COMMAND -----------------------------------------------------
    public static final int PTTSNET_COMMAND_START = 1;
    /**
     * Command codes 1 to 7 form one contiguous range, and PTTSNET_CONTROL checks requests against
     * START and CHANNEL as its bounds. A new command needs a value inside that range or a changed
     * check, plus a case in both switch statements.
     */
    public static final int PTTSNET_COMMAND_STOP = 2;
    public static final int PTTSNET_COMMAND_RESTART = 3;
    public static final int PTTSNET_COMMAND_EXIT = 4;
    /**
     * STAT and USAGE replies are read differently from the others. STAT returns the whole number
     * after "+OK ", and USAGE stores its reply text in the usage field.
     */
    public static final int PTTSNET_COMMAND_STAT = 5;
    public static final int PTTSNET_COMMAND_USAGE = 6;
    public static final int PTTSNET_COMMAND_CHANNEL = 7;

    /**
     * Connection used by the OPEN, READ and CLOSE calls. This class never connects the initial
     * instance. PTTSNET_OPEN replaces it, and a successful PTTSNET_CLOSE sets it to null.
     */
    private Communicator sessionComm = new Communicator();

    /**
     * Writes to standard output. Every command line, message text and server reply passes through
     * here, including the full text sent for synthesis.
     */
    public static void log(String msg) {
        System.out.println(msg);
    }

    // 1. SERVER CONTROL API ======================================================================================

    public int PTTSNET_CONTROL(String host, String port, int connection_timeout, int read_timeout, int request, int language) {
        // Codes outside 1 to 7 return -1 before any connection is made.
        if (request < PTTSNET_COMMAND_START | request > PTTSNET_COMMAND_CHANNEL) return -1;
        String cmd = null;
        // Maps the code to its command word. For example, request 6 with language 2 becomes
        // "USAGE2", the only command word that carries a value.
        switch (request) {
            case PTTSNET_COMMAND_CHANNEL:
                cmd = "CHANNEL";
                break;
            case PTTSNET_COMMAND_START:
                cmd = "START";
                break;
            case PTTSNET_COMMAND_STOP:
                cmd = "STOP";
                break;
            case PTTSNET_COMMAND_RESTART:
                cmd = "RESTART";
                break;
            case PTTSNET_COMMAND_EXIT:
                cmd = "EXIT";
                break;
            case PTTSNET_COMMAND_STAT:
                cmd = "STAT";
                break;
            case PTTSNET_COMMAND_USAGE:
                cmd = "USAGE" + language;
                break;
        }

        // Returns whatever doControl returns: the value parsed from the reply on success, or a
        // negative error code.
        return doControl(host, port, connection_timeout, read_timeout, request, cmd);
    }

    /**
     * Opens a fresh connection for each control request and closes it in the finally block,
     * including after the early returns. Returns -2 on a connect failure, the exception's code for
     * protocol failures, or the value from sendControlCommand.
     */
    private int doControl(String host, String port, int connection_timeout, int read_timeout, int request, String cmd) {
        // Clears the previous control results first, so a failed request leaves usage and channel
        // null rather than holding stale values.
        usage = null;
        channel = null;
        if (cmd == null || request == 0) return -1;
        Communicator comm = new Communicator();
        int recvCode = 0;
        try {
            try {
                // A connect failure returns -2 and puts the exception message in errorMsg. The
                // finally block still runs and calls close on comm.
                comm.connect(host, port, connection_timeout, read_timeout);
            } catch (Exception e) {
                log(e.toString());
                errorMsg = e.getMessage();
                return -2;
            }
            // The only negative value returned without an exception is the -6 from a failed
            // CHANNEL parse. Other failures arrive as PttsnetException and are caught below.
            if ((recvCode = sendControlCommand(comm, cmd, request)) < 0) return recvCode;
        } catch (PttsnetException e) {
            log(e.getErrorMsg());
            errorMsg = e.getErrorMsg();
            // The exception carries the negative code chosen where it was thrown, one of -3 to -6,
            // along with its message.
            return e.getErrorNo();
        } finally {
            if (comm != null) {
                try {
                    // A failing close is only logged, so it cannot replace the result already
                    // chosen.
                    comm.close();
                } catch (Exception e) {
                    log(e.toString());
                }
            }
        }
        return recvCode;
    }

    /**
     * Sends one control line and interprets the single reply line. A reply starting with "-ERR"
     * throws -6 with the whole reply as its message, and any prefix other than "+OK" throws -4.
     * After "+OK ", the meaning of the remaining text depends on the request code.
     */
    private int sendControlCommand(Communicator comm, String cmd, int request) throws PttsnetException {

        String receiveMessage = "";
        int rcode = 0;

        log("MESSAGE=" + cmd);
        try {
            // Control lines are always sent with charset code 0 and already end with LINE.
            comm.sendMessage(cmd + LINE, PTTSNET_CHARSET_KSC5601);
        } catch (Exception e) {
            // Send failures become -4, with the original exception passed along to
            // PttsnetException.
            throw new PttsnetException(e, -4, e.toString());
        }
        try {
            // Any exception from receiveMessage is reported as -5.
            receiveMessage = comm.receiveMessage();
            log("RET=" + receiveMessage);
        } catch (Exception e) {
            throw new PttsnetException(e, -5, e.toString());
        }
        // A null or empty reply throws -3 before any prefix is examined.
        if (receiveMessage == null || receiveMessage.length() == 0)
            throw new PttsnetException(-3, "Server로 부터 받은 데이터가 없습니다.");

        // The whole "-ERR" reply line becomes the error text that the caller logs and stores in
        // errorMsg.
        if (receiveMessage.substring(0, 4).equals("-ERR")) {
            throw new PttsnetException(-6, receiveMessage);

        } else if (receiveMessage.substring(0, 3).equals("+OK")) {
            switch (request) {
                case PTTSNET_COMMAND_START:
                case PTTSNET_COMMAND_STOP:
                case PTTSNET_COMMAND_RESTART:
                case PTTSNET_COMMAND_EXIT:
                    // These four commands read the single character at index 4 as their status.
                    // "+OK 1" returns 1, and "+OK 12" also returns 1 because only one digit is
                    // taken.
                    rcode = Integer.parseInt(receiveMessage.substring(4, 5));
                    break;
                case PTTSNET_COMMAND_STAT:
                    // STAT parses everything after "+OK ", so "+OK 35" returns 35.
                    rcode = Integer.parseInt(receiveMessage.substring(4));
                    break;
                case PTTSNET_COMMAND_USAGE:
                    // USAGE returns no number. The reply text after "+OK " goes into usage, and
                    // the method returns 0.
                    usage = receiveMessage.substring(4);
                    rcode = 0;
                    break;
                case PTTSNET_COMMAND_CHANNEL:
                    try {
                        // For the reply "+OK 12 x", lastIndexOf(SPACE) is 6, so rcode becomes 12.
                        // indexOf(SPACE, 5) is also 6, so 12 bytes are then read from the
                        // connection as the channel text. With more than two fields after "+OK",
                        // the first parse covers "12 34" and fails.
                        rcode = Integer.parseInt(receiveMessage.substring(4, receiveMessage.lastIndexOf(SPACE)));
                        channel = new String(comm.readData(Integer.parseInt(receiveMessage.substring(4, receiveMessage.indexOf(SPACE, 5)))));
                    } catch (Exception ew) {
                        // Any parse or read failure here returns -6 directly instead of throwing,
                        // so errorMsg keeps its earlier value.
                        return -6;
                    }
                    break;
            }
            // Returns a nonnegative value on success, and callers treat only negative values as
            // errors.
            return rcode;
        } else
            throw new PttsnetException(-4, "Server와 통신 프로토콜이 잘못되었습니다.");
    }

    // 2. STREAM API ========================================================================================
    // 음성 합성 후 데이터를 바이트형태로 바로 받을때 사용하는 함수들

    // 1. OPEN ----------------------------------------------------------------------------------------------
    // 1-1. PttsnetBean을 이용해 Open Context 열기(open)
    public int PTTSNET_OPEN(PttsnetBean bean) throws IOException {
        // Copies each bean field into the parameter overload below, in that overload's order.
        return PTTSNET_OPEN(bean.getHost()
                , bean.getPort()
                , bean.getConnection_timeout()
                , bean.getRead_timeout()
                , bean.getText()
                , bean.getLanguage()
                , bean.getSpeakerid()
                , bean.getSformat()
                , bean.getPitch()
                , bean.getSpeed()
                , bean.getVolume()
                , bean.getNflag()
                , bean.getContent_type()
                , bean.getCharset()
                , bean.getAudio_file()
                , bean.getAudio_offset());
    }

    // 1-2. PARAMETER를 이용해 Open Context 열기(Open)
    public int PTTSNET_OPEN(String host, String port, int connection_timeout, int read_timeout, String text
            , int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset
            , String audio_file, int audio_offset) throws IOException {

        // Builds the OPEN line in this order: "OPEN language speakerid sformat pitch speed volume
        // -1 -1 -1 -1 nflag content_type charset textBytes audioBytes audio_offset". The four "-1"
        // fields are always sent with that fixed value by this class.
        StringBuffer buf = new StringBuffer();
        // CHARSET이 UTF8인경우와 아닌경우를 구분해서 길이 계산
        if (charset == PTTSNET_CHARSET_UTF8) {
            // With charset 1, the text length is counted in UTF-8 bytes, so "안녕" counts 6; other
            // charset codes count with the JVM default charset. Numbers are written in decimal, so
            // sformat 0x0111 goes out as 273. A complete line could be "OPEN 0 1 273 100 100 100
            // -1 -1 -1 -1 0 0 1 6 0 0" when no audio file is given.
            buf.append("OPEN ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes("UTF8").length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset)
                    .append(LINE);
        } else {
            // Same layout as the UTF-8 branch; only the way the text's byte count is taken
            // differs.
            buf.append("OPEN ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes().length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset)
                    .append(LINE);
        }
        // The whole command line, including the text length and voice settings, is logged before
        // connecting.
        log(buf.toString());
        try {
            // Each OPEN replaces sessionComm with a fresh connection without closing the previous
            // one, so call PTTSNET_CLOSE before opening again.
            sessionComm = new Communicator();
            try {
                // On a connect failure, sessionComm keeps the new unconnected instance and the
                // method returns -2.
                sessionComm.connect(host, port, connection_timeout, read_timeout);
            } catch (Exception e) {
                log(e.toString());
                errorMsg = e.getMessage();
                return -2;
            }

            int recvCode = 0;

            // Step one sends the OPEN line and parses its reply in mode 1, taking the digit at
            // index 4. A nonzero digit makes sendSocketCommand read that many bytes into
            // SpeechBuffer.
            if ((recvCode = sendSocketCommand(sessionComm, buf.toString(), null, null, 1)) < 0)
                return recvCode;   // OPEN시 +OK 1 날라옴
            // Step two sends the text, then the audio file if one is named, and reads the reply.
            // The OPEN line must come first because it announces the byte counts of exactly these
            // payloads.
            if ((recvCode = sendSocketMessage(sessionComm, text, null, audio_file, charset)) < 0)
                return recvCode;

        } catch (PttsnetException e) {
            log(e.getErrorMsg());
            errorMsg = e.getErrorMsg();
            // On a protocol failure, the session connection stays assigned and is not closed here,
            // so PTTSNET_CLOSE is still needed to release it.
            return e.getErrorNo();
        }

        // Returns 0 once both exchanges succeed; the data is then fetched with PTTSNET_READ on the
        // same session.
        return 0;
    }

    // 2. READ ----------------------------------------------------------------------------------------------
    // 2-1. OPEN매소드 성공후 읽을때
    public int PTTSNET_READ(int size) {
        // request
        SpeechBuffer = null;
        // Builds "READ size", for example "READ 4096" followed by LINE. The size is sent as given,
        // without range checks.
        StringBuffer buf = new StringBuffer();
        buf.append("READ " + size).append(LINE);
        // get response
        int recvCode = 0;
        try {
            // Mode 2 takes the byte count from the reply. "+OK 100" reads 100 bytes, and "+OK 100
            // 1" also reads 100 because parsing stops at the last space. "+OK 0" reads nothing and
            // leaves SpeechBuffer null.
            if ((recvCode = sendSocketCommand(sessionComm, buf.toString(), null, null, 2)) < 0)
                return recvCode;   // READ시 +OK 100 날라옴

        } catch (PttsnetException ex) {
            log(ex.getErrorMsg());
            errorMsg = ex.getErrorMsg();
            // On failure SpeechBuffer stays null, because it was cleared before sending and the
            // failed read never assigns it.
            return ex.getErrorNo();
        }
        log("recvCode = " + recvCode);
        // Returns the number of bytes held. A result of 0 covers both a zero-length reply and an
        // empty read, and the bytes themselves are in SpeechBuffer.
        return (SpeechBuffer == null) ? 0 : SpeechBuffer.length;
    }

    // 3. CLOSE ----------------------------------------------------------------------------------------------
    // 3-1. OPEN매소드 성공후 session 종료
    public int PTTSNET_CLOSE() {
        // request
        StringBuffer buf = new StringBuffer();
        // Sends "CLOSE" on the session connection and parses the reply in mode 1.
        buf.append("CLOSE").append(LINE);
        // get response
        int recvCode = 0;
        try {
            if ((recvCode = sendSocketCommand(sessionComm, buf.toString(), null, null, 1)) < 0) return recvCode;
        } catch (PttsnetException ex) {
            log(ex.getErrorMsg());
            errorMsg = ex.getErrorMsg();
            // A protocol failure is recorded, but the socket close below still runs and the error
            // code is returned afterward.
            recvCode = ex.getErrorNo();
        }
        // close
        if (sessionComm != null) {
            // This close runs whether or not the CLOSE exchange succeeded.
            try {
                sessionComm.close();
                // sessionComm becomes null only when close succeeds. Any further READ or CLOSE needs
                // a new OPEN.
                sessionComm = null;
            } catch (Exception e) {
                // If close throws, sessionComm keeps its reference and the exception is only
                // logged.
                log(e.toString());
            }
        }
        // Returns 0 on success or the negative code from the CLOSE exchange.
        return recvCode;
    }

    // 3, BUFFER API =======================================================================================
    // 3.1. FILE API --------------------------------------------------------------------------------------
    public int PTTSNET_FILE(PttsnetBean bean) throws IOException {
        // Bean form of the file request. It passes the bean's path, which receives the data from
        // the message reply.
        return PTTSNET_FILE(bean.getHost()
                , bean.getPort()
                , bean.getConnection_timeout()
                , bean.getRead_timeout()
                , bean.getText()
                , bean.getPath()
                , bean.getLanguage()
                , bean.getSpeakerid()
                , bean.getSformat()
                , bean.getPitch()
                , bean.getSpeed()
                , bean.getVolume()
                , bean.getNflag()
                , bean.getContent_type()
                , bean.getCharset()
                , bean.getAudio_file()
                , bean.getAudio_offset());
    }

    public int PTTSNET_FILE(String host, String port, int connection_timeout, int read_timeout, String text
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag)
            throws IOException {
        // Short form that uses plain content, charset code 0, no audio file and an offset of 0.
        return PTTSNET_FILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag, PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_FILE(String host, String port, int connection_timeout, int read_timeout, String text
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset) throws IOException {
        // Keeps the caller's content type and charset but uses an empty audio file name.
        // getFileSize then reports 0, and sendSocketMessage sends no audio stream.
        return PTTSNET_FILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    public int PTTSNET_FILE(String host, String port, int connection_timeout, int read_timeout, String text
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        // A null path returns -1 before connecting, because this request hands the data from the
        // message reply to readData(path).
        if (path == null) return -1;

        // Sends the same "BUFFER" line as PTTSNET_BUFFER. The only difference is on this side: the
        // path makes the message reply's data go to readData(path) instead of SpeechBuffer.
        StringBuffer buf = new StringBuffer();
        // CHARSET이 UTF8인경우와 아닌경우를 구분해서 길이 계산
        if (charset == PTTSNET_CHARSET_UTF8) {
            buf.append("BUFFER ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes("UTF8").length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset)
                    .append(LINE);
        } else {
            buf.append("BUFFER ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes().length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset)
                    .append(LINE);
        }
        // Returns 0 or a negative code. Unlike PTTSNET_BUFFER, it does not report a byte count.
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, text, path, audio_file, buf.toString(), charset);
    }

    /**
     * Same as PTTSNET_FILE, except that its BUFFER line carries one more trailing field, vc_type,
     * after audio_offset.
     */
    public int PTTSNET_FILE_A_EX(String host, String port, int connection_timeout, int read_timeout, String text
            , String path, String highlight, String lipsync, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset, int vc_type, String audio_file, int audio_offset) throws IOException {
        // Follows the same null-path rule as PTTSNET_FILE.
        if (path == null) return -1;

        StringBuffer buf = new StringBuffer();
        // CHARSET이 UTF8인경우와 아닌경우를 구분해서 길이 계산
        if (charset == PTTSNET_CHARSET_UTF8) {
            // The line ends "... charset textBytes audioBytes audio_offset vc_type". For example,
            // charset 1 with vc_type 2 and no audio file ends "1 <textBytes> 0 0 2".
            buf.append("BUFFER ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes("UTF8").length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset + SPACE)
                    .append(vc_type)
                    .append(LINE);
        } else {
            buf.append("BUFFER ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes().length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset + SPACE)
                    .append(vc_type)
                    .append(LINE);
        }
        // Runs the same exchange as PTTSNET_FILE, so the message reply's data goes to path.
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, text, path, audio_file, buf.toString(), charset);
    }
    // 3.2. RFILE API --------------------------------------------------------------------------------------
    public int PTTSNET_RFILE(PttsnetBean bean) throws IOException {
        // Bean form of RFILE, passing the bean's path along.
        return PTTSNET_RFILE(bean.getHost()
                , bean.getPort()
                , bean.getConnection_timeout()
                , bean.getRead_timeout()
                , bean.getText()
                , bean.getPath()
                , bean.getLanguage()
                , bean.getSpeakerid()
                , bean.getSformat()
                , bean.getPitch()
                , bean.getSpeed()
                , bean.getVolume()
                , bean.getNflag()
                , bean.getContent_type()
                , bean.getCharset()
                , bean.getAudio_file()
                , bean.getAudio_offset());
    }

    public int PTTSNET_RFILE(String host, String port, int connection_timeout, int read_timeout, String text
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag)
            throws IOException {
        // Short form that uses plain content, charset code 0, and no audio file.
        return PTTSNET_RFILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag, PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_RFILE(String host, String port, int connection_timeout, int read_timeout, String text
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset) throws IOException {
        // Keeps the caller's content type and charset, with no audio file and an offset of 0.
        return PTTSNET_RFILE(host, port, connection_timeout, read_timeout, text, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    public int PTTSNET_RFILE(String host, String port, int connection_timeout, int read_timeout, String text
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        // A null path returns -1. The path is both appended to the command line and used on this
        // side for the received data.
        if (path == null) return -1;

        StringBuffer buf = new StringBuffer();
        if (charset == PTTSNET_CHARSET_UTF8) {
            // The RFILE line ends with the path after audio_offset. A path that contains spaces
            // therefore adds extra space-separated fields to the line.
            buf.append("RFILE ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes("UTF8").length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset + SPACE)
                    .append(path)
                    .append(LINE);
        } else {
            buf.append("RFILE ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes().length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset + SPACE)
                    .append(path)
                    .append(LINE);
        }
        // The path is passed on as well, so the message reply's data is handed to readData(path)
        // rather than stored in SpeechBuffer.
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, text, path, audio_file, buf.toString(), charset);
    }

    // 3.3. BUFFER API --------------------------------------------------------------------------------------
    public int PTTSNET_BUFFER(PttsnetBean bean) throws IOException {
        // Bean form of BUFFER, which has no path and returns a byte count.
        return PTTSNET_BUFFER(bean.getHost()
                , bean.getPort()
                , bean.getConnection_timeout()
                , bean.getRead_timeout()
                , bean.getText()
                , bean.getLanguage()
                , bean.getSpeakerid()
                , bean.getSformat()
                , bean.getPitch()
                , bean.getSpeed()
                , bean.getVolume()
                , bean.getNflag()
                , bean.getContent_type()
                , bean.getCharset()
                , bean.getAudio_file()
                , bean.getAudio_offset());
    }

    public int PTTSNET_BUFFER(String host, String port, int connection_timeout, int read_timeout, String text
            , int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag)
            throws IOException {
        // Short form that uses plain content, charset code 0, and no audio file.
        return PTTSNET_BUFFER(host, port, connection_timeout, read_timeout, text, language, speakerid, sformat, pitch, speed, volume, nflag, PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_BUFFER(String host, String port, int connection_timeout, int read_timeout, String text
            , int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset) throws IOException {
        // Keeps the caller's content type and charset, with no audio file and an offset of 0.
        return PTTSNET_BUFFER(host, port, connection_timeout, read_timeout, text, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    public int PTTSNET_BUFFER(String host, String port, int connection_timeout, int read_timeout, String text
            , int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        // Builds the same BUFFER line as PTTSNET_FILE, but no path is given, so the reply data
        // lands in SpeechBuffer.
        StringBuffer buf = new StringBuffer();
        // CHARSET이 UTF8인경우와 아닌경우를 구분해서 길이 계산
        if (charset == PTTSNET_CHARSET_UTF8) {
            buf.append("BUFFER ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes("UTF8").length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset)
                    .append(LINE);
        } else {
            buf.append("BUFFER ")
                    .append(language + SPACE)
                    .append(speakerid + SPACE)
                    .append(sformat + SPACE)
                    .append(pitch + SPACE)
                    .append(speed + SPACE)
                    .append(volume + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append("-1" + SPACE)
                    .append(nflag + SPACE)
                    .append(content_type + SPACE)
                    .append(charset + SPACE)
                    .append(text.getBytes().length + SPACE)
                    .append(getFileSize(audio_file) + SPACE)
                    .append(audio_offset)
                    .append(LINE);
        }
        // Passing a null path routes the data received from both replies into SpeechBuffer.
        int ret = PttsNetCommunicator(host, port, connection_timeout, read_timeout, text, null, audio_file, buf.toString(), charset);
        if (ret < 0) return ret;
        // Returns the byte count held in SpeechBuffer. For example, it returns 32000 when readData
        // returned 32000 bytes, and 0 when the reply announced a length of 0.
        return (SpeechBuffer == null) ? 0 : SpeechBuffer.length;
    }

    // 3.4. SFILE API --------------------------------------------------------------------------------------
    public int PTTSNET_SFILE(PttsnetBean bean) throws IOException {
        // Uses the bean's file field, not its text field, as the message sent to the server.
        return PTTSNET_SFILE(bean.getHost()
                , bean.getPort()
                , bean.getConnection_timeout()
                , bean.getRead_timeout()
                , bean.getFile()
                , bean.getPath()
                , bean.getLanguage()
                , bean.getSpeakerid()
                , bean.getSformat()
                , bean.getPitch()
                , bean.getSpeed()
                , bean.getVolume()
                , bean.getNflag()
                , bean.getContent_type()
                , bean.getCharset()
                , bean.getAudio_file()
                , bean.getAudio_offset());
    }

    public int PTTSNET_SFILE(String host, String port, int connection_timeout, int read_timeout, String file
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag)
            throws IOException {
        // Short form that uses plain content, charset code 0, and no audio file.
        return PTTSNET_SFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag, PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_SFILE(String host, String port, int connection_timeout, int read_timeout, String file
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset) throws IOException {
        // Keeps the caller's content type and charset, with no audio file and an offset of 0.
        return PTTSNET_SFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    public int PTTSNET_SFILE(String host, String port, int connection_timeout, int read_timeout, String file
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        // Sends an "SBUFFER" line. Its length field counts the file string's bytes in the JVM
        // default charset, whatever the charset argument is, although that argument is still
        // written into the line.
        StringBuffer buf = new StringBuffer();
        buf.append("SBUFFER ")
                .append(language + SPACE)
                .append(speakerid + SPACE)
                .append(sformat + SPACE)
                .append(pitch + SPACE)
                .append(speed + SPACE)
                .append(volume + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append(nflag + SPACE)
                .append(content_type + SPACE)
                .append(charset + SPACE)
                .append(file.getBytes().length + SPACE)
                .append(getFileSize(audio_file) + SPACE)
                .append(audio_offset)
                .append(LINE);
        // The message is always sent with charset code 0, and the path sends the message reply's
        // data to readData(path).
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, file, path, audio_file, buf.toString(), PTTSNET_CHARSET_KSC5601);
    }

    // 3.5. SRFILE API --------------------------------------------------------------------------------------
    public int PTTSNET_SRFILE(PttsnetBean bean) throws IOException {
        // Bean form of SRFILE, using the bean's file field as the message and its path field.
        return PTTSNET_SRFILE(bean.getHost()
                , bean.getPort()
                , bean.getConnection_timeout()
                , bean.getRead_timeout()
                , bean.getFile()
                , bean.getPath()
                , bean.getLanguage()
                , bean.getSpeakerid()
                , bean.getSformat()
                , bean.getPitch()
                , bean.getSpeed()
                , bean.getVolume()
                , bean.getNflag()
                , bean.getContent_type()
                , bean.getCharset()
                , bean.getAudio_file()
                , bean.getAudio_offset());
    }

    public int PTTSNET_SRFILE(String host, String port, int connection_timeout, int read_timeout, String file
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag)
            throws IOException {
        // Short form that uses plain content, charset code 0, and no audio file.
        return PTTSNET_SRFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag, PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_SRFILE(String host, String port, int connection_timeout, int read_timeout, String file
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset) throws IOException {
        // Keeps the caller's content type and charset, with no audio file and an offset of 0.
        return PTTSNET_SRFILE(host, port, connection_timeout, read_timeout, file, path, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    public int PTTSNET_SRFILE(String host, String port, int connection_timeout, int read_timeout, String file
            , String path, int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        // Sends an "SFILE" line that ends with the path, like RFILE, but no path is passed on this
        // side.
        StringBuffer buf = new StringBuffer();
        buf.append("SFILE ")
                .append(language + SPACE)
                .append(speakerid + SPACE)
                .append(sformat + SPACE)
                .append(pitch + SPACE)
                .append(speed + SPACE)
                .append(volume + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append(nflag + SPACE)
                .append(content_type + SPACE)
                .append(charset + SPACE)
                .append(file.getBytes().length + SPACE)
                .append(getFileSize(audio_file) + SPACE)
                .append(audio_offset + SPACE)
                .append(path)
                .append(LINE);
        // With a null path here, any data the server returns stays in SpeechBuffer, and the method
        // returns 0 rather than the data's length.
        return PttsNetCommunicator(host, port, connection_timeout, read_timeout, file, null, audio_file, buf.toString(), PTTSNET_CHARSET_KSC5601);
    }

    // 3.6. SBUFFER API --------------------------------------------------------------------------------------
    public int PTTSNET_SBUFFER(PttsnetBean bean) throws IOException {
        // Bean form of SBUFFER, using the bean's file field as the message.
        return PTTSNET_SBUFFER(bean.getHost()
                , bean.getPort()
                , bean.getConnection_timeout()
                , bean.getRead_timeout()
                , bean.getFile()
                , bean.getLanguage()
                , bean.getSpeakerid()
                , bean.getSformat()
                , bean.getPitch()
                , bean.getSpeed()
                , bean.getVolume()
                , bean.getNflag()
                , bean.getContent_type()
                , bean.getCharset()
                , bean.getAudio_file()
                , bean.getAudio_offset());
    }

    public int PTTSNET_SBUFFER(String host, String port, int connection_timeout, int read_timeout, String file
            , int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag)
            throws IOException {
        // Short form that uses plain content, charset code 0, and no audio file.
        return PTTSNET_SBUFFER(host, port, connection_timeout, read_timeout, file, language, speakerid, sformat, pitch, speed, volume, nflag, PTTSNET_CONTENT_PLAIN, PTTSNET_CHARSET_KSC5601, "", 0);
    }

    public int PTTSNET_SBUFFER(String host, String port, int connection_timeout, int read_timeout, String file
            , int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset) throws IOException {
        // Keeps the caller's content type and charset, with no audio file and an offset of 0.
        return PTTSNET_SBUFFER(host, port, connection_timeout, read_timeout, file, language, speakerid, sformat, pitch, speed, volume, nflag, content_type, charset, "", 0);
    }

    public int PTTSNET_SBUFFER(String host, String port, int connection_timeout, int read_timeout, String file
            , int language, int speakerid, int sformat, int pitch, int speed, int volume, int nflag
            , int content_type, int charset, String audio_file, int audio_offset) throws IOException {
        StringBuffer buf = new StringBuffer();
        // Builds an SBUFFER line with the file string as the message and that string's byte count
        // in the default charset.
        buf.append("SBUFFER ")
                .append(language + SPACE)
                .append(speakerid + SPACE)
                .append(sformat + SPACE)
                .append(pitch + SPACE)
                .append(speed + SPACE)
                .append(volume + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append("-1" + SPACE)
                .append(nflag + SPACE)
                .append(content_type + SPACE)
                .append(charset + SPACE)
                .append(file.getBytes().length + SPACE)
                .append(getFileSize(audio_file) + SPACE)
                .append(audio_offset)
                .append(LINE);
        // Passes no path, so the reply data is stored in SpeechBuffer; the message is sent with
        // charset code 0.
        int ret = PttsNetCommunicator(host, port, connection_timeout, read_timeout, file, null, audio_file, buf.toString(), PTTSNET_CHARSET_KSC5601);
        if (ret < 0) return ret;
        // Returns the SpeechBuffer length or 0, the same as PTTSNET_BUFFER.
        return (SpeechBuffer == null) ? 0 : SpeechBuffer.length;
    }

    // 4. Communicator API ======================================================================================

    private int PttsNetCommunicator(String host, String port, int connection_timeout, int read_timeout, String msg
            , String path
            , String audio_file, String cmd, int charset) {

        // Shared exchange for every one-shot request. It clears the previous results, connects,
        // sends the command line, then sends msg and any audio file, and closes the connection in
        // finally. If both replies carry data for SpeechBuffer, the second read replaces the
        // first.
        SpeechBuffer = null;
        errorMsg = null;

        // A null message returns -1 before any connection is made, and errorMsg stays null.
        if (msg == null) return -1;

        Communicator comm = new Communicator();

        try {
            try {
                comm.connect(host, port, connection_timeout, read_timeout);
            } catch (Exception e) {
                log(e.toString());
                errorMsg = e.getMessage();
                return -2;
            }

            int recvCode = 0;

            // The command reply is parsed in mode 1, so its status is the digit at index 4. No
            // path is passed here, so any data this reply announces goes to SpeechBuffer.
            if ((recvCode = sendSocketCommand(comm, cmd, null, null, 1)) < 0) return recvCode;
            // The message reply carries the main byte count. For example, "+OK 32000" reads 32000
            // bytes, to path when one is given and into SpeechBuffer otherwise.
            if ((recvCode = sendSocketMessage(comm, msg, path, audio_file, charset)) < 0) return recvCode;

        } catch (PttsnetException e) {
            log(e.getErrorMsg());
            errorMsg = e.getErrorMsg();
            // Protocol failures return the code chosen where the exception was thrown, after
            // errorMsg has been set.
            return e.getErrorNo();
        } finally {
            // close, on every return above as well
            if (comm != null) {
                try {
                    comm.close();
                } catch (Exception e) {
                    log(e.toString());
                }
            }
        }

        // Returns 0 when both exchanges succeeded; the callers that report a byte count read it
        // from SpeechBuffer.
        return 0;
    }

    /**
     * Sends a command line and parses its reply. It returns 0 or throws PttsnetException: -4 for a
     * send failure or unknown reply, -5 for a receive failure, -3 for an empty reply, and -6 for
     * an "-ERR" reply or a failed data read.
     */
    private int sendSocketCommand(Communicator comm, String cmd, String path, String audio_file, int mode) throws PttsnetException {

        String receiveMessage = "";
        int len = 0;

        log("COMMAND=" + cmd);
        try {
            // sendCommand receives the line already ending in LINE, and no charset code is given,
            // unlike sendMessage.
            comm.sendCommand(cmd);
        } catch (Exception e) {
            throw new PttsnetException(e, -4, e.toString());
        }
        try {
            receiveMessage = comm.receiveMessage();
            log("RET=" + receiveMessage);
        } catch (Exception e) {
            throw new PttsnetException(e, -5, e.toString());
        }
        if (receiveMessage == null || receiveMessage.length() == 0)
            throw new PttsnetException(-3, "Server로 부터 받은 데이터가 없습니다.");

        if (receiveMessage.substring(0, 4).equals("-ERR")) {
            throw new PttsnetException(-6, receiveMessage);

        } else if (receiveMessage.substring(0, 3).equals("+OK")) {
            // Mode 1 reads one digit, and mode 2 reads the number up to the last space or to the
            // end of the line. Any other mode leaves len at 0, so no data is read.
            switch (mode) {
                case 1:
                    len = Integer.parseInt(receiveMessage.substring(4, 5));
                    break;
                case 2:
                    // lastIndexOf(SPACE) is 3 when only one field follows "+OK", and that sends
                    // parsing to the end of the string.
                    if (receiveMessage.lastIndexOf(SPACE) < 4) {
                        len = Integer.parseInt(receiveMessage.substring(4, receiveMessage.length()));
                    } else {
                        len = Integer.parseInt(receiveMessage.substring(4, receiveMessage.lastIndexOf(SPACE)));
                    }
                    break;
            }

            // A zero length ends the exchange without any read, so SpeechBuffer keeps its current
            // value.
            if (len == 0) {
                return 0;
            }
            try {
                // A non-null path hands the data to readData(path) and stores nothing in
                // SpeechBuffer; otherwise the bytes read replace SpeechBuffer.
                if (path != null) {
                    comm.readData(path);
                } else {
                    SpeechBuffer = comm.readData(len);
                }
            } catch (Exception e) {
                log(e.toString());
                // Read failures become -6, the same code as an "-ERR" reply.
                throw new PttsnetException(e, -6, e.toString());
            }
        } else
            throw new PttsnetException(-4, "Server와 통신 프로토콜이 잘못되었습니다.");
        return 0;
    }

    /**
     * Sends the payload and reads the reply that announces the result size. Unlike
     * sendSocketCommand, the length is always parsed the mode-2 way, so "+OK 32000" and "+OK 32000
     * x" both give 32000.
     */
    private int sendSocketMessage(Communicator comm, String msg, String path, String audio_file, int charset) throws PttsnetException {

        String receiveMessage = "";
        int len = 0;

        log("MESSAGE=" + msg);
        try {
            // The text goes first, sent with the given charset code. The audio file follows only
            // when a non-empty name is given.
            comm.sendMessage(msg, charset);
            if (audio_file != null && audio_file.length() != 0) {
                comm.sendStream(audio_file);
            }
        } catch (Exception e) {
            throw new PttsnetException(e, -4, e.toString());
        }
        try {
            receiveMessage = comm.receiveMessage();
            log("RET=" + receiveMessage);
        } catch (Exception e) {
            throw new PttsnetException(e, -5, e.toString());
        }
        if (receiveMessage == null || receiveMessage.length() == 0)
            throw new PttsnetException(-3, "Server로 부터 받은 데이터가 없습니다.");

        if (receiveMessage.substring(0, 4).equals("-ERR")) {
            throw new PttsnetException(-6, receiveMessage);

        } else if (receiveMessage.substring(0, 3).equals("+OK")) {
            // lastIndexOf(SPACE) below 4 means no second field, so the number runs to the end of
            // the line.
            if (receiveMessage.lastIndexOf(SPACE) < 4) {
                len = Integer.parseInt(receiveMessage.substring(4, receiveMessage.length()));
            } else {
                len = Integer.parseInt(receiveMessage.substring(4, receiveMessage.lastIndexOf(SPACE)));
            }
            // A length of 0 means no read is attempted, and the method returns 0.
            if (len == 0) {
                return 0;
            }
            try {
                if (path != null) {
                    // Data goes to path for the FILE, RFILE and SFILE requests, and into
                    // SpeechBuffer for the others.
                    comm.readData(path);
                } else {
                    SpeechBuffer = comm.readData(len);
                }
            } catch (Exception e) {
                log(e.toString());
                // Read failures become -6, with the cause passed to the exception.
                throw new PttsnetException(e, -6, e.toString());
            }
        } else
            throw new PttsnetException(-4, "Server와 통신 프로토콜이 잘못되었습니다.");
        return 0;
    }

    /**
     * Writes rdata to path, creating or truncating the file, and returns 0. Any failure is
     * rethrown to the caller.
     */
    public int writeToFile(String path, byte[] rdata) throws Exception {
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        try {
            File file = new File(path);
            fos = new FileOutputStream(file);
            dos = new DataOutputStream(fos);
            dos.write(rdata);
            dos.close();
            fos.close();
        } catch (Exception e) {
            // Rethrows unchanged, so the caller sees the original exception type.
            throw e;
        } finally {
            // Closes both streams again after the explicit close in the try block, ignoring any
            // error from these repeat closes.
            if (dos != null) try {
                dos.close();
            } catch (Exception e) {
            }
            if (fos != null) try {
                fos.close();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Returns the audio file's size in bytes for the command line's length field. A null or empty
     * name gives 0.
     */
    private long getFileSize(String fname) {
        try {
            if (fname == null || fname.length() == 0) return 0;
            File f = new File(fname);
            // File.length gives 0 for a file that does not exist, so such a name is announced as 0
            // bytes.
            return f.length();
        } catch (Exception e) {
            return 0;
        }
    }

}
