/*
 * Loads stations through a ServerDao. Each load opens the database first and always closes the
 * helper afterwards, even when the query throws.
 */
package app.servers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import model.Station;

public class ItemRepository {

  private final ServerDao store;

  public ItemRepository(Context context) {
    store = new ServerDao(context);
  }

  public List loadAll() {
    List    list;
    list = new ArrayList<>();
    try {
      store.open();
      list = store.queryAll();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      store.closeHelper();
    }
    return list;
  }

  public Station loadById(int id) {
    Station station;
    station = null;
    try {
      store.open();
      station = store.queryById(id);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      store.closeHelper();
    }
    return station;
  }
}
