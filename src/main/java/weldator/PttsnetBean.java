/*
 * Bundles the settings of one speech request so a single object can be passed to a Pttsnet
 * overload in place of the long argument list. Each field has a plain getter and setter, and no
 * setter checks, trims or converts what it stores. Fields that are never set keep Java's defaults,
 * 0 for the ints and null for the strings, and these are passed on as they are. The test's bean
 * helper shows a typical filling: fixed timeouts, pitch, speed and volume of 100, and an empty
 * audio_file when no audio is attached.
 */
package weldator;

/**
 * Parameters of one Pttsnet call, read by the overloads that take a bean. Timeouts are in
 * milliseconds; text is the text to speak, file the string file's content and path the output file.
 */
public class PttsnetBean {

    private String host;
    /**
     * Held as text, just as the argument overloads take the port.
     */
    private String port;
    private int connection_timeout;
    private int read_timeout;
    private String text;
    /**
     * The test stores the same words here as in text, so string-file jobs can be compared with
     * text jobs.
     */
    private String file;
    /**
     * The test leaves this null for BUFFER and OPEN calls and sets it only for jobs that write a
     * file.
     */
    private String path;
    private int language;
    private int speakerid;
    /**
     * Takes a PTTSNET_FMT constant, such as PTTSNET_FMT8K_16BIT_PCM in the test.
     */
    private int sformat;
    /**
     * The test uses 100 for pitch, speed and volume alike.
     */
    private int pitch;
    private int speed;
    private int volume;
    private int nflag;
    private int content_type;
    /**
     * PTTSNET_CHARSET_UTF8 is the value that makes Communicator.sendMessage encode as UTF-8; any
     * other value uses the platform charset.
     */
    private int charset;
    /**
     * The test sets "" here to attach no audio; audio_offset then stays 0.
     */
    private String audio_file;
    private int audio_offset;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public int getConnection_timeout() {
        return connection_timeout;
    }

    public void setConnection_timeout(int connection_timeout) {
        this.connection_timeout = connection_timeout;
    }

    public int getRead_timeout() {
        return read_timeout;
    }

    public void setRead_timeout(int read_timeout) {
        this.read_timeout = read_timeout;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getSpeakerid() {
        return speakerid;
    }

    public void setSpeakerid(int speakerid) {
        this.speakerid = speakerid;
    }

    public int getSformat() {
        return sformat;
    }

    public void setSformat(int sformat) {
        this.sformat = sformat;
    }

    public int getPitch() {
        return pitch;
    }

    public void setPitch(int pitch) {
        this.pitch = pitch;
    }

    public int getSpeed() {
        return speed;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getNflag() {
        return nflag;
    }

    public void setNflag(int nflag) {
        this.nflag = nflag;
    }

    public int getContent_type() {
        return content_type;
    }

    public void setContent_type(int content_type) {
        this.content_type = content_type;
    }

    public int getCharset() {
        return charset;
    }

    public void setCharset(int charset) {
        this.charset = charset;
    }

    public String getAudio_file() {
        return audio_file;
    }

    public void setAudio_file(String audio_file) {
        this.audio_file = audio_file;
    }

    public int getAudio_offset() {
        return audio_offset;
    }

    public void setAudio_offset(int audio_offset) {
        this.audio_offset = audio_offset;
    }
}
