package com.study.emtstuff.common;

/**
 * An immutable pair, such as a Drug with the Dataset it came from.
 */
public class Tuple<A, B> {
    public final A first;
    public final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
