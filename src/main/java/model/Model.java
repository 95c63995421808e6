/*
 * Persistence operations shared by the record classes; the SQLiteDatabase overloads take a
 * connection the caller opened.
 */
package model;

import android.database.sqlite.SQLiteDatabase;

public interface Model {

    void add();
    void add(SQLiteDatabase db);
    void load();
    void remove();
    void remove(SQLiteDatabase db);
    void update();
    void removeAll();
}
