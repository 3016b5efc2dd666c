/*
 * Declares a Room database over the MessageEntity table at schema version 1, without exporting its
 * schema.
 */
package ae.quavivik.elifeon.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import message.MessageEntity;

@Database(entities = {MessageEntity.class}, version = 1, exportSchema = false)
public abstract class MessageDataBase extends RoomDatabase {

}
