// Stand-in for Realm (io.realm), whose published artifact cannot load off a device: see README.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** A snapshot of the objects a query found. */
public class RealmResults<E> extends AbstractList<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> items;

    RealmResults(Realm realm, Class<E> clazz, List<E> items) {
        this.realm = realm;
        this.clazz = clazz;
        this.items = items;
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    public boolean deleteAllFromRealm() {
        realm.checkInTransaction();
        List<Object> table = Realm.table(clazz);
        synchronized (table) {
            table.removeAll(items);
        }
        // This list keeps its items after the deletion, while Realm's results become empty.
        return !items.isEmpty();
    }
}
