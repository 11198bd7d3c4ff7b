package com.google.firebase.o;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements UserAgentPublisher {
    private final String a;
    private final e_2 b;

    d_2(Set<g> libraryVerions, e_2 libraryRegistry) {
        // Built once from the fixed set, while registry entries are read again on every getUserAgent() call.
        this.a = d(libraryVerions);
        this.b = libraryRegistry;
    }

    public static Component<UserAgentPublisher> b() {
        Component.Builder<UserAgentPublisher> builder = Component.builder(UserAgentPublisher.class);
        builder.add(Dependency.setOf(g.class));
        builder.factory(container -> new d_2(container.setOf(g.class), e_2.a()));
        return builder.build();
    }

    /**
     * Joins entries as b()/c() pairs in set iteration order, separated by single spaces with none
     * trailing, e.g. "x/1 y/2".
     */
    private static String d(Set<g> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<g> it = set.iterator();
        while (it.hasNext()) {
            g next = it.next();
            sb.append(next.b());
            sb.append('/');
            sb.append(next.c());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override
    public String getUserAgent() {
        // Keeps a trailing space off when the registry holds nothing.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + " " + d(this.b.b());
    }
}
