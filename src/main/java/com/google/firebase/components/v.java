/*
 * Pairs a c instance with a set of types (u passes the definition's d() set), storing both
 * references unchanged.
 */
package com.google.firebase.components;

import java.util.Set;

final class v implements com.google.firebase.a.c {
    private final Set<Class<?>> a;
    private final com.google.firebase.a.c b;

    public v(Set<Class<?>> allowedTypes, com.google.firebase.a.c publisher) {
        this.a = allowedTypes;
        this.b = publisher;
    }
}
