package io.github.renmezo.easynews;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ELerTest {

    @Test
    public void startsAsTheApplicationWithOneRequestQueue() {
        Object app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ELer);
        assertSame(app, ELer.getInstance());
        assertNotNull(ELer.getRequestQueue());
        assertSame(ELer.getRequestQueue(), ELer.getRequestQueue());
    }
}
