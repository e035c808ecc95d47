// Stand-in for Realm (io.realm), whose published artifact cannot load off a device: see README.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/** Filters, sorts and limits the objects of one class by their fields. */
public class RealmQuery<E> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Predicate<E>> filters = new ArrayList<>();
    private Comparator<E> order;
    private long limit = Long.MAX_VALUE;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    private Object value(E item, String fieldName) {
        try {
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f.get(item);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Campo inexistente: " + fieldName, e);
        }
    }

    private long number(E item, String fieldName) {
        return ((Number) value(item, fieldName)).longValue();
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        filters.add(item -> Objects.equals(value(item, fieldName), value));
        return this;
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        filters.add(item -> number(item, fieldName) < value);
        return this;
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        filters.add(item -> number(item, fieldName) <= value);
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        filters.add(item -> number(item, fieldName) > value);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        // The sortOrder argument is ignored, so results always come out ascending by the field.
        order = Comparator.comparingLong(item -> number(item, fieldName));
        return this;
    }

    public RealmQuery<E> limit(long limit) {
        this.limit = limit;
        return this;
    }

    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<>();
        List<Object> table = Realm.table(clazz);
        synchronized (table) {
            for (Object o : table) {
                E item = clazz.cast(o);
                if (filters.stream().allMatch(p -> p.test(item))) found.add(item);
            }
        }
        if (order != null) found.sort(order);
        if (found.size() > limit) found = new ArrayList<>(found.subList(0, (int) limit));
        // The found list is fixed here, while Realm's results update as the store changes.
        return new RealmResults<>(realm, clazz, found);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
