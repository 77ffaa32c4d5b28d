/*
 * Stand-in for the support library's ArraySet, which the served support-v4 r7 lacks: a set
 * handed on to java.util.LinkedHashSet.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

/**
 * Iterates in insertion order, unlike the real ArraySet's hash order.
 */
public class ArraySet<E> extends LinkedHashSet<E> {
}
