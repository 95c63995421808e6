/*
 * Table and column name constants for user notifications: id, message, type, creation date, a read
 * flag and the entity the notification points to.
 */
package database;

import android.provider.BaseColumns;

/**
 * Define user notification table schema
 */
public class UserNotificationContract {

    public abstract class UserNotificationSchema implements BaseColumns {

        public static final String USER_NOTIFICATION_TABLE_NAME = "UserNotification";

        public static final String COLUMN_USER_NOTIFICATION_ID = "notificationId";
        public static final String COLUMN_USER_NOTIFICATION_MESSAGE = "notificationMessage";
        public static final String COLUMN_USER_NOTIFICATION_TYPE = "notificationType";

        public static final String COLUMN_USER_NOTIFICATION_CREATION_DATE = "notificationCreationDate";

        public static final String COLUMN_USER_NOTIFICATION_READ = "notificationRead";

        /**
         * Entity id and type together identify the linked record; the id alone does not say which
         * table it belongs to.
         */
        public static final String COLUMN_USER_ENTITY_ID = "notificationEntityId";
        public static final String COLUMN_USER_ENTITY_TYPE = "notificationEntityType";

    }

}
