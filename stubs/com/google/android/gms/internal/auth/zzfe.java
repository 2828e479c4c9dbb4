// Stand-in for a Play services internal type used by the bundled zzhd.java: a list of strings.
package com.google.android.gms.internal.auth;

import java.util.List;

public interface zzfe {
    int size();

    List<?> zzg();
}
