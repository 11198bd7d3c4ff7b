package com.google.firebase.o;

import com.google.firebase.components.m;
import com.google.firebase.components.t;

import java.util.Iterator;
import java.util.Set;

public class d_2 implements i {
    private final String a;
    private final e_2 b;

    d_2(Set<g> libraryVerions, e_2 libraryRegistry) {
        // Built once from the fixed set, while registry entries are read again on every a() call.
        this.a = d(libraryVerions);
        this.b = libraryRegistry;
    }

    public static m<i> b() {
        m.b_2 builder = m.a(i.class);
        builder.b(t.i(g.class));
        builder.e(container -> new d_2(container.b(g.class), e_2.a()));
        return builder.c();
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
    public String a() {
        // Keeps a trailing space off when the registry holds nothing.
        if (this.b.b().isEmpty()) {
            return this.a;
        }
        return this.a + " " + d(this.b.b());
    }
}
