/*
 * Stand-in for the maker's configuration client (not available here). The configuration server
 * cannot be reached, so documents are read from the folder named by CCC_DIR:
 * CCC_DIR/<kind>/<tenant>-<business unit>-<workstation>.json. An unset CCC_DIR or a missing
 * document fails with IOException, as an unreachable server would.
 */
package com.alvebex.client.ccc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class CccHttpClient implements CustomerControlledConfig {
  private final ValueMapper mapper;

  public CccHttpClient(ValueMapper mapper) {
    this.mapper = mapper;
  }

  @Override
  public <T> Optional<T> getWorkstationLevel(
      Kind<T> kind, String correlationId, String tenantId, String businessUnitId,
      String workstationId)
      throws IOException {
    String folder = System.getenv("CCC_DIR");
    if (folder == null || folder.isBlank()) {
      throw new IOException("No configuration server (CCC_DIR is not set)");
    }
    Path document =
        Path.of(folder, kind.kind(), tenantId + "-" + businessUnitId + "-" + workstationId + ".json");
    return Optional.ofNullable(mapper.map(Files.readString(document), kind.type()));
  }
}
