package com.ralladex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void leLancementDemarreLeBridgeAvecLesCinqPlugins() throws Exception {
        Hote h = Hote.lancer("MainActivity");
        for (String p : new String[] {"OriaSecours", "OriaBoutons", "OriaIcones", "OriaLeurre", "OriaChute"})
            assertNotNull(p, h.activite().getBridge().getPlugin(p));
        assertEquals("[window.Capacitor.fromNative({\"save\":false,\"callbackId\":\"1\",\"pluginId\":\"OriaLeurre\","
                + "\"methodName\":\"quel\",\"success\":true,\"data\":{\"quel\":\"\"}})]",
                h.appeler("OriaLeurre", "quel", "{}").toString());
    }
}
