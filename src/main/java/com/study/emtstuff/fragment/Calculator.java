/*
 * Declares an empty interface with no methods to implement.
 */
package com.study.emtstuff.fragment;

public interface Calculator {
}
