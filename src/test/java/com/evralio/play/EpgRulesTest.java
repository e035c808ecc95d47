/*
 * Feeds small XMLTV strings to XmltvEpgParser and checks what lands in Realm and what
 * RealmEpgRepository reads back. Each test works on the default Realm, opened before it and closed
 * after it. The first test covers time offsets, missing fields, a missing channel and a parse that
 * fails partway. The second builds programmes around the current time to check current, next,
 * upcoming and the cleanup of old entries.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.evralio.play.helper.RealmEpgRepository;
import com.evralio.play.helper.XmltvEpgParser;
import com.evralio.play.models.EpgProgramRealm;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EpgRulesTest {

    private Realm realm;

    @Before
    public void openRealm() {
        // The expected clock strings are UTC times, and the entry without an offset is expected at
        // 15:00, so the default zone is pinned to UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        realm = Realm.getDefaultInstance();
    }

    @After
    public void closeRealm() {
        realm.close();
    }

    /**
     * A null channel leaves the attribute out entirely, which is the case the parser must skip.
     */
    private static String programme(String channel, String start, String stop, String inner) {
        return "<programme start=\"" + start + "\" stop=\"" + stop + "\""
                + (channel != null ? " channel=\"" + channel + "\"" : "") + ">" + inner + "</programme>";
    }

    /**
     * Formats a moment as XMLTV time with an explicit +0000 offset.
     */
    private static String at(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ms);
    }

    @Test
    public void theParserReadsOffsetsAndPlainUtcAndSkipsProgrammesWithoutChannel() {
        XmltvEpgParser.parseAndSaveToRealm("<tv>"
                + programme("a", "20260101120000 +0000", "20260101133000 +0000", "<title>Um</title><desc>D1</desc>")
                + programme("a", "20260101103000 -0300", "20260101113000 -0300", "<desc>Sem título</desc>")
                + programme("a", "20260101150000", "20260101160000", "<title>Três</title>")
                + programme(null, "20260101170000 +0000", "20260101180000 +0000", "<title>Sem canal</title>")
                + "</tv>");

        RealmResults<EpgProgramRealm> all = realm.where(EpgProgramRealm.class).sort("startEpoch", Sort.ASCENDING).findAll();
        assertEquals(3, all.size());
        // The -0300 entry starts at 10:30 local time, which is 13:30 UTC. A missing title or desc
        // is stored as an empty string.
        String[][] expected = {{"Um", "D1", "12:00", "13:30"}, {"", "Sem título", "13:30", "14:30"}, {"Três", "", "15:00", "16:00"}};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i][0], all.get(i).getTitle());
            assertEquals(expected[i][1], all.get(i).getDesc());
            assertEquals(expected[i][2], all.get(i).getStartStr());
            assertEquals(expected[i][3], all.get(i).getEndStr());
        }
        // Checks the first start as epoch milliseconds, not just as clock text.
        assertEquals(1767268800000L, all.get(0).getStartEpoch());

        // The input breaks off after one complete programme. The count staying at 3 shows that
        // nothing from the failed parse was saved.
        assertThrows(RuntimeException.class, () -> XmltvEpgParser.parseAndSaveToRealm("<tv>"
                + programme("a", "20260102120000 +0000", "20260102130000 +0000", "<title>Novo</title>")
                + "<programme start=\"2026"));
        assertEquals(3, realm.where(EpgProgramRealm.class).findAll().size());
    }

    @Test
    public void theRepositoryFindsTheProgrammeOnNowWhatFollowsAndDropsOnlyDayOldOnes() {
        long now = System.currentTimeMillis();
        long min = 60000L;
        // Agora is listed after Depois, so the upcoming list must come out sorted by start. Outro
        // runs at the same time on channel b and must not be picked for channel a.
        XmltvEpgParser.parseAndSaveToRealm("<tv>"
                + programme("a", at(now - 26 * 60 * min), at(now - 25 * 60 * min), "<title>Ontem</title>")
                + programme("a", at(now - 70 * min), at(now - 10 * min), "<title>Antes</title>")
                + programme("a", at(now + 30 * min), at(now + 90 * min), "<title>Depois</title>")
                + programme("a", at(now - 10 * min), at(now + 30 * min), "<title>Agora</title>")
                + programme("b", at(now - 10 * min), at(now + 30 * min), "<title>Outro</title>")
                + "</tv>");

        assertEquals("Agora", RealmEpgRepository.getCurrentProgram(realm, "a").getTitle());
        assertEquals("Depois", RealmEpgRepository.getNextProgram(realm, "a").getTitle());
        // Antes and Ontem have already ended, so only the running programme and the later one
        // count as upcoming.
        RealmResults<EpgProgramRealm> upcoming = RealmEpgRepository.getUpcomingPrograms(realm, "a");
        assertEquals(2, upcoming.size());
        assertEquals("Agora", upcoming.get(0).getTitle());
        assertEquals("Depois", upcoming.get(1).getTitle());

        // Only Ontem, which ended 25 hours ago, is removed. Antes, which ended 10 minutes ago,
        // stays, leaving 4.
        RealmEpgRepository.clearOldPrograms();
        assertEquals(4, realm.where(EpgProgramRealm.class).findAll().size());
        assertEquals(0, realm.where(EpgProgramRealm.class).equalTo("title", "Ontem").findAll().size());
    }
}
