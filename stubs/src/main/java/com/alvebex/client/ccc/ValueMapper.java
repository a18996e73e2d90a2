/*
 * Stand-in for the maker's configuration client (not available here): turns a stored document into
 * its type.
 */
package com.alvebex.client.ccc;

import java.io.IOException;

public interface ValueMapper {

  <T> T map(String document, Class<T> type) throws IOException;
}
