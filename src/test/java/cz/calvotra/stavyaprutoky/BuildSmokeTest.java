package cz.calvotra.stavyaprutoky;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildSmokeTest {
    @Test
    public void appNameResolves() {
        assertEquals("Stavy a průtoky", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
