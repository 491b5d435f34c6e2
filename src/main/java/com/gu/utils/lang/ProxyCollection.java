/*
 * Wraps a collection so that add, iterator and size go straight to it. Every other Collection
 * method comes from AbstractCollection and is built on those three, so remove, for example, works
 * through the held collection's iterator.
 */
package com.gu.utils.lang;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A collection that forwards to the collection it holds.
 */
public class ProxyCollection extends AbstractCollection {

    private final Collection collection;

    public ProxyCollection() {
        this( new ArrayList() );
    }

    public ProxyCollection( Collection collection ) {
        this.collection = collection;
    }

    public boolean add( Object o ) {
        return collection.add( o );
    }

    public Iterator iterator() {
        return collection.iterator();
    }

    public int size() {
        return collection.size();
    }
}
