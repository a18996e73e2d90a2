/*
 * Stand-in for the maker's configuration client (not available here): names a stored configuration
 * document and the type it reads as.
 */
package com.alvebex.client.ccc;

public interface Kind<T> {

  String kind();

  Class<T> type();
}
