/*
 * Stand-in for the maker's configuration client (not available here): configuration per
 * workstation.
 */
package com.alvebex.client.ccc;

import java.io.IOException;
import java.util.Optional;

public interface CustomerControlledConfig {

  <T> Optional<T> getWorkstationLevel(
      Kind<T> kind, String correlationId, String tenantId, String businessUnitId,
      String workstationId)
      throws IOException;
}
