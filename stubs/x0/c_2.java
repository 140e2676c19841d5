package x0;

import java.util.HashMap;

/** Stand-in for the WebView plugin's instance manager: keeps the instances created from Dart by identifier. */
public final class c_2 {
    public final HashMap<Long, Object> instances = new HashMap<>();

    public void a(long identifier, Object instance) {
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        instances.put(identifier, instance);
    }
}
