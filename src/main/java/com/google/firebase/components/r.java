package com.google.firebase.components;

import java.util.Map;

final class r implements Runnable {
    private final Map.Entry a;
    private final com.google.firebase.a.a_2 b;

    private r(Map.Entry entry, com.google.firebase.a.a_2 listener) {
        this.a = entry;
        this.b = listener;
    }

    public static Runnable a(Map.Entry entry, com.google.firebase.a.a_2 listener) {
        return new r(entry, listener);
    }

    @Override
    public final void run() {
        q.access$2900(a, b);
    }
}
