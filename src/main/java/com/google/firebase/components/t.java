/*
 * Turns a component and a container into a supplier whose a() runs the component's factory with
 * that container, without caching anything itself.
 */
package com.google.firebase.components;

final class t implements com.google.firebase.b.a_2 {
    private final e a;
    private final d b;

    private t(e component, d container) {
        this.a = component;
        this.b = container;
    }

    public static com.google.firebase.b.a_2 a(e component, d container) {
        return new t(component, container);
    }

    @Override
    public final Object a() {
        return s.access$2900(this.a, this.b);
    }
}
