package app.channel;

/** An instance that Dart has finalized, named by its identifier in the instance manager. */
public final class FinalizedInstance {
    public final long identifier;

    public FinalizedInstance(long identifier) {
        this.identifier = identifier;
    }
}
