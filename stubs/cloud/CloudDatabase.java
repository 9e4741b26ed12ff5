package cloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the remote database that the users' cloud codes (WH<digits>) point at: texts kept
 * under keys, each key holding what was written to it in order. One store serves the whole
 * process, so two installations of the app run in one process exchange their rows through it.
 */
public final class CloudDatabase {

    private static final Map<String, List<String>> texts = new HashMap<>();

    private CloudDatabase() {
    }

    /** Adds the text under the key, after the texts written there before. */
    public static synchronized void write(String key, String text) {
        List<String> list = texts.get(key);
        if (list == null) texts.put(key, list = new ArrayList<>());
        list.add(text);
    }

    /** The texts written under the key, oldest first; an empty list when there are none. */
    public static synchronized List<String> read(String key) {
        List<String> list = texts.get(key);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
