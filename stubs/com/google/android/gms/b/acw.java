// Stand-in for the connection library's obfuscated callback interface acw (no registry here serves it), which abk implements.
package com.google.android.gms.b;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Connection callbacks: suspended (cause, immediate), connected (hint) and failed (result).
 */
interface acw {
    void a(int cause, boolean immediate);

    void a(Bundle connectionHint);

    void a(ConnectionResult result);
}
