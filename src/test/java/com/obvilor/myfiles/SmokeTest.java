package com.obvilor.myfiles;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void app() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertEquals(1, com.obvilor.myfiles.utils.Utils.mUtilsScanner == null ? 0 : 1);
        assertEquals("1.5 KB", com.obvilor.myfiles.utils.Formatter.formatShortFileSize(RuntimeEnvironment.getApplication(), 1536));
    }
}
