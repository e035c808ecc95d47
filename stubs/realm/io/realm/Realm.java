// Stand-in for Realm (io.realm), whose published artifact cannot load off a device: see README.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory object store for the process: every instance sees the same tables. Writes happen
 * inside executeTransaction, one transaction at a time.
 */
public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();
    private static final Object WRITE_LOCK = new Object();
    private static RealmConfiguration defaultConfiguration;

    private boolean closed = false;
    private boolean inTransaction = false;

    private Realm() {
    }

    /**
     * This does nothing here, unlike Realm, which needs this call first and also sets a default
     * configuration there; here getDefaultInstance throws until setDefaultConfiguration is called.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.setDefaultConfiguration() first.");
        }
        // Each call gives a new instance here, while Realm hands back a cached, reference-counted
        // instance per thread.
        return new Realm();
    }

    static List<Object> table(Class<?> clazz) {
        synchronized (TABLES) {
            return TABLES.computeIfAbsent(clazz, c -> new ArrayList<>());
        }
    }

    void checkInTransaction() {
        if (closed) throw new IllegalStateException("Realm fechado");
        if (!inTransaction) throw new IllegalStateException("Fora de uma transação");
    }

    /** A transaction that throws is cancelled: the tables get their rows back, and it rethrows. */
    public void executeTransaction(Transaction transaction) {
        synchronized (WRITE_LOCK) {
            inTransaction = true;
            Map<Class<?>, List<Object>> before = new HashMap<>();
            synchronized (TABLES) {
                for (Map.Entry<Class<?>, List<Object>> table : TABLES.entrySet()) {
                    before.put(table.getKey(), new ArrayList<>(table.getValue()));
                }
            }
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                synchronized (TABLES) {
                    for (Map.Entry<Class<?>, List<Object>> table : TABLES.entrySet()) {
                        synchronized (table.getValue()) {
                            table.getValue().clear();
                            table.getValue().addAll(before.getOrDefault(table.getKey(), new ArrayList<>()));
                        }
                    }
                }
                throw e;
            } finally {
                inTransaction = false;
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        if (closed) throw new IllegalStateException("Realm fechado");
        return new RealmQuery<>(this, clazz);
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        List<Object> table = table(clazz);
        synchronized (table) {
            table.clear();
        }
    }

    /**
     * A repeated primary key adds a second row here, where Realm throws; the objects are plain
     * Java objects that stay writable outside any transaction.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        try {
            E item = clazz.getDeclaredConstructor().newInstance();
            for (Field f : clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    f.setAccessible(true);
                    f.set(item, primaryKeyValue);
                }
            }
            List<Object> table = table(clazz);
            synchronized (table) {
                table.add(item);
            }
            return item;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
