/*
 * Checks the layout resources against the code: each file under src/main/res/layout must inflate
 * with the app theme, and each android:onClick in the listed activity layouts must name a public
 * method that takes a View on its activity class. The paths are relative, so the tests expect to
 * run from the module directory. The totals of 15 layouts and 35 handlers make the tests fail
 * whenever layouts or handlers are added or removed, until the numbers are updated.
 */
package com.evsanix.android.memory.meister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import com.evsanix.android.memory.meister.score.ScoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Host.setUp();
        // The theme wrapper lets theme attributes used in the layouts resolve during inflation.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
        String[] layouts = new java.io.File("src/main/res/layout").list();
        for (String file : layouts) {
            String name = file.replace(".xml", "");
            // The file name without .xml is the matching R.layout field, whose static int id is
            // read by reflection.
            assertNotNull(name, inflater.inflate(R.layout.class.getField(name).getInt(null), null));
        }
        assertEquals(15, layouts.length);
    }

    @Test
    public void everyOnClickNamesAPublicHandlerOfItsActivity() throws Exception {
        Map<String, Class<?>> hosts = Map.of("activity_main", MainActivity.class, "activity_game", GameActivity.class,
                "activity_campaign", CampaignActivity.class, "activity_setting", SettingActivity.class,
                "activity_purchase", PurchaseActivity.class, "activity_score", ScoreActivity.class,
                "activity_easteregg", EastereggActivity.class);
        Pattern onClick = Pattern.compile("android:onClick=\"(\\w+)\"");
        int handlers = 0;
        for (Map.Entry<String, Class<?>> host : hosts.entrySet()) {
            String xml = new String(Files.readAllBytes(Paths.get("src/main/res/layout", host.getKey() + ".xml")), "UTF-8");
            Matcher m = onClick.matcher(xml);
            while (m.find()) {
                // getMethod finds only public methods, inherited ones included, and throws if no
                // handler with one View parameter exists.
                int modifiers = host.getValue().getMethod(m.group(1), View.class).getModifiers();
                assertTrue(m.group(1), Modifier.isPublic(modifiers));
                handlers++;
            }
        }
        assertEquals(35, handlers);
    }
}
