// Stand-in for Realm (io.realm), whose published artifact cannot load off a device: see README.
package io.realm;

/** Settings of the in-memory store; none is kept. */
public class RealmConfiguration {

    public static class Builder {
        public Builder name(String name) {
            return this;
        }

        public Builder schemaVersion(long version) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        /**
         * This is ignored: writes on the UI thread are never refused here, unlike Realm.
         */
        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
