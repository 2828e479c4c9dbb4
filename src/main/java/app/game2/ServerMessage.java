/*
 * Plain holder for a server message's numeric code, text and time.
 */
package app.game2;

public class ServerMessage {
    public int code;
    public String text;
    public long time;
}
