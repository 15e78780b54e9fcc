package stubs;

import java.nio.file.Path;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Fait le trust store des stand-ins avant tout test : la JVM des tests le lit au premier usage de TLS. */
public class StandInsTls implements LauncherSessionListener {

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            StandIns.tls(Path.of("stubs"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
