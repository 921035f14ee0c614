/*
 * Asks AdminV2Service for the exhibitor data dump when the timer allows, then passes the leads to
 * LeadDAO through DataDumpFetcher's cache step, stored under the dump URL and timed under the same
 * throttle.
 */
package me.welretor.api.model.v2.services;

import me.welretor.api.impl.base.ApiResponse;
import me.welretor.db.dao.LeadDAO;
import me.welretor.model.ExhibitorDataDump;
import me.welretor.util.DDLog;
import me.welretor.util.LogUtils;

/**
 * Fire-and-forget sync of the exhibitor dump (the leads of the user's exhibitors), throttled by
 * EXHIBITOR_DATA_DUMP; failures are only logged.
 */
public final class ExhibitorDataDumpFetcher {

    private static final String TAG = LogUtils.getTag(ExhibitorDataDumpFetcher.class);

    private ExhibitorDataDumpFetcher() { }

    public static void fetchDump() {
        if (!ApiTimer.shouldUpdate(ApiTimer.TimedApi.EXHIBITOR_DATA_DUMP)) {
            DDLog.d(TAG, "skipping the exhibitor dump for now");
            return;
        }
        // The null callback means no caller hears of progress or outcome; caching the dump is the
        // only effect.
        new AdminV2Service().getExhibitorDataDump(new DataDumpFetcher.DumpCallback<ExhibitorDataDump>(null) {
            @Override
            protected void handleResponse(ApiResponse<ExhibitorDataDump> response) {
                // dump is final so the lambda below can still read it when the cache step runs
                // later.
                final ExhibitorDataDump dump = response.getValue();
                DataDumpFetcher.cacheInBackground(null, ApiTimer.TimedApi.EXHIBITOR_DATA_DUMP,
                        AdminV2Service.EXHIBITOR_DATA_DUMP_URL, dump,
                        context -> new LeadDAO().cacheAll(context, dump.getLeads()));
            }
        });
    }
}
