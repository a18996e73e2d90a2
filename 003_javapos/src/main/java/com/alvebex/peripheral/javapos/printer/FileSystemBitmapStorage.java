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

public class FileSystemBitmapStorage implements BitmapStorage {
  private static final Logger LOG = LoggerFactory.getLogger(FileSystemBitmapStorage.class);
  /**
   * Shared instance returned by BitmapStorage.storage(). The package-private constructor still
   * allows separate instances within the package.
   */
  public static final FileSystemBitmapStorage INSTANCE = new FileSystemBitmapStorage();

  /**
   * Cache indexes start at 1 and are never reused, not even after clear or when a crc32 is stored
   * again.
   */
  private final AtomicInteger counter = new AtomicInteger();
  private final ConcurrentMap<Long, Bitmap> imageCache = new ConcurrentHashMap<>();

  FileSystemBitmapStorage() {
    // singleton
  }

  /**
   * Returns the live map, not a copy.
   */
  Map<Long, Bitmap> getCache() {
    return this.imageCache;
  }

  @Override
  public Bitmap storeBitmap(long crc32, String extension, byte[] bytes) throws IOException {
    // The file is written before an index is taken, so an IOException consumes no index.
    var tmpFile = new TemporaryFile(bytes, extension);
    Bitmap bitmap = new Bitmap(crc32, tmpFile.getUri(), counter.incrementAndGet());
    // Replacing an entry for the same crc32 deletes the old entry's file, as clear would.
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
    // Only the entries whose files are visited are removed, so one stored meanwhile keeps its file.
    for (Bitmap bitmap : imageCache.values()) {
      imageCache.remove(bitmap.crc32(), bitmap);
      deleteFile(bitmap);
    }
  }

  private static void deleteFile(Bitmap bitmap) {
    Path file = Paths.get(bitmap.resource());
    try {
      // A failed delete is logged; the entry stays removed.
      Files.delete(file);
    } catch (IOException e) {
      LOG.error("Failed to delete cached file: " + file, e);
    }
  }
}
