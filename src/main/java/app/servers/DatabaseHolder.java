/*
 * Holds the writable database opened through a subclass's helper; getDatabase returns null until
 * open has run.
 */
package app.servers;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHolder {

  private SQLiteDatabase database = null;

  public abstract SQLiteOpenHelper getHelper();

  void open() {
    this.database = this.getHelper().getWritableDatabase();
  }

  public void closeHelper() {
    this.getHelper().close();
  }

  public SQLiteDatabase getDatabase() {
    return this.database;
  }
}
