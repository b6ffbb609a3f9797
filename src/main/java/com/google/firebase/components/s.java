/*
 * Computes a value once and caches it. The first a() call runs the supplier from t under a lock.
 * Later calls read the volatile field without locking. Because the marker is a private object
 * rather than null, a null result is cached as well.
 */
package com.google.firebase.components;

final class s<T> implements com.google.firebase.b.a_2<T> {
    private static final Object a = new Object();
    private volatile Object b = a;
    private volatile com.google.firebase.b.a_2<T> c;

    s(e<T> component, d container) {
        this.c = t.a(component, container);
    }

    static Object access$2900(e component, d container) {
        return component.a(container);
    }

    @Override
    public final T a() {
        Object value = this.b;
        if (value == a) {
            synchronized (this) {
                value = this.b;
                if (value == a) {
                    value = this.c.a();
                    this.b = value;
                    // Dropping the supplier releases the component and container it holds once the
                    // value is stored.
                    this.c = null;
                }
            }
        }
        return (T) value;
    }
}
