// Stand-in for a Play services internal type used by the bundled zzhd.java: indexed access.
package com.google.android.gms.internal.auth;

public interface zzfd {
    Object get(int index);
}
