/*
 * Whether a caching request left the cache unchanged or changed it.
 */
package valmeMex.valmeMex.data;

public enum CachingCompletionType {
  NoUpdate,
  CacheChanged
}
