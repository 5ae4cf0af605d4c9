package valmeMex.valmeMex.data;

/**
 * Tells a cache listener how a caching request ended.
 */
public class CachingCompletionInfo {
  /**
   * Final, so an instance never changes after the listener receives it.
   */
  private final CachingCompletionType type;

  public CachingCompletionInfo(CachingCompletionType type) {
    this.type = type;
  }

  public CachingCompletionType getType() {
    return type;
  }
}
