/* Stand-in for Room's AutoMigrationSpec, which room-runtime 2.4+ ships and the 2.2.5 on the classpath
   lacks: the type of an auto-migration's spec. Nothing here calls its members, so it declares none. */
package androidx.room.migration;

public interface AutoMigrationSpec {
}
