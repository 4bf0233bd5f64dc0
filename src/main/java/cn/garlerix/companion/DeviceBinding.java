package cn.garlerix.companion;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Objects;

/** The service this phone is bound to, read from the "app" preferences. */
final class DeviceBinding {
    /** Null when absent. */
    final String origin, token;

    DeviceBinding(Map<String, ?> prefs) {
        origin = text(prefs.get("deviceOrigin"));
        token = text(prefs.get("deviceToken"));
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /** Bound to some service: both the origin and its token are stored. */
    boolean bound() {
        return origin != null && token != null;
    }

    /** A token is bound to exactly one origin. */
    boolean forOrigin(String base) {
        return token != null && origin != null && origin.equals(base);
    }

    boolean sameCredential(DeviceBinding other) {
        return other != null && Objects.equals(origin, other.origin) && Objects.equals(token, other.token);
    }

    /** Stores the home selection before base changes: base, and the last online address. */
    static void selectHome(SharedPreferences prefs, String address) {
        SharedPreferences.Editor edit = prefs.edit().putString("base", address);
        if (!Home.DEFAULT.equals(address)) edit.putString("onlineAddress", address);
        edit.apply();
    }
}
