package app;

import java.nio.file.spi.FileSystemProvider;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Loads the JDK's installed file system providers before any Robolectric sandbox starts. Robolectric's native
 * runtime opens its jar as a file system on first use; done inside a sandbox, sshd-sftp's provider would be
 * made through the sandbox's class loader and fail, so the list is made here, once, with the plain loader.
 * That loads MINA sshd here too, which would register its EdDSA provider JVM-wide with the plain loader's classes,
 * whose Ed25519 keys the sandbox's sshd can't cast; so each loader's sshd keeps its own provider instance.
 */
public class FileSystemProvidersListener extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        System.setProperty("org.apache.sshd.security.provider.EdDSA.useNamed", "false");
        FileSystemProvider.installedProviders();
    }
}
