// Stand-in for Discord, which can't be reached here: a small REST and gateway server on 127.0.0.1 that the bot logs
// in to when discord.api.url points at it. Type "say USER TEXT" or "pick USER VALUE"; it prints what the bot sends.
package discord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.publisher.Sinks;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import reactor.netty.http.server.HttpServerResponse;
import reactor.netty.http.websocket.WebsocketInbound;
import reactor.netty.http.websocket.WebsocketOutbound;

public class DiscordStandIn {
    private static final String CHANNEL = "100", BOT = "900";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    /**
     * Every line printed, in order, for tests to read.
     */
    public final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    private final Sinks.Many<Map<String, Object>> dispatches = Sinks.many().multicast().directBestEffort();
    private final AtomicLong ids = new AtomicLong(1000);
    private final AtomicInteger sequence = new AtomicInteger();
    private volatile Map<String, Object> lastMenu;
    private volatile String lastMenuId;
    private final DisposableServer server;

    public DiscordStandIn(int port) {
        // No route checks the Authorization header, unlike Discord, which answers 401 to a missing
        // or bad bot token; GET /channels/{id} returns a DM channel for any id instead of 404, and
        // posted messages always go to the one channel, whatever id the path names.
        server = HttpServer.create().host("127.0.0.1").port(port).route(routes -> routes
                .get("/gateway/bot", (req, res) -> gatewayInfo(res))
                .get("/gateway", (req, res) -> gatewayInfo(res))
                .ws("/ws", this::gateway)
                .get("/channels/{id}", (req, res) -> json(res, obj("id", req.param("id"), "type", 1)))
                .post("/channels/{id}/messages", (req, res) -> res.header("Content-Type", "application/json")
                        .sendString(req.receive().aggregate().asString().map(this::posted)))
                .post("/interactions/{id}/{token}/callback", (req, res) -> req.receive().aggregate().asString()
                        .doOnNext(body -> replied(req.param("token"), body)).then(res.status(204).send())))
                .bindNow();
    }

    public int port() {
        return server.port();
    }

    /**
     * Posts the text from the user in the one channel.
     */
    public synchronized void say(String user, String text) {
        dispatch("MESSAGE_CREATE", message(user(user), text));
    }

    /**
     * Makes the user choose the value in the last menu the bot sent; the interaction's token is the user's id.
     */
    public synchronized void pick(String user, String value) {
        dispatch("INTERACTION_CREATE", obj("id", Long.toString(ids.incrementAndGet()), "application_id", BOT,
                "type", 3, "token", user, "version", 1, "channel_id", CHANNEL, "user", user(user), "message", lastMenu,
                "data", obj("custom_id", lastMenuId, "component_type", 3, "values", List.of(value))));
    }

    private Publisher<Void> gatewayInfo(HttpServerResponse res) {
        return json(res, obj("url", "ws://127.0.0.1:" + port() + "/ws", "shards", 1, "session_start_limit",
                obj("total", 1000, "remaining", 1000, "reset_after", 0, "max_concurrency", 1)));
    }

    private Publisher<Void> gateway(WebsocketInbound in, WebsocketOutbound out) {
        Deflater deflater = new Deflater();
        Flux<Map<String, Object>> answers = in.aggregateFrames().receive().asString().flatMap(text -> {
            // Identify (op 2) succeeds with any token, unlike Discord, which closes the gateway
            // with code 4004 on a bad one; every op other than 1 and 2, resume included, gets no
            // answer.
            int op = JsonParser.parseString(text).getAsJsonObject().get("op").getAsInt();
            if(op == 1) return Mono.just(payload(11, null, null));
            if(op != 2) return Mono.empty();
            print("bot logged in");
            return Mono.just(payload(0, "READY", obj("v", 8, "user", user(BOT), "guilds", List.of(),
                    "session_id", "session", "resume_gateway_url", "ws://127.0.0.1:" + port() + "/ws", "application", obj("id", BOT, "flags", 0))));
        });
        Flux<Map<String, Object>> all = Flux.merge(Mono.just(payload(10, null, obj("heartbeat_interval", 30000))),
                answers, dispatches.asFlux());
        // Every frame is zlib-stream compressed whether or not the connect URL asked for it,
        // whereas Discord compresses only when compress=zlib-stream is requested.
        return out.send(all.map(p -> Unpooled.wrappedBuffer(deflate(deflater, GSON.toJson(p)))));
    }

    /**
     * Deflates one payload onto the connection's zlib stream, ending it with a sync flush.
     */
    private static byte[] deflate(Deflater deflater, String json) {
        deflater.setInput(json.getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        do {
            count = deflater.deflate(buffer, 0, buffer.length, Deflater.SYNC_FLUSH);
            bytes.write(buffer, 0, count);
        } while(count == buffer.length);
        return bytes.toByteArray();
    }

    private String posted(String body) {
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        Map<String, Object> message = message(user(BOT), request.has("content") ? request.get("content").getAsString() : "");
        print("bot: " + message.get("content"));
        if(request.has("components")) {
            message.put("components", request.get("components"));
            for(JsonElement row : request.getAsJsonArray("components")) {
                for(JsonElement part : row.getAsJsonObject().getAsJsonArray("components")) {
                    JsonObject menu = part.getAsJsonObject();
                    if(!menu.has("options")) continue;
                    lastMenu = message;
                    lastMenuId = menu.get("custom_id").getAsString();
                    for(JsonElement option : menu.getAsJsonArray("options")) {
                        JsonObject o = option.getAsJsonObject();
                        print("  option " + o.get("label").getAsString() + " = " + o.get("value").getAsString());
                    }
                }
            }
        }
        return GSON.toJson(message);
    }

    private void replied(String user, String body) {
        JsonObject data = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
        boolean ephemeral = data.has("flags") && (data.get("flags").getAsInt() & 64) != 0;
        print("bot" + (ephemeral ? " (only " + user + " sees)" : "") + ": " + data.get("content").getAsString());
    }

    private void print(String line) {
        System.out.println(line);
        printed.add(line);
    }

    private void dispatch(String type, Map<String, Object> data) {
        dispatches.tryEmitNext(payload(0, type, data));
    }

    private Map<String, Object> payload(int op, String type, Object data) {
        return obj("op", op, "d", data, "s", type == null ? null : sequence.incrementAndGet(), "t", type);
    }

    private Map<String, Object> message(Map<String, Object> author, String content) {
        return obj("id", Long.toString(ids.incrementAndGet()), "channel_id", CHANNEL, "author", author,
                "content", content, "timestamp", Instant.now().toString(), "edited_timestamp", null, "tts", false,
                "mention_everyone", false, "mentions", List.of(), "mention_roles", List.of(), "attachments", List.of(),
                "embeds", List.of(), "pinned", false, "type", 0);
    }

    private static Map<String, Object> user(String id) {
        return obj("id", id, "username", "user" + id, "discriminator", "0001", "avatar", null, "bot", id.equals(BOT));
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for(int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Publisher<Void> json(HttpServerResponse res, Map<String, Object> body) {
        return res.header("Content-Type", "application/json").sendString(Mono.just(GSON.toJson(body)));
    }

    public static void main(String[] args) throws IOException {
        DiscordStandIn discord = new DiscordStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8008);
        System.out.println("Discord stand-in on port " + discord.port() + "; type: say USER TEXT, or pick USER VALUE");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        for(String line; (line = reader.readLine()) != null; ) {
            String[] words = line.trim().split(" ", 3);
            if(words.length < 3) continue;
            if(words[0].equals("say")) discord.say(words[1], words[2]);
            if(words[0].equals("pick")) discord.pick(words[1], words[2]);
        }
    }
}
