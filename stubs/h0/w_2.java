package h0;

/** Stand-in for the Flutter engine's key-event responder: keeps whether the Dart side handled the event. */
public final class w_2 {
    public Boolean handled;

    public void a(boolean handled) {
        this.handled = handled;
    }
}
