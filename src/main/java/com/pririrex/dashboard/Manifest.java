/*
 * Holds one permission name as a string constant in a nested permission class, for code that needs
 * to reference it.
 */
package com.pririrex.dashboard;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String
                GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST =
                "com.pririrex.linesgold.GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST";
    }
}
