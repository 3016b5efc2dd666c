/*
 * Static helper whose applyAutoMigration takes a Room AutoMigrationSpec and a
 * SupportSQLiteDatabase and does nothing with either.
 */
package app.migration;

import androidx.annotation.NonNull;
import androidx.room.migration.AutoMigrationSpec;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class AutoMigrationHelper {
    public static void applyAutoMigration(
            final AutoMigrationSpec callback,
            @NonNull final SupportSQLiteDatabase database) {
    }
}
