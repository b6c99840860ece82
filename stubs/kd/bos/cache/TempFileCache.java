// Stand-in for the host platform's API (kd.bos): the temp-file cache. A file is copied into its own
// folder under java.io.tmpdir and its file URL is the download address (also to read it back); expired
// files are deleted.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<Path, Long> expiries = new ConcurrentHashMap<>();

    public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
        removeExpired();
        try {
            Path dir = Files.createTempDirectory("pa-tempfile");
            Path file = dir.resolve(Path.of(fileName).getFileName().toString());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            expiries.put(file, System.currentTimeMillis() + timeoutSeconds * 1000L);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content of a file saved here, by its URL. */
    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(Path.of(URI.create(url)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        expiries.entrySet().removeIf(e -> {
            if (e.getValue() > now) {
                return false;
            }
            try {
                Files.deleteIfExists(e.getKey());
            } catch (IOException ignored) {
                // an expired file that can't be deleted is left to the OS temp cleanup
            }
            return true;
        });
    }
}
