/*
 * The three strong methods only pass through to HashMap's put, get and containsKey, so every entry
 * is an ordinary strong reference and putStrong returns whatever value the key held before.
 */
package com.ralmedor.blockcalculator;

import java.util.HashMap;

/**
 * The registry of live blocks. A value put with putStrong is held strongly, so a block stays
 * reachable by its ID until remove or clear takes it out (MathBlock.dereferenceRecursive and
 * clearInstances).
 */
public class WeakValueHashMap<K, V> extends HashMap<K, V> {

    public V putStrong(K key, V value) {
        return put(key, value);
    }

    public V getStrong(K key) {
        return get(key);
    }

    public boolean containsStrong(K key) {
        return containsKey(key);
    }
}
