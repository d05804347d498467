/*
 * Stand-in for the business platform's attachment file service: files under the folder named by
 * the system property "fileservice.root" (default: the working directory).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {

    private Path resolve(String path) {
        return Path.of(System.getProperty("fileservice.root", "")).resolve(path);
    }

    public InputStream getInputStream(String path) throws IOException {
        return Files.newInputStream(resolve(path));
    }

    /**
     * Stores data at path and returns the path it is found under.
     */
    public String upload(String path, byte[] data) throws IOException {
        Path file = resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
        return path;
    }
}
