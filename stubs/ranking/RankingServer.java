import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the game's online ranking server, which can't be had. A small HTTP server on
 * 127.0.0.1 that speaks RaceStatsClient's own format and keeps players and best times in memory.
 *
 * Request: POST to /ranking, headers X-App-id, X-R-type (the request type), X-User-uid (the token,
 * once logged in), body = payload. Answer: HTTP 200, header X-Status, body = payload.
 * Payload: int s0; int mul ^ s1; int mod ^ s2 (s1 = s0 * -s0, s2 = s1 * -s1); int L; byte[L] enc;
 * int Util.checksum(plain, 0). enc[i] = plain[i] ^ (byte) seed, seed = s2, then for i = L-1 down to 0:
 * seed = seed * mul % mod. plain = nodes: u16 id (bit 15 = container of nodes), u16 length, body.
 *
 * register              in 12 name (+ 0..11 device info)  out 13 token              X-Status 200
 * login                 in 13 token                        -                        200, 401 unknown
 * post_best_race_stats  in 17 time (ms, lower is better)   -                        200, 401 unknown
 * get_race_stats        in 19 rows wanted                  out 0x9000 of 0x9001 rows 200, 401 unknown
 *   row: 16 rank (int, 0 = first), 12 name (UTF), 17 time (int), 18 own row (byte 1/0); the top rows,
 *   then the requester's own row if it is not among them. Bad requests get X-Status 400.
 */
public final class RankingServer {
    private static final int MUL = 125, MOD = 2796203;
    private static final Random random = new Random();
    private static final Map<String, Player> players = new LinkedHashMap<String, Player>();
    private static HttpServer server;

    private static final class Player {
        final String name;
        int best = Integer.MAX_VALUE; // none yet: the game's own "no time" (Profile.bestTime)
        Player(String name) { this.name = name; }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ranking.port", 8765);
        start(port);
        System.out.println("Ranking stand-in on http://localhost:" + port + "/ranking");
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        synchronized (players) {
            players.clear();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ranking", RankingServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status;
        try {
            Map<Integer, byte[]> in = decode(readAll(ex.getRequestBody()));
            String type = ex.getRequestHeaders().getFirst("X-R-type");
            String uid = ex.getRequestHeaders().getFirst("X-User-uid");
            synchronized (players) {
                status = answer(String.valueOf(type), uid, in, new DataOutputStream(reply));
            }
        } catch (IOException | RuntimeException e) {
            status = 400;
            reply.reset();
        }
        byte[] body = encode(reply.toByteArray());
        ex.getResponseHeaders().set("X-Status", String.valueOf(status));
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static int answer(String type, String uid, Map<Integer, byte[]> in, DataOutputStream out)
            throws IOException {
        if (type.equals("register")) {
            String name = utf(in, 12);
            if (name.trim().length() == 0) return 400;
            if (name.length() > 32) name = name.substring(0, 32);
            String token;
            do {
                token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
            } while (players.containsKey(token));
            players.put(token, new Player(name));
            node(out, 13, utf(token));
            return 200;
        }
        if (type.equals("login")) {
            return players.containsKey(utf(in, 13)) ? 200 : 401;
        }
        Player me = uid == null ? null : players.get(uid);
        if (type.equals("post_best_race_stats")) {
            if (me == null) return 401;
            int time = data(in, 17).readInt();
            if (time <= 0) return 400;
            if (time < me.best) me.best = time;
            return 200;
        }
        if (type.equals("get_race_stats")) {
            if (me == null) return 401;
            int wanted = Math.max(1, Math.min(50, data(in, 19).readInt()));
            List<Player> ranked = new ArrayList<Player>();
            ranked.addAll(players.values()); // players without a time come last
            ranked.sort((a, b) -> Integer.compare(a.best, b.best)); // stable: earlier player first
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            int rank = 0;
            for (int i = 0; i < ranked.size(); i++) {
                Player p = ranked.get(i);
                if (i > 0 && p.best != ranked.get(i - 1).best) rank = i;
                if (i < wanted || p == me) {
                    ByteArrayOutputStream row = new ByteArrayOutputStream();
                    DataOutputStream r = new DataOutputStream(row);
                    node(r, 16, int4(rank));
                    node(r, 12, utf(p.name));
                    node(r, 17, int4(p.best));
                    node(r, 18, new byte[] {(byte) (p == me ? 1 : 0)});
                    node(new DataOutputStream(rows), 0x9001, row.toByteArray());
                }
            }
            node(out, 0x9000, rows.toByteArray());
            return 200;
        }
        return 400;
    }

    /** Body of a request: the leaf nodes by id (the client sends leaves only). */
    static Map<Integer, byte[]> decode(byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int seed = in.readInt();
        int mul = in.readInt() ^ (seed *= -seed);
        int mod = in.readInt() ^ (seed *= -seed);
        int length = in.readInt();
        if (length < 0 || length > 8192) throw new IOException("length " + length);
        byte[] plain = new byte[length];
        in.readFully(plain);
        for (int i = length; --i >= 0; ) {
            seed *= mul;
            plain[i] ^= (seed %= mod);
        }
        if (in.readInt() != Util.checksum(plain, 0)) throw new IOException("checksum");
        Map<Integer, byte[]> nodes = new HashMap<Integer, byte[]>();
        DataInputStream p = new DataInputStream(new ByteArrayInputStream(plain));
        while (p.available() > 0) {
            int id = p.readUnsignedShort();
            byte[] data = new byte[p.readUnsignedShort()];
            p.readFully(data);
            if ((id & 0x8000) == 0) nodes.put(id, data);
        }
        return nodes;
    }

    /** A payload around the plain node bytes, as RaceStatsClient.readPayload reads it. */
    static byte[] encode(byte[] plain) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int seed = random.nextInt() | 1;
        out.writeInt(seed);
        out.writeInt(MUL ^ (seed *= -seed));
        out.writeInt(MOD ^ (seed *= -seed));
        out.writeInt(plain.length);
        int check = Util.checksum(plain, 0);
        byte[] enc = plain.clone();
        for (int i = enc.length; --i >= 0; ) {
            seed *= MUL;
            enc[i] ^= (seed %= MOD);
        }
        out.write(enc);
        out.writeInt(check);
        return bytes.toByteArray();
    }

    private static void node(DataOutputStream out, int id, byte[] body) throws IOException {
        out.writeShort(id);
        out.writeShort(body.length);
        out.write(body);
    }

    private static DataInputStream data(Map<Integer, byte[]> in, int id) throws IOException {
        byte[] data = in.get(id);
        if (data == null) throw new IOException("no node " + id);
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static String utf(Map<Integer, byte[]> in, int id) throws IOException {
        return data(in, id).readUTF();
    }

    private static byte[] utf(String s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(s);
        return bytes.toByteArray();
    }

    private static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }
}
