// Stand-in for the maker's native video player library (a device/native renderer, not served): keeps properties in a map and notifies observers.
package com.alrinex.mpv;

import android.content.Context;
import android.view.Surface;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * No frames are decoded or drawn. Options and properties are kept in one map; a change to an
 * observed property is reported in the observed format (0 none, 1 string, 3 flag, 4 integer) on
 * an event thread, as are the events of "loadfile" (6 start file, 8 file loaded).
 */
public final class MPVLib {
    public interface EventObserver {
        void eventProperty(String property);

        void eventProperty(String property, long value);

        void eventProperty(String property, boolean value);

        void eventProperty(String property, String value);

        void event(int eventId);
    }

    private static final Map<String, Object> properties = new ConcurrentHashMap<>();
    private static final Map<String, Integer> observed = new ConcurrentHashMap<>();
    private static final List<EventObserver> observers = new CopyOnWriteArrayList<>();
    private static final ExecutorService events = Executors.newSingleThreadExecutor();
    private static Surface surface;

    private MPVLib() {
    }

    public static void create(Context context) {
        properties.clear();
        observed.clear();
    }

    public static void init() {
        properties.put("pause", false);
        properties.put("track-list/count", 0);
    }

    public static void destroy() {
        properties.clear();
        observed.clear();
        surface = null;
    }

    public static void attachSurface(Surface s) {
        surface = s;
    }

    public static void detachSurface() {
        surface = null;
    }

    public static void addObserver(EventObserver observer) {
        observers.add(observer);
    }

    public static void removeObserver(EventObserver observer) {
        observers.remove(observer);
    }

    public static void observeProperty(String property, int format) {
        observed.put(property, format);
    }

    public static void command(String[] cmd) {
        if (cmd.length >= 2 && cmd[0].equals("loadfile")) {
            properties.put("path", cmd[1]);
            properties.put("time-pos", 0);
            event(6);
            event(8);
        } else if (cmd.length >= 2 && cmd[0].equals("cycle")) {
            setPropertyBoolean(cmd[1], !Boolean.TRUE.equals(getPropertyBoolean(cmd[1])));
        } else if (cmd.length >= 2 && cmd[0].equals("sub-add")) {
            int index = getPropertyInt("track-list/count");
            int subs = 0;
            for (int i = 0; i < index; i++) {
                subs += "sub".equals(getPropertyString("track-list/" + i + "/type")) ? 1 : 0;
            }
            properties.put("track-list/" + index + "/type", "sub");
            properties.put("track-list/" + index + "/id", subs + 1);
            properties.put("track-list/" + index + "/title", new File(cmd[1]).getName());
            setPropertyInt("track-list/count", index + 1);
            changed("track-list");
        }
    }

    public static void setOptionString(String name, String value) {
        properties.put(name, value);
    }

    public static void setPropertyString(String name, String value) {
        properties.put(name, value);
        changed(name);
    }

    public static void setPropertyInt(String name, int value) {
        properties.put(name, value);
        changed(name);
    }

    public static void setPropertyBoolean(String name, boolean value) {
        properties.put(name, value);
        changed(name);
    }

    public static void setPropertyDouble(String name, double value) {
        properties.put(name, value);
        changed(name);
    }

    public static String getPropertyString(String name) {
        Object value = properties.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value ? "yes" : "no";
        }
        return value == null ? null : String.valueOf(value);
    }

    public static Integer getPropertyInt(String name) {
        Object value = properties.get(name);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return value == null ? null : Integer.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean getPropertyBoolean(String name) {
        Object value = properties.get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value == null ? null : "yes".equals(value);
    }

    private static void event(int id) {
        events.execute(() -> {
            for (EventObserver o : observers) {
                o.event(id);
            }
        });
    }

    private static void changed(String name) {
        Integer format = observed.get(name);
        if (format == null) {
            return;
        }
        events.execute(() -> {
            for (EventObserver o : observers) {
                if (format == 4) {
                    Integer v = getPropertyInt(name);
                    o.eventProperty(name, v == null ? 0L : v.longValue());
                } else if (format == 3) {
                    o.eventProperty(name, Boolean.TRUE.equals(getPropertyBoolean(name)));
                } else if (format == 1) {
                    o.eventProperty(name, String.valueOf(getPropertyString(name)));
                } else {
                    o.eventProperty(name);
                }
            }
        });
    }
}
