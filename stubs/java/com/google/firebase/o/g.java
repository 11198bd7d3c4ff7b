package com.google.firebase.o;

/**
 * Stand-in for firebase-common's library version, which is package-private in its own package:
 * a library name and its version.
 */
public final class g {
    private final String name;
    private final String version;

    public g(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String b() {
        return name;
    }

    public String c() {
        return version;
    }
}
