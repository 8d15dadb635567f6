/*
 * Stand-in for the part of the Android host that Robolectric lacks: the package manager's reading
 * of an APK archive's signer certificates, and the installed app's record of the certificate it
 * was signed with. Under Robolectric, getPackageArchiveInfo with GET_SIGNATURES returns null and the
 * own package carries no signatures. This shadow takes the package and version from Robolectric's
 * real parser (flags 0) and the signers from the archive's v1 JAR signature, verified entry by
 * entry; `recordInstalledSigner` gives the installed app the certificate it was signed with, as the
 * host does on install. Register it with @Config(shadows = ShadowApkPackageManager.class).
 */
package stubs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import static org.robolectric.Shadows.shadowOf;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ShadowApkPackageManager extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(archiveFilePath);
        return info;
    }

    /** Gives the installed app the certificate (a DER or PEM file) it was signed with. */
    public static void recordInstalledSigner(Context context, Path certificate) throws Exception {
        PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        Certificate signer = java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(certificate));
        installed.signatures = new Signature[] {new Signature(signer.getEncoded())};
    }

    /** The certificates every entry is signed with, or null when an entry is unsigned, tampered or signed by others. */
    private static Signature[] signers(String path) {
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] common = null;
            byte[] buffer = new byte[8192];
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Certificates are known only once the entry has been read to its end, which also verifies its digest.
                try (InputStream input = jar.getInputStream(entry)) { while (input.read(buffer) != -1) { } }
                Certificate[] certificates = entry.getCertificates();
                if (certificates == null || (common != null && !Arrays.equals(common, certificates))) return null;
                common = certificates;
            }
            if (common == null) return null;
            Signature[] signatures = new Signature[common.length];
            for (int index = 0; index < common.length; index++) signatures[index] = new Signature(common[index].getEncoded());
            return signatures;
        } catch (Exception error) {
            return null;
        }
    }
}
