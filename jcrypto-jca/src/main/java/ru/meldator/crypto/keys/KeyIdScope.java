package ru.meldator.crypto.keys;

import java.util.HashSet;
import java.util.Set;

/** Marks, per thread, the key UIDs whose KEK is being derived and checked. */
final class KeyIdScope {

    private static final ThreadLocal<Set<String>> ENTERED = new ThreadLocal<Set<String>>() {
        @Override
        protected Set<String> initialValue() {
            return new HashSet<String>();
        }
    };

    private KeyIdScope() {
    }

    static void enter(String keyUID) {
        ENTERED.get().add(keyUID);
    }

    static void exit(String keyUID) {
        ENTERED.get().remove(keyUID);
    }
}
