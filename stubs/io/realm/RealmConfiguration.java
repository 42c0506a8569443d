/*
 * Stand-in for Realm's RealmConfiguration (Realm runs only on Android): names the store
 * ("default.realm", the only name the app uses) and gives its schema version and migration.
 */
package io.realm;

public class RealmConfiguration {
    final String name;
    final long schemaVersion;
    final RealmMigration migration;

    private RealmConfiguration(String name, long schemaVersion, RealmMigration migration) {
        this.name = name;
        this.schemaVersion = schemaVersion;
        this.migration = migration;
    }

    /**
     * This Builder can be built before Realm.init, whereas Realm's Builder throws an
     * IllegalStateException until init has run.
     */
    public static class Builder {
        private long schemaVersion;
        private RealmMigration migration;

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration("default.realm", schemaVersion, migration);
        }
    }
}
