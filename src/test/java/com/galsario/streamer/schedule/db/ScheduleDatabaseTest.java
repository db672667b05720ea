package com.galsario.streamer.schedule.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class ScheduleDatabaseTest {

    @Test
    public void storesFindsAndDeletesActionResults() throws Exception {
        // Room refuses queries on the main thread, so the work runs as the app runs it.
        Executors.newSingleThreadExecutor().submit(() -> {
            ScheduleDatabase db = ScheduleDatabase.getInstance(RuntimeEnvironment.getApplication());
            // the database is process-wide: start from the empty table a new install has
            db.clearAllTables();
            ScheduleResultDao dao = db.getScheduleResultDao();
            ScheduleActionResult reboot = new ScheduleActionResult();
            reboot.actionId = "a1";
            reboot.actionType = 1;
            reboot.schedule = "0 3 * * * *";
            reboot.runTime = 1000L;
            ScheduleActionResult shell = new ScheduleActionResult();
            shell.actionId = "a2";
            shell.actionType = 4;
            dao.insert(reboot);
            dao.insert(shell);

            List<ScheduleActionResult> found = dao.findByType(1);
            assertEquals(1, found.size());
            assertEquals("0 3 * * * *", found.get(0).schedule);
            assertEquals(1000L, found.get(0).runTime);
            assertEquals(1, dao.getByRebootType(1).size());

            dao.delete(found.get(0));
            assertTrue(dao.findByType(1).isEmpty());
            assertEquals(1, dao.getAll().size());
            return null;
        }).get();
    }
}
