/*
 * Reads and prunes stored programme-guide rows in the default Realm, matched by channel id and
 * millisecond start and end times. The query methods use a Realm the caller owns, return null when
 * it is missing or closed, and compare against the clock at call time; clearOldPrograms opens and
 * closes its own instance.
 */
package com.evralio.play.helper;

import com.evralio.play.models.EpgProgramRealm;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.concurrent.TimeUnit;

public class RealmEpgRepository {
    
    public static void clearOldPrograms() {
        try (Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(r -> {
                long nowMs = System.currentTimeMillis();
                // Rows end before this point are deleted, so a programme that ended at 10:00
                // yesterday stays until 10:00 today.
                long threshold = nowMs - TimeUnit.DAYS.toMillis(1);
                r.where(EpgProgramRealm.class).lessThan("endEpoch", threshold).findAll().deleteAllFromRealm();
            });
        }
    }

    public static EpgProgramRealm getCurrentProgram(Realm realm, String channelId) {
        if (realm == null || realm.isClosed()) return null;
        
        long nowMs = System.currentTimeMillis();
        return realm.where(EpgProgramRealm.class)
                .equalTo("channelId", channelId)
                .lessThanOrEqualTo("startEpoch", nowMs)
                .greaterThan("endEpoch", nowMs)
                .findFirst();
    }

    public static EpgProgramRealm getNextProgram(Realm realm, String channelId) {
        if (realm == null || realm.isClosed()) return null;

        long nowMs = System.currentTimeMillis();
        // A strictly later start excludes the programme now airing; the ascending sort picks the
        // earliest one.
        return realm.where(EpgProgramRealm.class)
                .equalTo("channelId", channelId)
                .greaterThan("startEpoch", nowMs)
                .sort("startEpoch", Sort.ASCENDING)
                .findFirst();
    }

    public static RealmResults<EpgProgramRealm> getUpcomingPrograms(Realm realm, String channelId) {
        if (realm == null || realm.isClosed()) return null;

        long nowMs = System.currentTimeMillis();
        // Filtering on end rather than start keeps the programme now airing, with later ones, up
        // to 30 rows in start order.
        return realm.where(EpgProgramRealm.class)
                .equalTo("channelId", channelId)
                .greaterThan("endEpoch", nowMs)
                .sort("startEpoch", Sort.ASCENDING)
                .limit(30)
                .findAll();
    }
}
