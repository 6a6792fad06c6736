package dev.norrilia.agileboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the board's video-prompts API, which can't be had here: a server on localhost that
 * keeps the parts of a take, assembles them on send and answers a session link. A request without
 * a Cookie header gets 401, as the board answers a signed-out user.
 */
final class BoardStandIn {
    final String base;
    private final Map<String, byte[]> parts = new ConcurrentHashMap<>();
    /** The takes it assembled, piece by piece, and their notes, by id. */
    final Map<String, List<byte[]>> takes = new ConcurrentHashMap<>();
    final Map<String, String> notes = new ConcurrentHashMap<>();
    private final HttpServer server;

    BoardStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/video-prompts/", this::handle);
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    void stop() { server.stop(0); }

    private void handle(HttpExchange x) throws IOException {
        // "", api, video-prompts, id, then pieces, piece, parts, part (PUT) or send (POST)
        String[] path = x.getRequestURI().getPath().split("/");
        byte[] body = x.getRequestBody().readAllBytes();
        int code = 200;
        String reply = "{}";
        try {
            if (x.getRequestHeaders().getFirst("Cookie") == null) {
                code = 401;
                throw new IllegalStateException("Not signed in");
            }
            if (path.length == 8) parts.put(path[3] + "/" + path[5] + "/" + path[7], body);
            else reply = send(path[3], new JSONObject(new String(body, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            if (code == 200) code = 409;
            reply = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, out.length);
        x.getResponseBody().write(out);
        x.close();
    }

    /** Assembles the take, or says what it lacks. */
    private String send(String id, JSONObject request) throws Exception {
        JSONArray pieces = request.getJSONArray("pieces");
        List<byte[]> take = new ArrayList<>();
        for (int p = 0; p < pieces.length(); p++) {
            ByteArrayOutputStream piece = new ByteArrayOutputStream();
            JSONObject declared = pieces.getJSONObject(p);
            for (int n = 0; n < declared.getInt("parts"); n++) {
                byte[] part = parts.get(id + "/" + p + "/" + n);
                if (part == null) throw new IllegalStateException("Piece " + (p + 1) + " lacks part " + n);
                piece.write(part);
            }
            if (piece.size() != declared.getLong("bytes")) throw new IllegalStateException("Piece " + (p + 1) + " has other bytes");
            take.add(piece.toByteArray());
        }
        takes.put(id, take);
        notes.put(id, request.optString("note"));
        return new JSONObject().put("status", "sent").put("sessionUrl", base + "/video-prompts/" + id).toString();
    }
}
