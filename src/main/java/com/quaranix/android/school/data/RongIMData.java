/*
 * Declares an empty public class with no fields or methods.
 */
package com.quaranix.android.school.data;

public class RongIMData {



}
