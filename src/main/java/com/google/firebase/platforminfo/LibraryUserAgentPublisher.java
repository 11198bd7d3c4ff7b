/*
 * Builds a user agent string that names libraries and their versions. The set injected through the
 * component framework is formatted once, at construction. The global registrar's entries are
 * formatted again on each request and appended after a space. component() declares a dependency on
 * the set of all LibraryVersion components and wires in the registrar singleton.
 */
package com.google.firebase.platforminfo;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryUserAgentPublisher implements UserAgentPublisher {
    private final String libraryVersionsUserAgent;
    private final GlobalLibraryVersionRegistrar registrar;

    LibraryUserAgentPublisher(Set<LibraryVersion> libraryVersions, GlobalLibraryVersionRegistrar registrar) {
        // Built once from the fixed set, while registry entries are read again on every getUserAgent() call.
        this.libraryVersionsUserAgent = toUserAgent(libraryVersions);
        this.registrar = registrar;
    }

    public static Component<UserAgentPublisher> component() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        // The container supplies every registered LibraryVersion as one set; the registrar is the
        // process-wide singleton, so versions registered there after construction still show up.
        builder.factory(container -> new LibraryUserAgentPublisher(container.setOf(LibraryVersion.class), GlobalLibraryVersionRegistrar.getInstance()));
        return builder.build();
    }

    /**
     * Joins entries as name/version pairs in set iteration order, separated by single spaces with none
     * trailing, e.g. "x/1 y/2".
     */
    private static String toUserAgent(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion next = it.next();
            sb.append(next.getLibraryName());
            sb.append('/');
            sb.append(next.getVersion());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // Example: the fixed part "fire-core/19.5.0" with the registry entry kotlin 1.4 gives
        // "fire-core/19.5.0 kotlin/1.4"; with an empty registry, the fixed part is returned
        // unchanged.
        if (this.registrar.getRegisteredVersions().isEmpty()) {
            return this.libraryVersionsUserAgent;
        }
        return this.libraryVersionsUserAgent + " " + toUserAgent(this.registrar.getRegisteredVersions());
    }
}
