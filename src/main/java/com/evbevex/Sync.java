package com.evbevex;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sincronización familiar con Firebase Realtime Database por REST (JSON, sin SDK) y streaming
 * en vivo con Server-Sent Events (EventSource).
 *
 *   familias/{code}/tomas/{id}  ← una rama por toma: {t,ml,min,by}
 *   familias/{code}/config      ← {rules:[{ml,min},…], at:<ms de la versión de reglas>}
 *   familias/{code}/rev         ← marca de tiempo que cambia en cada subida (la app la vigila por SSE)
 *
 * Offline-first: las operaciones se apuntan primero en SharedPreferences y se suben cuando hay red.
 */
final class Sync {

    /** La propiedad familydb.url apunta a otra base (la de stubs/ en esta máquina). */
    static final String BASE = System.getProperty("familydb.url", "https://familydb.example");

    private Sync() {}

    static boolean enabled(Context c) {
        return Store.code(c) != null;
    }

    private static String url(String code, String path) {
        // The family code goes into the path unescaped. normalize and newCode produce only
        // letters, digits and dashes.
        return BASE + "/familias/" + code + path + ".json";
    }

    static String http(String method, String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // These are blocking calls with short timeouts, so they must run off the main thread.
            c.setConnectTimeout(4000);
            c.setReadTimeout(5000);
            c.setRequestMethod(method);
            c.setUseCaches(false);
            if (body != null) {
                byte[] b = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                c.setFixedLengthStreamingMode(b.length);
                OutputStream os = c.getOutputStream();
                os.write(b);
                os.close();
            }
            int code = c.getResponseCode();
            // getInputStream throws for error statuses, so the body is read from the error stream
            // instead.
            String resp = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            // Firebase: 401/403 = reglas cerradas; otros 4xx/5xx = error del servidor.
            if (code == 401 || code == 403) throw new IOException("Permiso denegado (revisa las reglas de Firebase)");
            if (code >= 400) throw new IOException("Error del servidor " + code);
            return resp;
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing error stream reads as "".
        if (in == null) return "";
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int rd;
        while ((rd = in.read(buf)) > 0) bo.write(buf, 0, rd);
        in.close();
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Sincronización ida y vuelta (sube pendientes, baja el estado). Síncrona: llama desde un hilo de fondo. */
    static synchronized boolean syncNow(Context c) {
        String code = Store.code(c);
        if (code == null) return false;
        try {
            flush(c, code);
            pull(c, code);
            Store.setLastSync(c, System.currentTimeMillis());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void flush(Context c, String code) throws Exception {
        JSONArray ops = Store.pending(c);
        if (ops.length() == 0) return;
        // Cuenta cuántas operaciones se suben OK (en orden) y las quita de la cola al acabar, OK o no.
        int done = 0;
        try {
            for (; done < ops.length(); done++) {
                JSONObject op = ops.getJSONObject(done);
                String k = op.optString("op");
                if ("add".equals(k)) {
                    JSONObject f = op.getJSONObject("p");
                    String id = f.getString("id");
                    // Copying keeps the queued entry intact. The id becomes the branch key, which
                    // fromJson reads back as the id.
                    JSONObject body = new JSONObject(f.toString());
                    body.remove("id");
                    http("PUT", url(code, "/tomas/" + id), body.toString());
                } else if ("del".equals(k)) {
                    http("DELETE", url(code, "/tomas/" + op.getString("p")), null);
                } else if ("cfg".equals(k)) {
                    JSONObject cfg = new JSONObject();
                    cfg.put("rules", Store.rulesToJson(Store.rules(c)));
                    cfg.put("at", Store.rulesAt(c));
                    http("PUT", url(code, "/config"), cfg.toString());
                }
            }
        } finally {
            // rev is bumped only when something was uploaded, and a failed bump is ignored. Other
            // devices watch rev over SSE. An upload exception still propagates after this, so pull
            // is skipped.
            if (done > 0) {
                Store.dropPending(c, done); // las que no se subieron se quedan para el próximo intento
                try { http("PUT", url(code, "/rev"), String.valueOf(System.currentTimeMillis())); } catch (Exception ignored) {}
            }
        }
    }

    /** Baja el estado de la familia: tomas (últimas 300) y reglas si son más nuevas que las locales. */
    private static void pull(Context c, String code) throws Exception {
        // This is orderBy="$key", URL-encoded. Because ids start with the zero-padded time,
        // limitToLast=300 returns the 300 newest feeds. The reply is an object keyed by id, or
        // "null" when there are none.
        String resp = http("GET", url(code, "/tomas") + "?orderBy=%22%24key%22&limitToLast=300", null);
        List<Store.Feed> feeds = new ArrayList<>();
        String body = resp.trim();
        if (!body.isEmpty() && !"null".equals(body)) {
            JSONObject nodes = new JSONObject(body);
            Iterator<String> keys = nodes.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONObject node = nodes.optJSONObject(k);
                // Nodes that aren't objects are skipped.
                if (node != null) feeds.add(Store.Feed.fromJson(k, node));
            }
        }
        // Even an empty server list replaces local history, apart from the pending ops reapplied.
        Store.replaceFromServer(c, feeds);

        String cfgBody = http("GET", url(code, "/config"), null).trim();
        if (!cfgBody.isEmpty() && !"null".equals(cfgBody)) {
            JSONObject cfg = new JSONObject(cfgBody);
            long at = cfg.optLong("at", 0);
            JSONArray rules = cfg.optJSONArray("rules");
            // Rules are applied only if strictly newer. A malformed rule throws, and syncNow
            // returns false.
            if (rules != null && at > Store.rulesAt(c)) {
                Store.saveRulesFromServer(c, Store.rulesFromJson(rules), at);
            }
        }
    }

    /** Código aleatorio para una familia nueva (LECHE-XXXX-XXXX-XXXX, sin caracteres confusos). */
    static String newCode() {
        SecureRandom rnd = new SecureRandom();
        String chars = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder("LECHE");
        for (int i = 0; i < 12; i++) {
            // A dash goes before characters 0, 4 and 8, giving LECHE-XXXX-XXXX-XXXX.
            if (i % 4 == 0) sb.append('-');
            sb.append(chars.charAt(rnd.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Normaliza lo que la persona escriba a LECHE-XXXX-XXXX-XXXX. null si no es un código válido. */
    static String normalize(String input) {
        if (input == null) return null;
        StringBuilder sb = new StringBuilder();
        // Dashes, spaces and other symbols are dropped. For example, "leche abcd-efgh-2345"
        // becomes "LECHE-ABCD-EFGH-2345". Letters outside the newCode alphabet are still accepted.
        for (char ch : input.toUpperCase().toCharArray()) if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) sb.append(ch);
        String s = sb.toString();
        if (!s.startsWith("LECHE") || s.length() != 17) return null;
        return "LECHE-" + s.substring(5, 9) + "-" + s.substring(9, 13) + "-" + s.substring(13, 17);
    }

    /** Crea la familia: escribe config con las reglas actuales. Los otros miembros se unen con el código. */
    static String create(Context c) {
        String code = newCode();
        try {
            JSONObject cfg = new JSONObject();
            cfg.put("rules", Store.rulesToJson(Store.rules(c)));
            // at is never 0, so the uploaded rules beat a device whose rules_at is still 0.
            cfg.put("at", Math.max(1, Store.rulesAt(c)));
            cfg.put("creada", System.currentTimeMillis());
            http("PUT", url(code, "/config"), cfg.toString());
        } catch (Exception e) {
            // A non-null return is an error message for the user, and null means success.
            return "No se pudo conectar: " + e.getMessage(); // sin conexión no se crea la familia
        }
        // The code is saved only after the config write succeeded. If the sync fails afterwards,
        // the queued history waits for the next sync.
        Store.setCode(c, code);
        Store.queueAllLocal(c);
        syncNow(c);
        return null;
    }

    /** Se une a la familia de un código. merge: sube el historial de este móvil también. */
    static String join(Context c, String code, boolean merge) {
        try {
            String body = http("GET", url(code, "/config"), null).trim();
            // An empty reply or "null" means there is no config at that path.
            if (body.isEmpty() || "null".equals(body)) return "No existe una familia con ese código.";
            JSONObject cfg = new JSONObject(body);
            JSONArray rules = cfg.optJSONArray("rules");
            // When "at" is missing, 1 is stored so later server configs with a real time still
            // win.
            if (rules != null) Store.saveRulesFromServer(c, Store.rulesFromJson(rules), cfg.optLong("at", 1));
        } catch (Exception e) {
            return "No se pudo conectar: " + e.getMessage();
        }
        Store.setCode(c, code);
        if (merge) {
            try {
                for (Store.Feed f : Store.history(c)) Store.queue(c, Store.op("add", f.toJson(true)));
            } catch (Exception ignored) {}
        } else {
            // Local history is cleared without queuing deletes, so the family's feeds are
            // untouched.
            Store.clearLocalHistory(c);
        }
        syncNow(c);
        return null;
    }

    // ---------- Escucha en vivo (EventSource / SSE) ----------

    /**
     * Mantiene una conexión streaming de SSE a familias/{code}/rev: cada cambio en la nube dispara una
     * re-sync y avisa a la UI. Se reconecta sola mientras esté activa y con sincronización activa.
     */
    static final class Live {
        private final Context ctx;
        private final Runnable onChange;
        private volatile boolean running;
        /**
         * gen changes on every start and stop, so an old loop exits even if start() follows stop()
         * immediately.
         */
        private volatile int gen;
        private volatile HttpURLConnection con;

        Live(Context c, Runnable onChange) {
            // The loop thread keeps this context as long as it runs, so only the application
            // context is held.
            this.ctx = c.getApplicationContext();
            this.onChange = onChange;
        }

        void start() {
            // Calling start() while running does nothing.
            if (running) return;
            running = true;
            final int g = ++gen;
            Thread t = new Thread(() -> loop(g), "leche-live");
            t.setDaemon(true);
            t.start();
        }

        void stop() {
            running = false;
            gen++;
            // This reads con once, because the loop thread may set it to null concurrently.
            HttpURLConnection c = con;
            if (c != null) {
                // disconnect() puede bloquear: se hace en otro hilo.
                new Thread(() -> c.disconnect()).start();
            }
        }

        private boolean alive(int g) {
            return running && g == gen;
        }

        private void loop(int g) {
            while (alive(g)) {
                String code = Store.code(ctx);
                // Leaving the family ends the loop and clears running, so a later start() can
                // spawn a new one.
                if (code == null) {
                    running = false;
                    return;
                }
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(Sync.url(code, "/rev")).openConnection();
                    con = c;
                    c.setRequestProperty("Accept", "text/event-stream");
                    c.setConnectTimeout(8000);
                    // If no line arrives within 90 s, readLine throws and the loop reconnects
                    // after the pause.
                    c.setReadTimeout(90000);
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = r.readLine()) != null && alive(g)) {
                        // Any put or patch triggers a full sync, including the first put the
                        // stream sends after connecting.
                        if (line.startsWith("event: put") || line.startsWith("event: patch")) {
                            // sincronizar y avisar a la UI
                            Sync.syncNow(ctx);
                            // onChange runs on this background thread, not the main thread.
                            onChange.run();
                        } else if (line.startsWith("event: cancel") || line.startsWith("event: auth_revoked")) {
                            break; // reconectar
                        }
                    }
                    r.close();
                } catch (Exception ignored) {
                } finally {
                    // Only this loop's own connection: a newer loop may already hold con.
                    if (c != null) c.disconnect();
                    if (con == c) con = null;
                }
                if (!alive(g)) return;
                // Waits 5 s between reconnects. An interrupt ends the loop.
                try { Thread.sleep(5000); } catch (InterruptedException ignored) { return; }
            }
        }
    }
}
