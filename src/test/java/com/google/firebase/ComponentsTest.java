/*
 * Exercises two component-framework pieces through a ComponentRuntime built with a direct executor
 * and no registrars. One test checks how the daily heartbeat answers per tag. The other checks
 * that the user agent publisher joins the injected versions with the global registrar's entries.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;
import com.google.firebase.heartbeatinfo.DailyHeartBeatInfo;
import com.google.firebase.heartbeatinfo.DefaultDailyHeartBeatInfo;
import com.google.firebase.platforminfo.GlobalLibraryVersionRegistrar;
import com.google.firebase.platforminfo.LibraryUserAgentPublisher;
import com.google.firebase.platforminfo.LibraryVersionComponent;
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
        // Runnable::run makes the runtime do any executor work at once on the test thread; the
        // application Context is registered as a component so the heartbeat component can be given
        // it.
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                Component.of(RuntimeEnvironment.getApplication(), Context.class), DefaultDailyHeartBeatInfo.component());
        DailyHeartBeatInfo heartbeat = runtime.get(DailyHeartBeatInfo.class);
        // The first ask for a tag gives COMBINED, the same tag again gives NONE, and a tag not
        // asked before gives SDK rather than COMBINED.
        assertEquals(DailyHeartBeatInfo.HeartBeat.COMBINED, heartbeat.getHeartBeatCode("fire-test"));
        assertEquals(DailyHeartBeatInfo.HeartBeat.NONE, heartbeat.getHeartBeatCode("fire-test"));
        assertEquals(DailyHeartBeatInfo.HeartBeat.SDK, heartbeat.getHeartBeatCode("fire-other"));
    }

    @Test
    public void userAgentNamesTheRegisteredLibrariesAndTheGlobalRegistrar() {
        ComponentRuntime runtime = new ComponentRuntime(Runnable::run, Collections.emptyList(),
                LibraryVersionComponent.create("fire-core", "19.5.0"), LibraryUserAgentPublisher.component());
        UserAgentPublisher publisher = runtime.get(UserAgentPublisher.class);
        assertEquals("fire-core/19.5.0", publisher.getUserAgent());
        // The registrar is a process-wide singleton, so this entry outlives the test; the same
        // publisher then includes it because the registry is read on every getUserAgent call.
        GlobalLibraryVersionRegistrar.getInstance().registerVersion("kotlin", "1.4");
        assertEquals("fire-core/19.5.0 kotlin/1.4", publisher.getUserAgent());
    }
}
