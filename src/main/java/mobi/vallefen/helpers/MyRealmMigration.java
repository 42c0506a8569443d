/*
 * Upgrades the local Realm schema one version at a time, adding classes and fields at each step.
 * The checks are sequential ifs, and every step except the last increments oldVersion. A database
 * at version 0 therefore runs every block in order, while one at version 3 runs only the last two
 * blocks.
 */
package mobi.vallefen.helpers;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.util.Date;

public class MyRealmMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {

        // DynamicRealm exposes an editable schema
        RealmSchema schema = realm.getSchema();

        // Version 0 step: creates four classes and adds a premium expiry date to the existing
        // RMPoi class.
        if (oldVersion == 0) {
            // compoundKey is the primary key, so id and type may repeat across rows; both are only
            // indexed.
            schema.create("RMSignExtension")
                    .addField("id", Integer.class, FieldAttribute.INDEXED)
                    .addField("type", Integer.class, FieldAttribute.INDEXED)
                    .addField("title", String.class)
                    .addField("desc", String.class)
                    .addField("compoundKey", String.class, FieldAttribute.PRIMARY_KEY)

            ;

            schema.create("RMNotification")
                    .addField("lid", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
                    .addField("id", int.class, FieldAttribute.INDEXED)
                    .addField("type", int.class)
                    .addField("idObject", int.class)
                    .addField("time", Date.class)
                    .addField("trueTime", Date.class)
                    .addField("clicked", boolean.class)
                    .addField("shortTxt", String.class)
                    .addField("modified", boolean.class, FieldAttribute.INDEXED)
                    .addField("deleted", boolean.class, FieldAttribute.INDEXED)
                    .addField("synced", boolean.class)

            ;


            // get fetches an existing class to alter, so this step relies on RMPoi already being
            // in the version 0 schema.
            schema.get("RMPoi")
                    .addField("premiumExpire", Date.class)
            ;

            schema.create("RMRoutePoints")
                    .addField("lp", Integer.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
                    .addField("latitude", Double.class)
                    .addField("longitude", Double.class)
                    .addField("name", String.class)
                    .addField("line", String.class);


            schema.create("RMBoatSpeeds")
                    .addField("boatType", Integer.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
                    .addField("speed", Double.class);


            // Advancing oldVersion lets the next block run within the same call.
            oldVersion++;
        }
        if (oldVersion == 1) {
            // RMRaceLocation has no primary key; its rows are only indexed by time.
            schema.create("RMRaceLocation")
                    .addField("uuid", String.class)
                    .addField("race", Integer.class)
                    .addField("latitude", Double.class)
                    .addField("longitude", Double.class)
                    .addField("time", Date.class, FieldAttribute.INDEXED)
                    .addField("speed", Double.class);

            oldVersion++;
        }
        if (oldVersion == 2) {
            schema.create("RMEmergencyCall")
                    .addField("lid", String.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
                    .addField("latitude", Double.class)
                    .addField("longitude", Double.class)
                    .addField("time", Date.class, FieldAttribute.INDEXED)
                    .addField("synced", Boolean.class, FieldAttribute.INDEXED);
            oldVersion++;
        }
        if (oldVersion == 3) {

            // Extends RMEmergencyCall from the previous step with id and endTime. The new location
            // class indexes lid without making it a primary key, so many location rows can share
            // one lid.
            schema.get("RMEmergencyCall")
                    .addField("id", Integer.class, FieldAttribute.INDEXED)
                    .addField("endTime", Date.class);

            schema.create("RMEmergencyLocations")
                    .addField("lid", String.class, FieldAttribute.INDEXED)
                    .addField("latitude", Double.class)
                    .addField("longitude", Double.class)
                    .addField("time", Date.class, FieldAttribute.INDEXED)
                    .addField("synced", Boolean.class, FieldAttribute.INDEXED);
            oldVersion++;
        }
        if (oldVersion == 4) {
            // Last step: RMAreaSign stores its area as raw bytes alongside integer bounds. No
            // increment follows because no later block reads oldVersion.
            schema.create("RMAreaSign")
                    .addField("id", Integer.class, FieldAttribute.PRIMARY_KEY, FieldAttribute.INDEXED)
                    .addField("type", Integer.class, FieldAttribute.INDEXED)
                    .addField("area", byte[].class)
                    .addField("latitude", Double.class)
                    .addField("longitude", Double.class)
                    .addField("value", Integer.class)
                    .addField("desc", String.class)
                    .addField("maxLatitude", Integer.class)
                    .addField("maxLongitude", Integer.class)
                    .addField("minLatitude", Integer.class)
                    .addField("minLongitude", Integer.class)
                    .addField("start", Date.class, FieldAttribute.INDEXED)
                    .addField("end", Date.class, FieldAttribute.INDEXED);
        }
    }

    /**
     * Every instance equals every other, so Realm configurations built with separate migration
     * objects compare equal. hashCode returns a constant to stay consistent with equals.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MyRealmMigration;
    }

    @Override
    public int hashCode() {
        return 2;
    }
}
