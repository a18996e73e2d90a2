package com.alvebex.peripheral.javapos.printer;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

public interface BitmapStorage {

  /**
   * Get the file system based bitmap storage
   *
   * @return a default bitmap storage
   */
  static BitmapStorage storage() {
    // Always the same shared instance, so all callers share one cache and one cache index counter.
    return FileSystemBitmapStorage.INSTANCE;
  }

  /**
   * A cached bitmap image. Contains the cache index needed on printers where the image has been
   * uploaded.
   */
  record Bitmap(long crc32, URI resource, int cacheIndex) {}

  /**
   * Store a bitmap in the cache.
   *
   * @param crc32 the bitmap crc32 checksum
   * @param extension the extension for the bitmap file (bmp)
   * @param bytes the bitmap bytes
   * @return the cached bitmap
   * @throws IOException if failing to store the bitmap
   */
  Bitmap storeBitmap(long crc32, String extension, byte[] bytes) throws IOException;

  /**
   * Get a cached bitmap.
   *
   * @param crc32 the bitmap crc32 checksum
   * @return the bitmap, if it exists in the cache
   */
  Optional<Bitmap> getBitmap(long crc32);

  /** Clear the cache. */
  void clear();
}
