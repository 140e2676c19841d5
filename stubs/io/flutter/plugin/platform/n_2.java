package io.flutter.plugin.platform;

/** Stand-in for the Flutter engine's platform view owner: counts the times it is told its view drew. */
public final class n_2 {
    public int drawn;

    public void a() {
        drawn++;
    }
}
