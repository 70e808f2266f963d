package com.evbevex;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Almacenamiento local de tomas y configuración, el tiempo de "alerta" del recordatorio y el código de
 * familia para compartir. Las tomas se guardan en JSON dentro de SharedPreferences.
 */
public final class Store {
    /**
     * saveHistory keeps only the newest 400 feeds by time and drops the oldest ones on every save.
     */
    private static final int MAX_HISTORY = 400;
    private static final SecureRandom RND = new SecureRandom();

    /**
     * Every setting, the history and the upload queue share this single private preferences file.
     */
    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("leche", Context.MODE_PRIVATE);
    }

    /** Id nuevo para una toma: marca de tiempo de 13 cifras, guion bajo y 5 caracteres aleatorios. */
    public static String newId(long time) {
        // Zero-padding to 13 digits makes string order match time order, so a key-ordered server
        // query returns feeds chronologically. For example, time 1 becomes "0000000000001_".
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "%013d_", time));
        // The bound 32 must equal the alphabet length, or some characters are never picked or
        // charAt throws.
        for (int i = 0; i < 5; i++) sb.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(RND.nextInt(32)));
        return sb.toString();
    }

    /** Toma: momento, mililitros y minutos hasta la siguiente toma. */
    public static final class Feed {
        public final String id; // <marca de tiempo>_<aleatorio>
        public final long time;
        public final int ml;
        public final int minutes;
        public final String by; // quién registró la toma (alias)

        public Feed(String id, long time, int ml, int minutes, String by) {
            this.id = id;
            this.time = time;
            this.ml = ml;
            this.minutes = minutes;
            // A null author is stored as "", so `by` is never null.
            this.by = by == null ? "" : by;
        }

        public long due() {
            // The 60000L literal makes the product a long, so large minute counts can't overflow
            // int. For example, minutes 150 gives time + 9,000,000 ms.
            return time + minutes * 60000L;
        }

        /**
         * Sync strips "id" again before a PUT, because the id is the branch key.
         */
        JSONObject toJson(boolean withId) throws Exception {
            JSONObject o = new JSONObject();
            if (withId) o.put("id", id);
            o.put("t", time);
            o.put("ml", ml);
            o.put("min", minutes);
            o.put("by", by);
            return o;
        }

        /** idOverride = clave de la rama en Firebase; null para leer el id del propio JSON. */
        static Feed fromJson(String idOverride, JSONObject o) {
            long t = o.optLong("t");
            String id = idOverride != null ? idOverride : o.optString("id", null);
            if (id == null || id.isEmpty()) id = String.format(Locale.US, "%013d_v1", t);
            return new Feed(id, t, o.optInt("ml"), o.optInt("min"), o.optString("by", ""));
        }
    }

    /** Regla mililitros → minutos hasta la siguiente toma. */
    public static final class Rule {
        public final int ml;
        public final int minutes;

        public Rule(int ml, int minutes) {
            this.ml = ml;
            this.minutes = minutes;
        }
    }

    // ---------- Reglas ----------

    public static List<Rule> rules(Context c) {
        List<Rule> out = new ArrayList<>();
        String s = sp(c).getString("rules", null);
        // The defaults apply only when no rules were ever saved. Unparseable stored rules yield an
        // empty list instead.
        if (s == null) { // primera vez: 90→2h30, 120→3h
            out.add(new Rule(90, 150));
            out.add(new Rule(120, 180));
            return out;
        }
        try {
            out = rulesFromJson(new JSONArray(s));
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * A missing "ml" or "min" throws and fails the whole array, not just that entry.
     */
    static List<Rule> rulesFromJson(JSONArray a) throws Exception {
        List<Rule> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            out.add(new Rule(o.getInt("ml"), o.getInt("min")));
        }
        sortRules(out);
        return out;
    }

    /**
     * Any exception leaves the array with the rules added before it.
     */
    static JSONArray rulesToJson(List<Rule> rules) {
        JSONArray a = new JSONArray();
        try {
            for (Rule r : rules) {
                JSONObject o = new JSONObject();
                o.put("ml", r.ml);
                o.put("min", r.minutes);
                a.put(o);
            }
        } catch (Exception ignored) {
        }
        return a;
    }

    /**
     * This sorts the caller's list in place. Stamping rules_at with the current time makes these
     * rules win over any older server config during pull.
     */
    public static void saveRules(Context c, List<Rule> rules) {
        sortRules(rules);
        sp(c).edit()
            .putString("rules", rulesToJson(rules).toString())
            .putLong("rules_at", System.currentTimeMillis())
            .apply();
        // mandar el cambio a la familia
        if (code(c) != null) queue(c, op("cfg", null));
    }

    /** Aplica reglas que vienen del servidor (otro móvil las cambió). */
    static void saveRulesFromServer(Context c, List<Rule> rules, long at) {
        sp(c).edit()
            .putString("rules", rulesToJson(rules).toString())
            .putLong("rules_at", at)
            .apply();
    }

    static long rulesAt(Context c) {
        return sp(c).getLong("rules_at", 0);
    }

    private static void sortRules(List<Rule> r) {
        // Rules are sorted by ml ascending. The sort is stable, so equal ml values keep their
        // saved order.
        Collections.sort(r, (a, b) -> Integer.compare(a.ml, b.ml));
    }

    /** Minutos de aviso antes de la toma. */
    public static int leadMinutes(Context c) {
        return sp(c).getInt("lead", 10);
    }

    public static void setLeadMinutes(Context c, int m) {
        sp(c).edit().putInt("lead", m).apply();
    }

    public static String theme(Context c) {
        return sp(c).getString("theme", "system");
    }

    public static void setTheme(Context c, String t) {
        sp(c).edit().putString("theme", t).apply();
    }

    public static String sound(Context c) {
        return sp(c).getString("sound", "cajita");
    }

    public static void setSound(Context c, String s) {
        sp(c).edit().putString("sound", s).apply();
    }

    /** Horas de silencio de los avisos: desde quietStart hasta quietEnd (minutos del día); cruza medianoche. */
    public static boolean quietOn(Context c) {
        return sp(c).getBoolean("quiet_on", true);
    }

    public static void setQuietOn(Context c, boolean on) {
        sp(c).edit().putBoolean("quiet_on", on).apply();
    }

    public static int quietStart(Context c) {
        return sp(c).getInt("quiet_start", 1200); // 20:00
    }

    public static int quietEnd(Context c) {
        return sp(c).getInt("quiet_end", 480); // 08:00
    }

    public static void setQuiet(Context c, int startMin, int endMin) {
        sp(c).edit().putInt("quiet_start", startMin).putInt("quiet_end", endMin).apply();
    }

    /** ¿momento (ms) dentro de las horas de silencio? */
    public static boolean inQuiet(Context c, long atMillis) {
        if (!quietOn(c)) return false;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(atMillis);
        int m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        int s = quietStart(c), e = quietEnd(c);
        // When start equals end, the whole day is quiet.
        if (s == e) return true;
        // With the defaults s=1200 and e=480: 23:00 (1380) and 07:59 (479) are quiet, and 08:00
        // (480) is not.
        return s < e ? (m >= s && m < e) : (m >= s || m < e);
    }

    /** Vencimiento ya notificado (anti-duplicados). */
    public static long notifiedFor(Context c) {
        // A value of 0 means nothing has been notified yet.
        return sp(c).getLong("notified_for", 0);
    }

    public static void setNotifiedFor(Context c, long due) {
        sp(c).edit().putLong("notified_for", due).apply();
    }

    // ---------- Familia / sincronización ----------

    public static String code(Context c) {
        return sp(c).getString("family_code", null);
    }

    static void setCode(Context c, String code) {
        SharedPreferences.Editor e = sp(c).edit().putString("family_code", code);
        // Leaving a family also discards unsent ops, so they never reach a different family.
        if (code == null) e.remove("pending").remove("last_sync");
        e.apply();
    }

    public static String name(Context c) {
        return sp(c).getString("name", "");
    }

    public static void setName(Context c, String name) {
        sp(c).edit().putString("name", name).apply();
    }

    public static long lastSync(Context c) {
        return sp(c).getLong("last_sync", 0);
    }

    static void setLastSync(Context c, long t) {
        sp(c).edit().putLong("last_sync", t).apply();
    }

    /** Operaciones pendientes para subir: [{op:"add",p:{id,t,ml,min,by}},{op:"del",p:id},{op:"cfg"}]. */
    static JSONObject op(String op, Object payload) {
        JSONObject o = new JSONObject();
        try {
            o.put("op", op);
            if (payload != null) o.put("p", payload);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * This is synchronized with pending and dropPending on the same lock so read-append-write
     * can't interleave. A synchronous commit means the next read already sees the op.
     */
    static synchronized void queue(Context c, JSONObject op) {
        JSONArray a = pending(c);
        a.put(op);
        // commit: escritura síncrona
        sp(c).edit().putString("pending", a.toString()).commit();
    }

    static synchronized JSONArray pending(Context c) {
        try {
            // An unparseable queue reads as empty.
            return new JSONArray(sp(c).getString("pending", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** Quita las n primeras operaciones (las que se subieron OK), conservando las nuevas que entraron mientras. */
    static synchronized void dropPending(Context c, int n) {
        JSONArray a = pending(c);
        JSONArray out = new JSONArray();
        for (int i = n; i < a.length(); i++) out.put(a.opt(i));
        sp(c).edit().putString("pending", out.toString()).commit();
    }

    /** Operaciones sin subir. */
    public static int pendingCount(Context c) {
        return pending(c).length();
    }

    /** Al crear una familia: sube todo el historial local y las reglas. */
    static void queueAllLocal(Context c) {
        try {
            // An exception stops queuing the remaining feeds, but the cfg op is still queued.
            for (Feed f : history(c)) queue(c, op("add", f.toJson(true)));
        } catch (Exception ignored) {
        }
        queue(c, op("cfg", null));
    }

    // ---------- Historial ----------

    public static synchronized List<Feed> history(Context c) {
        List<Feed> out = new ArrayList<>();
        try {
            // An entry that fails to parse stops the read, so only the feeds before it are
            // returned.
            JSONArray a = new JSONArray(sp(c).getString("history", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(Feed.fromJson(null, a.getJSONObject(i)));
        } catch (Exception ignored) {
        }
        // Ascending time order is what last() relies on.
        Collections.sort(out, (a, b) -> Long.compare(a.time, b.time));
        return out;
    }

    private static synchronized void saveHistory(Context c, List<Feed> feeds) {
        Collections.sort(feeds, (a, b) -> Long.compare(a.time, b.time));
        while (feeds.size() > MAX_HISTORY) feeds.remove(0);
        JSONArray a = new JSONArray();
        try {
            for (Feed f : feeds) a.put(f.toJson(true));
        } catch (Exception ignored) {
        }
        // commit: escritura síncrona del historial
        sp(c).edit().putString("history", a.toString()).commit();
    }

    /**
     * No duplicate-id check is done here.
     */
    public static synchronized void addFeed(Context c, Feed f) {
        List<Feed> list = history(c);
        list.add(f);
        saveHistory(c, list);
        if (code(c) != null) try { queue(c, op("add", f.toJson(true))); } catch (Exception ignored) {}
    }

    /** Reemplaza la toma con el mismo id — "Modificar". */
    public static synchronized void updateFeed(Context c, Feed f) {
        List<Feed> list = history(c);
        // This removes every feed with that id. If none matches, the call behaves like an add.
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).id.equals(f.id)) list.remove(i);
        list.add(f);
        saveHistory(c, list);
        // The upload is a PUT to /tomas/{id}, so an "add" op overwrites the server copy.
        if (code(c) != null) try { queue(c, op("add", f.toJson(true))); } catch (Exception ignored) {}
    }

    public static synchronized void removeFeed(Context c, String id) {
        List<Feed> list = history(c);
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).id.equals(id)) list.remove(i);
        saveHistory(c, list);
        // The delete is queued even if the id wasn't found locally.
        if (code(c) != null) queue(c, op("del", id));
    }

    /** Borra el historial de este celular sin encolar borrados para la familia. */
    public static synchronized void clearLocalHistory(Context c) {
        // Nothing is queued, so other family members keep these feeds.
        saveHistory(c, new ArrayList<>());
    }

    /**
     * Sustituye el historial local por el del servidor (otros miembros de la familia añadieron/quitaron
     * tomas). Vuelve a aplicar la cola de pending local para no perder una toma recién tomada que aún
     * no habíamos podido subir (las pending todavía no subidas ganan sobre el servidor).
     */
    static synchronized void replaceFromServer(Context c, List<Feed> serverFeeds) {
        // A pending add whose id the server already has (a "Modificar") replaces the server's version.
        List<Feed> merged = new ArrayList<>(serverFeeds);
        JSONArray p = pending(c);
        for (int i = 0; i < p.length(); i++) {
            JSONObject op = p.optJSONObject(i);
            if (op == null) continue;
            String kind = op.optString("op");
            if ("add".equals(kind)) {
                JSONObject fs = op.optJSONObject("p");
                if (fs == null) continue;
                Feed f = Feed.fromJson(null, fs);
                // Repeated pending adds for one id apply in order, so the newest one wins.
                for (int j = merged.size() - 1; j >= 0; j--) if (merged.get(j).id.equals(f.id)) merged.remove(j);
                merged.add(f); // ya tomado pero todavía no subido: no lo pierdas
            } else if ("del".equals(kind)) {
                String id = op.optString("p"); // borrado local pendiente todavía no subido
                // Removes the id from both server feeds and pending adds merged earlier.
                for (int j = merged.size() - 1; j >= 0; j--) if (merged.get(j).id.equals(id)) merged.remove(j);
            }
        }
        // Saving sorts and trims to 400, which may drop the oldest server feeds.
        saveHistory(c, merged);
    }

    public static Feed last(Context c) {
        List<Feed> list = history(c);
        // Returns null when empty, otherwise the feed with the latest time.
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

}
