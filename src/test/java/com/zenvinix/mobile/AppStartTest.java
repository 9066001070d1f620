package com.zenvinix.mobile;

import android.app.Activity;

import com.zenvinix.mobile.activity.RootedDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The program's start: the launcher's signature check stays in force, and Robolectric's package
 * carries none of the app's signing certificates, so the start ends on the blocking screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void anUnsignedInstallIsStoppedAtTheSplashChecks() throws Exception {
        Activity shown = AppStart.launch();

        assertEquals(RootedDeviceActivity.class, shown.getClass());
    }
}
