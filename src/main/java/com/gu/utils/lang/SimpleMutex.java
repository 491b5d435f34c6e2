/*
 * Declares a public class with no fields or methods of its own.
 */
package com.gu.utils.lang;

public class SimpleMutex {

}
