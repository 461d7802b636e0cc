/*
 * Declares an empty public class with no fields or methods.
 */
package com.coder.mario.android.widget;

public class test {
}
