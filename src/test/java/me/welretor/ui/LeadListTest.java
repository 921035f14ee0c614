/*
 * Opens LeadListFragmentActivity over three inserted leads with set scan times and checks the
 * whole list screen in one test: which leads are listed and in what order, the "leadList" view
 * metric, the scan menu item and the tap that opens a lead's details.
 */
package me.welretor.ui;

import static me.welretor.TestKit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import me.welretor.R;
import me.welretor.AppTestHelper;
import me.welretor.TestKit;
import me.welretor.ui.phone.LeadListFragmentActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LeadListTest {

    @Before
    public void setUp() throws Exception {
        TestKit.reset();
    }

    @Test
    public void listsSyncedAndOwnPendingLeads_scanOpensScanner_tapOpensDetails() {
        // t1 is user 102's synced lead (server id 7001) scanned at 1000; t2 is ME's pending lead
        // at 2000; t3 is user 102's pending lead at 3000.
        insert(lead("t1", "102", "B-201", true), "lead_id", "7001", "lead_scanned_at", 1000);
        insert(lead("t2", ME, "B-202", false), "lead_scanned_at", 2000);
        insert(lead("t3", "102", "B-203", false), "lead_scanned_at", 3000);
        LeadListFragmentActivity activity = Robolectric.setupActivity(LeadListFragmentActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // Only two of the three leads are listed: t3, another user's pending lead, is left out.
        AppTestHelper.waitFor(() -> list.getAdapter().getCount() == 2);
        // ListView creates child rows only after measure and layout, so getChildAt would return
        // null without these calls.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Newest scan first: B-202 (2000) comes before B-201 (1000), even though t3 at 3000 would
        // have been newer.
        assertEquals("dd://B-202", ((TextView) list.getChildAt(0).findViewById(R.id.lead_list_item_detail)).getText().toString());
        assertEquals("dd://B-201", ((TextView) list.getChildAt(1).findViewById(R.id.lead_list_item_detail)).getText().toString());

        assertTrue(ShadowLog.getLogsForTag("Metrics").stream()
                .anyMatch(log -> log.msg.contains("\"MetricType\":\"view\",\"Identifier\":\"leadList\"")));

        shadowOf(activity).clickMenuItem(R.id.menu_scan_lead);
        assertEquals(LeadScannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Row 1 is t1, so details open with its server id 7001 and TYPE_LEAD_ID rather than a temp
        // id.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("7001", details.getStringExtra("leadId"));
        assertEquals(LeadDetailsFragment.TYPE_LEAD_ID, details.getIntExtra("idType", -1));
    }
}
