package com.evbevex;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void resources() {
        assertEquals(7, NoiseService.tracks(RuntimeEnvironment.getApplication()).size());
        assertEquals("Mamilú", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        Robolectric.buildActivity(MainActivity.class).setup();
    }
}
