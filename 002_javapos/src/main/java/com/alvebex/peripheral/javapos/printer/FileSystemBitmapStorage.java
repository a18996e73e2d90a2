package com.alvebex.peripheral.javapos.printer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Storage for bitmap resources. Stores the file locally in a temp folder.
 */
public class FileSystemBitmapStorage implements BitmapStorage {

  private static final Logger LOG = LoggerFactory.getLogger(FileSystemBitmapStorage.class);

  /**
   * Shared instance. The constructor is package-private.
   */
  public static final FileSystemBitmapStorage INSTANCE = new FileSystemBitmapStorage();

  private final AtomicInteger counter = new AtomicInteger();

  private final ConcurrentMap<Long, Bitmap> imageCache = new ConcurrentHashMap<>();

  FileSystemBitmapStorage() {
  }

  Map<Long, Bitmap> getCache() {
    return imageCache;
  }

  @Override
  public Bitmap storeBitmap(long crc32, String extension, byte[] bytes) throws IOException {
    // Each call writes a new temp file that is deleted at JVM exit if it still exists. Storing the
    // same crc32 again replaces the cache entry and deletes its file, and the new entry gets the
    // next counter value, starting at 1.
    var tmpFile = Files.createTempFile("receipt-image", "." + extension);
    Files.write(tmpFile, bytes);
    tmpFile.toFile().deleteOnExit();

    var bitmap = new Bitmap(crc32, tmpFile.toUri(), counter.incrementAndGet());
    var replaced = imageCache.put(crc32, bitmap);
    if (replaced != null) {
      deleteFile(replaced);
    }
    LOG.debug("Cache bitmap {}", bitmap);
    return bitmap;
  }

  @Override
  public Optional<Bitmap> getBitmap(long crc32) {
    return Optional.ofNullable(imageCache.get(crc32));
  }

  @Override
  public void clear() {
    LOG.debug("Clear {} entries in bitmap cache", imageCache.size());
    // A file that cannot be deleted is logged, and its entry is still removed. Only the entries
    // whose files were visited are removed, so one stored meanwhile keeps its file.
    for (Bitmap bitmap : imageCache.values()) {
      imageCache.remove(bitmap.crc32(), bitmap);
      deleteFile(bitmap);
    }
  }

  private static void deleteFile(Bitmap bitmap) {
    Path file = Paths.get(bitmap.resource());
    try {
      Files.delete(file);
    } catch (IOException e) {
      LOG.error("Failed to delete cached file: " + file, e);
    }
  }
}
