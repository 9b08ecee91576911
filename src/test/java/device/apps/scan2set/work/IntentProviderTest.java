/*
 * Sends a four-target intent_list through the intent_provider step and reads each result back from
 * Robolectric's shadows. These results are the started activity with its data, component,
 * category, flags and typed extras, the started and stopped services, and the last broadcast to
 * all users. The second test checks that an unknown extra type or target ends the step with
 * Failed.
 */
package device.apps.scan2set.work;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.UserHandle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntentProviderTest extends WorkStepTestBase {

    @Test
    public void sendsEachTarget() throws Exception {
        // There is one entry per target: activity, service, serviceStop and broadcast, with
        // user_handle given as a number, as CURRENT and as ALL.
        run("{'intent_provider':{'intent_list':["
                + "{'target':'activity','action':'android.intent.action.VIEW','data':'https://example.com/x',"
                + "'package_name':'com.t','component_class':'com.t.Main','user_handle':'0',"
                + "'categories':['android.intent.category.BROWSABLE'],'flags':['FLAG_ACTIVITY_NEW_TASK','32768'],"
                + "'extra_list':[{'type':'boolean','key':'b','value':'true'},{'type':'byte','key':'y','value':'7'},"
                + "{'type':'char','key':'c','value':'%41'},{'type':'double','key':'d','value':'1.5'},"
                + "{'type':'float','key':'f','value':'2.5'},{'type':'int','key':'i','value':'3'},"
                + "{'type':'long','key':'l','value':'5000000000'},{'type':'short','key':'s','value':'9'},"
                + "{'type':'string','key':'str','value':'a%20b'},{'type':'componentName','key':'cn','value':'com.t/.Svc'}]},"
                + "{'target':'service','action':'com.t.START','package_name':'com.t','user_handle':'CURRENT'},"
                + "{'target':'serviceStop','package_name':'com.t','component_class':'com.t.Svc'},"
                + "{'target':'broadcast','action':'com.t.PING','user_handle':'ALL'}]}}");

        assertEquals("IntentProvider:null", events.get(1));
        Intent a = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.intent.action.VIEW", a.getAction());
        assertEquals(Uri.parse("https://example.com/x"), a.getData());
        assertEquals(new ComponentName("com.t", "com.t.Main"), a.getComponent());
        assertTrue(a.hasCategory("android.intent.category.BROWSABLE"));
        // A flag may be named or given as a decimal string, and both forms must end up together in
        // the flag mask.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, a.getFlags());
        assertTrue(a.getBooleanExtra("b", false));
        assertEquals(7, a.getByteExtra("y", (byte) 0));
        // Extra values are percent-decoded before conversion: "%41" gives 'A' and "a%20b" gives "a
        // b".
        assertEquals('A', a.getCharExtra("c", ' '));
        assertEquals(1.5, a.getDoubleExtra("d", 0), 0);
        assertEquals(2.5f, a.getFloatExtra("f", 0), 0);
        assertEquals(3, a.getIntExtra("i", 0));
        // 5000000000 is beyond the int range, so the long extra must be parsed as a long.
        assertEquals(5000000000L, a.getLongExtra("l", 0));
        assertEquals(9, a.getShortExtra("s", (short) 0));
        assertEquals("a b", a.getStringExtra("str"));
        // A componentName value in "package/.Class" form is expanded with its package.
        assertEquals(new ComponentName("com.t", "com.t.Svc"), a.getParcelableExtra("cn"));

        Intent s = shadowOf(app).getNextStartedService();
        assertEquals("com.t.START", s.getAction());
        assertEquals("com.t", s.getPackage());
        // serviceStop builds its intent from package_name and component_class with no action.
        assertEquals(new ComponentName("com.t", "com.t.Svc"), shadowOf(app).getNextStoppedService().getComponent());
        // Only the last broadcast sent to UserHandle.ALL is checked, so earlier ones do not affect
        // the result.
        List<Intent> sent = shadowOf(app).getBroadcastIntentsForUser(UserHandle.ALL);
        assertEquals("com.t.PING", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void unknownExtraTypeOrTargetFails() throws Exception {
        run("{'intent_provider':{'intent_list':[{'target':'activity','action':'a.B',"
                + "'extra_list':[{'type':'uri','key':'u','value':'x'}]}]}}");
        assertEquals("IntentProvider:Failed", events.get(1));
        // The unsupported extra type stops the intent before anything is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        run("{'intent_provider':{'intent_list':[{'target':'window','action':'a.B'}]}}");
        assertEquals("IntentProvider:Failed", events.get(1));
        // An unknown target also fails, and the dialog shows "Failed".
        assertEquals("Failed", lastDialogMessage());
    }
}
