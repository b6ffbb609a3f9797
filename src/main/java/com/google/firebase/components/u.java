/*
 * Limits a container to the dependencies that a component definition declares. The constructor
 * sorts the declared types by g.c() into a set for direct access and a set for provider access.
 * a() and b() check the requested type against the matching set before delegating to container d.
 * A type in neither set throws IllegalArgumentException.
 */
package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class u extends k {
    private final Set<Class<?>> a;
    private final Set<Class<?>> b;
    private final Set<Class<?>> c;
    private final d d;

    u(a_2<?> definition, d container) {
        Set directTypes = new HashSet<>();
        Set providerTypes = new HashSet<>();

        // One type can land in both sets if it is declared once as direct and once as a provider.
        for (g dependency : definition.b()) {
            boolean isDirect = dependency.c();
            Class publishedType = dependency.a();
            if (isDirect) {
                directTypes.add(publishedType);
            } else {
                providerTypes.add(publishedType);
            }
        }

        // A non-empty d() set also grants direct access to c.
        if (!definition.d().isEmpty()) {
            directTypes.add(com.google.firebase.a.c.class);
        }

        this.a = Collections.unmodifiableSet(directTypes);
        this.b = Collections.unmodifiableSet(providerTypes);
        this.c = definition.d();
        this.d = container;
    }

    @Override
    public final <T> T a(Class<T> type) {
        if (this.a.contains(type)) {
            Object instance = this.d.a(type);
            // Only type c is wrapped; any other allowed type is returned exactly as the container
            // produced it.
            if (!type.equals(com.google.firebase.a.c.class)) {
                return (T) instance;
            }
            // The wrapper pairs the container's c instance with the definition's d() set kept in
            // field c.
            return (T) new v(this.c, (com.google.firebase.a.c) instance);
        }
        throw new IllegalArgumentException(String.format("Requesting %s is not allowed.", new Object[]{type}));
    }

    @Override
    public final <T> com.google.firebase.b.a_2<T> b(Class<T> type) {
        if (this.b.contains(type)) {
            return this.d.b(type);
        }
        throw new IllegalArgumentException(String.format("Requesting Provider<%s> is not allowed.", new Object[]{type}));
    }
}
