/*
 * Ends the running process when the app's identity differs from fixed values. The app name and
 * package name are captured from a Context and compared byte by byte with stored arrays, and the
 * first signing certificate's hash code is compared with a constant. captureIdentity must run
 * before verifyAll or the single verifiers. Until then the captured fields are null, Arrays.equals
 * with a non-null array returns false, and the process is killed. The name and package checks also
 * set ProcessKiller.killing before killing, and verifySignature does not.
 */
package com.rentalix.rvpd.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Process;

import com.rentalix.rvpd.R;
import com.rentalix.rvpd.data.ProcessKiller;

import java.util.Arrays;

public class IntegrityGuard {

    private static final byte[] expectedPackageBytes = {99, 111, 109, 46, 115, 97, 110, 99, 104, 105, 115, 107, 105, 46, 114, 118, 112, 100};
    private static final byte[] allowedNameBytes = {82, 117, 115, 115, 105, 97, 110, 32, 86, 101, 114, 98, 115, 32, 80, 114, 111, 32, 40, 68, 101, 109, 111, 41};
    private static final byte[] allowedNameAltBytes = {86, 101, 114, 98, 111, 115, 32, 82, 117, 115, 111, 115, 32, 80, 114, 111, 32, 40, 68, 101, 109, 111, 41};
    private static final byte[] allowedNameLocalBytes = {-48, -96, -47, -125, -47, -127, -47, -127, -48, -70, -48, -72, -48, -75, 32, -48, -109, -48, -69, -48, -80, -48, -77, -48, -66, -48, -69, -47, -117, 32, -48, -97, -47, -128, -48, -66, 32, 40, -48, -108, -48, -75, -48, -68, -48, -66, 41};

    /**
     * Both fields are written only by captureIdentity and stay null until it runs.
     */
    private static byte[] appNameBytes;
    private static byte[] packageNameBytes;

    public static void verifyAll() {
        verifyPackageName();
        verifyAppName();
    }

    public static void verifyAppName() {
        // The name passes if it equals any one of the three stored arrays. Failing all three kills
        // the process.
        if (!Arrays.equals(appNameBytes, allowedNameBytes) && !Arrays.equals(appNameBytes, allowedNameAltBytes) && !Arrays.equals(appNameBytes, allowedNameLocalBytes)) {
            ProcessKiller.killing = true;
            Process.killProcess(Process.myPid());
        }
    }

    public static void verifyPackageName () {
        if (!Arrays.equals(expectedPackageBytes, packageNameBytes)) {
            ProcessKiller.killing = true;
            Process.killProcess(Process.myPid());
        }
    }

    public static void verifySignature(Context context) {
        Context appContext = context.getApplicationContext();
        int oldFlags = appContext.getApplicationInfo().flags;
        // Debuggable builds skip the signature check
        oldFlags &= 2;
        // The masked bit is ApplicationInfo.FLAG_DEBUGGABLE, so any other flags set on the app
        // have no effect here.
        if (oldFlags != 0) {
            return;
        }
        int actualHash;
        try {
            @SuppressLint("PackageManagerGetSignatures") PackageInfo packageinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first entry of the signatures array is compared, so a package with several
            // signers is judged by that one alone.
            Signature sig = packageinfo.signatures[0];
            actualHash = sig.hashCode();
            if (actualHash != -998147111) {
                Process.killProcess(Process.myPid());
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that cannot be found is treated the same as a mismatched signature.
            Process.killProcess(Process.myPid());
        }
    }

    public static void captureIdentity(Context context) {
        // On Android, String.getBytes encodes in UTF-8 by default, so the stored name arrays must
        // hold UTF-8 bytes to match.
        appNameBytes = context.getString(R.string.app_name).getBytes();
        packageNameBytes = context.getPackageName().getBytes();
    }

}
