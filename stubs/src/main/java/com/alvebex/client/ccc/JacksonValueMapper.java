/*
 * Stand-in for the maker's configuration client (not available here): reads documents as JSON.
 */
package com.alvebex.client.ccc;

import com.fasterxml.jackson.databind.ObjectMapper;
import java.io.IOException;

public final class JacksonValueMapper implements ValueMapper {
  private final ObjectMapper objectMapper;

  public JacksonValueMapper(ObjectMapper objectMapper) {
    this.objectMapper = objectMapper;
  }

  @Override
  public <T> T map(String document, Class<T> type) throws IOException {
    return objectMapper.readValue(document, type);
  }
}
