package support;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The site's origin and host, and the config stored in the installed package that names them.
 */
public final class ServerConfig {
    public final String baseUrl;
    public final String host;

    public ServerConfig(String origin) {
        this.baseUrl = origin;
        // host is null when origin is null or has no host part.
        this.host = origin == null ? null : Uri.parse(origin).getHost();
    }

    /** True for an http or https URL with a host. */
    public static boolean isValidUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // Schemes compare without case; any other scheme, or a missing or empty host, fails.
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
            && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /** The text of the package's assets/config.json entry, or null when file or entry is missing. */
    public static String readEmbeddedConfig(String packagePath) {
        if (packagePath == null) return null;
        // The package file is read as a zip archive straight from its path.
        try (ZipFile zip = new ZipFile(packagePath)) {
            ZipEntry entry = zip.getEntry("assets/config.json");
            if (entry == null) return null;
            try (InputStream is = zip.getInputStream(entry)) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // read returns -1 at end and never 0 for a 4096-byte buffer, so the loop stops
                // only at end.
                int n;
                while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                // Decoding waits until all bytes are read, so a character split across chunks
                // stays whole.
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // An unreadable or non-zip file counts as missing.
            return null;
        }
    }
}
