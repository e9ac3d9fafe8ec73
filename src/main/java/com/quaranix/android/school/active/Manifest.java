package com.quaranix.android.school.active;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public static final class permission {
        /**
         * Generated permission name; the build regenerates this file and discards manual edits.
         */
        public static final String active="getui.permission.GetuiService.com.mmm.android.school.active";
    }
}
