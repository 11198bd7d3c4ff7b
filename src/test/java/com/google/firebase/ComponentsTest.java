package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.l.f_2;
import com.google.firebase.o.g;
import com.google.firebase.platforminfo.UserAgentPublisher;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    @Test
    public void heartbeatIsCombinedOnceADay() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(RuntimeEnvironment.getApplication(), Context.class), com.google.firebase.l.d_2.b());
        f_2 heartbeat = runtime.get(f_2.class);
        assertEquals(f_2.a_2.COMBINED, heartbeat.a("fire-test"));
        assertEquals(f_2.a_2.NONE, heartbeat.a("fire-test"));
        assertEquals(f_2.a_2.SDK, heartbeat.a("fire-other"));
    }

    @Test
    public void userAgentNamesTheRegisteredLibrariesAndTheGlobalRegistrar() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.intoSet(new g("fire-core", "19.5.0"), g.class), com.google.firebase.o.d_2.b());
        UserAgentPublisher publisher = runtime.get(UserAgentPublisher.class);
        assertEquals("fire-core/19.5.0", publisher.getUserAgent());
        com.google.firebase.o.e_2.a().c("kotlin", "1.4");
        assertEquals("fire-core/19.5.0 kotlin/1.4", publisher.getUserAgent());
    }
}
