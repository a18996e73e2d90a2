/*
 * Stores the same key twice in FileSystemBitmapStorage and checks on disk that only the newer file
 * remains, and that clear removes it too.
 */
package com.alvebex.peripheral.javapos.printer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

/** The cached images' files live as long as their cache entries. */
class BitmapCacheTest {

  @Test
  void storingTheSameImageAgainDeletesTheEarlierFile() throws Exception {
    var storage = new FileSystemBitmapStorage();
    var first = storage.storeBitmap(7, "bmp", new byte[] {1});
    var second = storage.storeBitmap(7, "bmp", new byte[] {1});
    // The resource() value of each stored entry is read as a file path.
    assertFalse(Files.exists(Path.of(first.resource())));
    assertTrue(Files.exists(Path.of(second.resource())));

    storage.clear();
    assertFalse(Files.exists(Path.of(second.resource())));
  }
}
