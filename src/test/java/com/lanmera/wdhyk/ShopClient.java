/*
 * Connects to the IM server as one company and exchanges JSON frames with it over a single socket.
 * send() stamps every outgoing frame with the user name and key and writes it length-prefixed, and
 * read() parses the same layout back. The constructor finishes its alive round trip before any
 * other call, and say() wraps an app message in a send frame dated relative to now.
 */
package com.lanmera.wdhyk;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONObject;

/** A shop's side of the chat: a plain IM socket client signed in as com_<id> with its key. */
public class ShopClient implements AutoCloseable {
    private final Socket socket;
    private final Writer out;
    private final Reader in;
    private final String user;
    private final String key;

    public ShopClient(String comId, String key) throws Exception {
        socket = new Socket("im.example", 9612);
        // With no frame arriving, read() throws SocketTimeoutException after 5 s instead of
        // blocking for good; the listener in Start relies on this.
        socket.setSoTimeout(5000);
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        this.user = "com_" + comId;
        this.key = key;
        // The handshake sends an alive control frame and consumes the server's reply, so the
        // caller's first read() gets the frame after that reply.
        send(new JSONObject().put("ctrl", "alive"));
        read();
    }

    private void send(JSONObject frame) throws Exception {
        String text = frame.put("user", user).put("auth", key).toString();
        // A frame is a ten-digit, zero-padded count of characters followed by the JSON text; a
        // 57-character body goes out as 0000000057 then the body. The put calls also change the
        // caller's frame object.
        out.write(String.format("%010d%s", text.length(), text));
        out.flush();
    }

    /** The next frame the server sends. */
    public JSONObject read() throws Exception {
        char[] head = new char[10];
        // A read may return fewer characters than asked for, so it loops until all ten header
        // characters are in; the body is read the same way.
        for (int n = 0; n < 10; ) {
            n += in.read(head, n, 10 - n);
        }
        char[] body = new char[Integer.parseInt(new String(head))];
        for (int n = 0; n < body.length; ) {
            n += in.read(body, n, body.length - n);
        }
        return new JSONObject(new String(body));
    }

    /** Sends msg (the app's message JSON) to a user, dated now plus seconds. */
    public void say(String to, JSONObject msg, int seconds) throws Exception {
        // The seconds offset may be negative to back-date: -3 gives three seconds before now, in
        // the local zone, to the second.
        String dateline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L));
        // The app message travels as a JSON string inside data, not as a nested object.
        send(new JSONObject().put("ctrl", "send").put("data",
                new JSONObject().put("from", user).put("to", to).put("msg", msg.toString()).put("dateline", dateline)));
    }

    /**
     * Builds a text-type app message with a fixed sender name.
     */
    public static JSONObject text(String content) throws Exception {
        return new JSONObject().put("type", "text").put("content", content).put("from", "客服小王");
    }

    @Override
    public void close() throws Exception {
        socket.close();
    }
}
