/*
 * Stand-in for the com.afollestad.ason library, which the package registries do not serve.
 * Own code on Android's org.json, written from the app's call sites; only what the app uses.
 */
package com.afollestad.ason;

import org.json.JSONArray;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A JSON array backed by an org.json {@link JSONArray}, as read from an {@link Ason}. Iterating
 * gives each item as {@link Ason#get(String)} gives values: objects as Ason, arrays as AsonArray,
 * JSON null as null, anything else as it is.
 */
public class AsonArray implements Iterable<Object> {

    private final JSONArray array;

    /**
     * Wraps an existing array without copying it.
     */
    AsonArray(JSONArray array) {
        this.array = array != null ? array : new JSONArray();
    }

    public int size() {
        return array.length();
    }

    /**
     * The backing org.json array itself: changes made through it show in this AsonArray.
     */
    public JSONArray toStockJson() {
        return array;
    }

    @Override
    public String toString() {
        return array.toString();
    }

    @Override
    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            private int next = 0;

            @Override
            public boolean hasNext() {
                return next < array.length();
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return Ason.wrap(array.opt(next++));
            }
        };
    }
}
