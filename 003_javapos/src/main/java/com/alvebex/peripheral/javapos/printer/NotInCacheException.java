/*
 * Unchecked exception that carries a message plus an image CRC32, which getImageCrc32 returns.
 */
package com.alvebex.peripheral.javapos.printer;

public class NotInCacheException extends RuntimeException {

  private final long imageCrc32;

  public NotInCacheException(String message, long imageCrc32) {
    super(message);
    this.imageCrc32 = imageCrc32;
  }

  public long getImageCrc32() {
    return imageCrc32;
  }
}
