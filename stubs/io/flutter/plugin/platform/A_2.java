package io.flutter.plugin.platform;

import app.window.AttachStateListener;

/** Stand-in for the Flutter engine's first-draw action: tells the listener's owner that its view drew. */
public final class A_2 implements Runnable {
    public final int kind;
    public final Object target;

    public A_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        ((n_2) ((AttachStateListener) target).owner).a();
    }
}
