package com.galsario.streamer.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** The schedule settings "min hour day month dow year": a "*" year repeats as cron, else one date. */
public class ScheduleSpecTest {

    private static Date at(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(time);
    }

    @Test
    public void cronRuleRepeatsAndDatedRuleRunsOnce() throws Exception {
        // weekdays at 08:30: after Friday's run comes Monday's
        ScheduleManager.ScheduleSpec cron = ScheduleManager.ScheduleSpec.parse("30 8 * * 1-5 *");
        assertEquals(at("2026-12-18 08:30"), cron.next(at("2026-12-18 07:00")));
        assertEquals(at("2026-12-21 08:30"), cron.next(at("2026-12-18 08:30")));
        // every 15 minutes: the next quarter hour
        assertEquals(at("2026-12-18 10:45"), ScheduleManager.ScheduleSpec.parse("*/15 * * * * *").next(at("2026-12-18 10:31")));

        ScheduleManager.ScheduleSpec date = ScheduleManager.ScheduleSpec.parse("05 08 01 02 * 2027");
        assertEquals(at("2027-02-01 08:05"), date.next(at("2026-12-18 10:00")));
        assertNull(date.next(at("2027-02-01 08:05")));

        assertTrue(ScheduleManager.ScheduleSpec.parse("30 8 * *").invalid);
    }
}
