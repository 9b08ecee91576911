/*
 * Checks that the settings_provider step writes each entry to the Settings table chosen by 'which'
 * (0 Global, 1 System, 2 Secure). It also checks that a step whose value list is empty or absent
 * is never queued, so setupWork returns false and no listener event is heard.
 */
package device.apps.scan2set.work;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsProviderTest extends WorkStepTestBase {

    @Test
    public void writesEachValueWhereWhichSays() throws Exception {
        assertTrue(run("{'settings_provider':{'settings_value_list':["
                + "{'which':0,'key':'t3_global','value':'7'},"
                + "{'which':1,'key':'t3_system','value':'200'},"
                + "{'which':2,'key':'t3_secure','value':'1'}]}}"));

        ContentResolver cr = app.getContentResolver();
        assertEquals("7", Settings.Global.getString(cr, "t3_global"));
        assertEquals("200", Settings.System.getString(cr, "t3_system"));
        assertEquals("1", Settings.Secure.getString(cr, "t3_secure"));
        // Cross-checks that each key reached only its own table and not another one.
        assertNull(Settings.System.getString(cr, "t3_global"));
        assertNull(Settings.Secure.getString(cr, "t3_system"));
        assertNull(Settings.Global.getString(cr, "t3_secure"));
        assertEquals(Arrays.asList("start SettingsProvider", "SettingsProvider:null", "all"), events);
    }

    @Test
    public void stepWithoutValuesIsNotQueued() throws Exception {
        // Both an empty settings_value_list and a step without that key must be refused.
        for (String step : new String[]{"{'settings_value_list':[]}", "{}"}) {
            assertFalse(run("{'settings_provider':" + step + "}"));
            // The step string is the assertion message, naming which of the two cases failed.
            assertTrue(step, events.isEmpty());
        }
    }
}
