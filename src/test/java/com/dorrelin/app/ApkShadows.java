package com.dorrelin.app;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;
import android.os.incremental.IncrementalManager;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSigningInfo;

/** The host's parts with which Robolectric reads a real APK's package, version and signer. */
public final class ApkShadows {
    private ApkShadows() {}

    /** Makes the package parser read the APK through Os.pread, which Robolectric serves. */
    @Implements(IncrementalManager.class)
    public static class ShadowIncrementalManager {
        @Implementation
        protected static boolean isIncrementalFileFd(FileDescriptor fd) {
            return true;
        }
    }

    /** Keeps the certificates that the parser found in the APK's signature block. */
    @Implements(SigningInfo.class)
    public static class ShadowApkSigningInfo extends ShadowSigningInfo {
        @Implementation
        protected void __constructor__(SigningDetails details) {
            setSignatures(details.getSignatures());
            setPastSigningCertificates(details.getPastSigningCertificates());
        }
    }
}
