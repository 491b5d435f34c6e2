/*
 * Static helpers that de-duplicate, concatenate, compare and log collections. De-duplication and
 * concatenation build new ArrayLists and never modify their inputs, while the comparison and dump
 * helpers report through the shared logger.
 */
package com.gu.utils.lang;

import com.gu.utils.genericlogger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Simple functions for handling Lists and Collections
 */
public abstract class ListUtils {


    /**
     * Return a Collection containing only the unique items from the supplied Collection
     */
    public static Collection uniqueItemsInCollection(Collection input) {
        // Null or empty input returns the shared immutable Collections.EMPTY_LIST, so callers must
        // not add to this result.
        Collection output = Collections.EMPTY_LIST;

        if (input != null && input.size() != 0) {
            output = new ArrayList();

            Iterator iter = input.iterator();
            while (iter.hasNext()) {
                Object element = iter.next();
                // The first occurrence is kept and order is preserved: [a, b, a, c] gives [a, b,
                // c]; contains scans the output each time, so the work grows with the square of
                // the size.
                if (!output.contains(element)) {
                    output.add(element);
                }

            }


        }


        return output;

    }

    /**
     * Returns a new ArrayList, containing the contents of a and b
     */
    public static Collection appendCollection(Collection a, Collection b) {
        Collection result = new ArrayList();

        {
            Iterator aIter = a.iterator();
            while (aIter.hasNext()) {
                result.add(aIter.next());
            }
        }

        {
            Iterator bIter = b.iterator();
            while (bIter.hasNext()) {
                result.add(bIter.next());
            }
        }

        return result;

    }

    /**
     * Returns a new ArrayList, containing the contents of the supplied Collections. The
     * contents of the resultant list will be a shallow clone of the contents of the
     * supplied Collections.
     */
    public static Collection appendCollection(Collection[] collections) {
        Collection result = new ArrayList();

        // Collections are appended in array order with duplicates kept; an empty array gives an
        // empty list.
        for (int collectionIndex = 0; collectionIndex < collections.length; collectionIndex++) {
            Collection currentCollection = collections[ collectionIndex ];
            Iterator collectionIter = currentCollection.iterator();
            while (collectionIter.hasNext()) {
                result.add(collectionIter.next());
            }
        }

        return result;
    }

    public static boolean debugCompareLists(Collection expected, Collection got) {
        boolean result = true;


        int eSize = expected.size();
        int gSize = got.size();

        // A size mismatch logs both collections and returns false without comparing any elements.
        if (eSize != gSize){
            Logger.log.error( "Expected size is " + eSize + ", got size is " + gSize );
            Logger.log.debug("Collection expected:-");
            dumpCollection(expected);

            Logger.log.debug("Collection got:- ");
            dumpCollection(got);

            result = false;
        }

        if (result) {
             Iterator gIter = got.iterator();
             Iterator eIter = expected.iterator();
             Object eElement = null;
             Object gElement = null;
             // Elements are paired by iteration order, so unordered collections holding equal
             // contents may still compare unequal; every mismatch is logged, not just the first.
             while (eIter.hasNext()) {
                   eElement = eIter.next();
                   gElement = gIter.next();

                   // Equality is decided by the expected element's equals method.
                   boolean equals = eElement.equals(gElement);
                   if (equals) {
                       Logger.log.debug("Equal: " + eElement + " : " + gElement);
                   } else {
                       Logger.log.error( "Not equal: " + eElement + " : " + gElement);
                       result = false;
                   }
             }
        }

        return result;
    }

    public static void dumpCollection(Collection collection) {
        Iterator iter = collection.iterator();
        while (iter.hasNext()) {
            Object element = iter.next();
            // Each element is written on its own debug line using its toString.
            Logger.log.debug( element.toString() );
        }

    }

}
