/*
 * Fixed-size key/value cache backed by a LinkedHashMap that drops its eldest entry once a put
 * pushes the size past cacheSize.
 */
package com.galsario.http.utils;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> {

    private LinkedHashMap<K, V> map;

    public LruCache(final int cacheSize) {
        // The map keeps insertion order, so with size 2, putting a and b, reading a, then putting
        // c evicts a; reads never refresh an entry.
        map = new LinkedHashMap<K, V>(cacheSize) {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest) {
                return size() > cacheSize;
            }
        };
    }

    /**
     * Returns null both for a missing key and for a key stored with a null value.
     */
    public V get(K key) {
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return null;
        }
    }

    public void put(K key, V value) {
        map.put(key, value);
    }

}
