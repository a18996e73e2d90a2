package com.alvebex.peripheral.javapos.printer;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a temporary file. Will delete on shutdown or when calling
 * {@link TemporaryFile#deleteNow()}.
 */
public class TemporaryFile {

  private static final Logger LOG = LoggerFactory.getLogger(TemporaryFile.class);
  private final Path tmpFile;

  /**
   * Create a temporary file.
   *
   * @param data the data to write to file
   * @param extension the file extension
   * @throws IOException if we could not create the file
   */
  public TemporaryFile(byte[] data, String extension) throws IOException {
    // All files share one subdirectory of the JVM temp directory; createDirectories does nothing
    // when it already exists.
    Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"), "printer-service");
    Files.createDirectories(tmpDir);
    // Read and write are first cleared for everyone, then granted to the owner only, before any
    // data is written.
    setFilePermissions(tmpDir);
    // Extension "png" gives names like image123.png; an extension that already starts with a dot
    // yields "..png".
    this.tmpFile = Files.createTempFile(tmpDir, "image", "." + extension);
    setFilePermissions(tmpFile);
    Files.write(tmpFile, data);
    // Runs only at normal JVM shutdown; deleteNow removes the file earlier.
    tmpFile.toFile().deleteOnExit();
  }

  /**
   * Get the uri.
   *
   * @return the uri pointing to the file on the local file system.
   */
  public URI getUri() {
    return tmpFile.toUri();
  }

  /**
   * Delete the temporary file now.
   */
  public void deleteNow() {
    try {
      // Calling again after the file is gone does nothing.
      Files.deleteIfExists(tmpFile);
    } catch (IOException e) {
      LOG.error("Failed to delete temporary file {}", tmpFile, e);
    }
  }

  private void setFilePermissions(final Path path) {
    File f = path.toFile();
    f.setReadable(false, false);
    f.setWritable(false, false);
    if (!f.setReadable(true, true)) {
      LOG.warn("Failed to set owner-readable on {}", path);
    }
    if (!f.setWritable(true, true)) {
      LOG.warn("Failed to set owner-writable on {}", path);
    }
  }
}
