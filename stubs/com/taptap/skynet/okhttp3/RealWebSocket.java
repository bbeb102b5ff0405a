// Stand-in for okhttp's web socket client (okhttp3.internal.ws.RealWebSocket, repackaged in com.taptap.skynet):
// the RFC 6455 opening handshake over a TLS socket (wss) or a plain one (ws), then text, ping and close frames
// read on a thread of its own; the client's frames are masked.
package com.taptap.skynet.okhttp3;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class RealWebSocket implements WebSocket {
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private final Request request;
    private final WebSocketListener listener;
    private final SecureRandom random = new SecureRandom();
    private volatile Socket socket;
    private volatile boolean closeSent;
    private volatile boolean cancelled;

    RealWebSocket(Request request, WebSocketListener listener) {
        this.request = request;
        this.listener = listener;
    }

    void connect() {
        Thread thread = new Thread(this::run, "OkHttp WebSocket " + request.url());
        thread.setDaemon(true);
        thread.start();
    }

    private void run() {
        Response response = null;
        try {
            URL url = request.url().url();
            boolean tls = url.getProtocol().equals("wss") || url.getProtocol().equals("https");
            int port = url.getPort() != -1 ? url.getPort() : tls ? 443 : 80;
            Socket s = (tls ? SSLSocketFactory.getDefault() : SocketFactory.getDefault()).createSocket(url.getHost(), port);
            if (s instanceof SSLSocket) {
                SSLParameters parameters = ((SSLSocket) s).getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ((SSLSocket) s).setSSLParameters(parameters);
            }
            socket = s;
            if (cancelled) {
                s.close();
                return;
            }
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String key = Base64.getEncoder().encodeToString(nonce);
            String file = url.getFile().isEmpty() ? "/" : url.getFile();
            StringBuilder handshake = new StringBuilder("GET ").append(file).append(" HTTP/1.1\r\n")
                    .append("Host: ").append(url.getHost()).append(url.getPort() != -1 ? ":" + port : "").append("\r\n")
                    .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                    .append("Sec-WebSocket-Key: ").append(key).append("\r\nSec-WebSocket-Version: 13\r\n");
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                handshake.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            OutputStream out = s.getOutputStream();
            out.write(handshake.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            String status = readLine(in);
            String[] parts = status.split(" ", 3);
            Response.Builder builder = new Response.Builder().request(request)
                    .code(parts.length > 1 ? Integer.parseInt(parts[1]) : -1).message(parts.length > 2 ? parts[2] : "");
            String accept = null;
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    builder.header(name, value);
                    if (name.equalsIgnoreCase("Sec-WebSocket-Accept")) {
                        accept = value;
                    }
                }
            }
            response = builder.build();
            if (response.code() != 101) {
                throw new ProtocolException("Expected HTTP 101 response but was '" + response.code() + " " + response.message() + "'");
            }
            String expected = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + GUID).getBytes(StandardCharsets.UTF_8)));
            // Only the status and Sec-WebSocket-Accept are checked, while okhttp also fails the
            // handshake unless Connection is Upgrade and Upgrade is websocket.
            if (!expected.equals(accept)) {
                throw new ProtocolException("Expected 'Sec-WebSocket-Accept' header value '" + expected + "' but was '" + accept + "'");
            }
            listener.onOpen(this, response);
            readFrames(in);
        } catch (Exception e) {
            if (!cancelled) {
                listener.onFailure(this, e, response);
            }
        } finally {
            closeSocket();
        }
    }

    private void readFrames(DataInputStream in) throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0f;
            long length = b1 & 0x7f;
            if (length == 126) {
                length = in.readUnsignedShort();
            } else if (length == 127) {
                length = in.readLong();
            }
            byte[] mask = null;
            // This stub unmasks and accepts masked frames from the server, while okhttp's reader
            // fails them with a ProtocolException.
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) length];
            in.readFully(payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            // Binary frames (opcode 2) and unknown opcodes are dropped without a callback, while
            // okhttp hands binary messages to onMessage as a ByteString and fails on unknown
            // opcodes.
            if (opcode == 0x8) {
                int code = payload.length >= 2 ? ((payload[0] & 0xff) << 8) | (payload[1] & 0xff) : 1005;
                String reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                listener.onClosing(this, code, reason);
                if (!closeSent) {
                    writeFrame(0x8, payload);
                }
                listener.onClosed(this, code, reason);
                return;
            } else if (opcode == 0x9) {
                writeFrame(0xA, payload);
            } else if (opcode == 0x1 || opcode == 0x0) {
                message.write(payload);
                if ((b0 & 0x80) != 0) {
                    listener.onMessage(this, message.toString("UTF-8"));
                    message.reset();
                }
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                throw new EOFException("unexpected end of stream");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }

    private synchronized void writeFrame(int opcode, byte[] payload) throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("not connected");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < payload.length; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        OutputStream out = s.getOutputStream();
        out.write(frame.toByteArray());
        out.flush();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    @Override
    public boolean close(int code, String reason) {
        // There is no check of the code or the reason length and no guard against a second close,
        // while okhttp throws IllegalArgumentException for an invalid code or a reason over 123
        // bytes and returns false once closing has begun; the frame is also written on the calling
        // thread instead of being queued.
        byte[] text = reason == null ? new byte[0] : reason.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[2 + text.length];
        payload[0] = (byte) (code >> 8);
        payload[1] = (byte) code;
        System.arraycopy(text, 0, payload, 2, text.length);
        try {
            writeFrame(0x8, payload);
            closeSent = true;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void cancel() {
        cancelled = true;
        closeSocket();
    }
}
