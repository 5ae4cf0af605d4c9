package valmeMex.valmeMex.data;

/**
 * Progress of a caching request: the urls the app asked for, the files to download, and how many
 * of those were cached or failed so far.
 */
public class CachingProgressInfo {
  private final int requestedFiles;
  private final int filesToCache;
  private final int cachedFiles;
  private final int failedFiles;

  /**
   * Every field is final, so a listener holding an instance sees only the counts of that moment.
   */
  public CachingProgressInfo(int requestedFiles, int filesToCache, int cachedFiles, int failedFiles) {
    this.requestedFiles = requestedFiles;
    this.filesToCache = filesToCache;
    this.cachedFiles = cachedFiles;
    this.failedFiles = failedFiles;
  }

  public int getRequestedFiles() {
    return requestedFiles;
  }

  public int getFilesToCache() {
    return filesToCache;
  }

  public int getCachedFiles() {
    return cachedFiles;
  }

  public int getFailedFiles() {
    return failedFiles;
  }
}
