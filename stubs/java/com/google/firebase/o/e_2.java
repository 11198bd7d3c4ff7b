package com.google.firebase.o;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for firebase-common's global library version registrar, whose set is package-private
 * in its own package.
 */
public final class e_2 {
    private static final e_2 INSTANCE = new e_2();

    private final Set<g> versions = new HashSet<>();

    public static e_2 a() {
        return INSTANCE;
    }

    public void c(String name, String version) {
        synchronized (versions) {
            versions.add(new g(name, version));
        }
    }

    public Set<g> b() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
