/*
 * Downloads a list of files in order on one pool thread, writing each response body to its own
 * path. Each file yields a result, with its status, URL, written path and MIME type, that goes at
 * once to the progress listener. The finished listener then gets every result gathered. The caller
 * gets a cancellation handle back before any file starts, and both listeners run on the pool
 * thread, not the caller's.
 */
package valmeMex.valmeMex.helpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import valmeMex.valmeMex.generic.Status;

/**
 * Downloads files over HTTP one after another on the shared thread pool, reporting each file and
 * then the whole set.
 */
public class FileDownloader {
  /**
   * One client serves every download, so its connection pool and dispatcher are shared between
   * calls.
   */
  private static final OkHttpClient CLIENT = new OkHttpClient();

  private FileDownloader() {
  }

  public static class DownloadRequest {
    private final String url;
    private final String filePath;

    public DownloadRequest(String url, String filePath) {
      this.url = url;
      this.filePath = filePath;
    }
  }

  public static class SingleFileDownloadResult {
    private final Status status;
    private final String url;
    private final String fileName;
    private final String mimeType;

    SingleFileDownloadResult(Status status, String url, String fileName, String mimeType) {
      this.status = status;
      this.url = url;
      this.fileName = fileName;
      this.mimeType = mimeType;
    }

    public Status getStatus() {
      return status;
    }

    public String getUrl() {
      return url;
    }

    /**
     * The path the file was written to, or null when it failed.
     */
    public String getFileName() {
      return fileName;
    }

    public String getMimeType() {
      return mimeType;
    }
  }

  public static class MultipleFileDownloadResult {
    private final List<SingleFileDownloadResult> results;

    MultipleFileDownloadResult(List<SingleFileDownloadResult> results) {
      this.results = results;
    }

    public List<SingleFileDownloadResult> getResults() {
      return results;
    }
  }

  public interface MultipleFileDownloadProgressListener {
    void onProgress(SingleFileDownloadResult fileCompleted);
  }

  public interface MultipleFileDownloadFinishedListener {
    void onFinished(MultipleFileDownloadResult fileResults);
  }

  /**
   * Cancelling stops the files that have not started yet; the finished listener still hears the
   * ones that were done.
   */
  public static class MultipleFileDownloadCancellation {
    /**
     * Volatile, because cancel() runs on the caller's thread while the loop reads the flag on the
     * pool thread.
     */
    private volatile boolean cancelled = false;

    public void cancel() {
      cancelled = true;
    }
  }

  public static MultipleFileDownloadCancellation downloadMultipleFiles(
      final List<DownloadRequest> requests, final String authCookie,
      final MultipleFileDownloadProgressListener progressListener,
      final MultipleFileDownloadFinishedListener finishedListener) {
    final MultipleFileDownloadCancellation cancellation = new MultipleFileDownloadCancellation();
    ThreadPoolManager.execute(new Runnable() {
      @Override
      public void run() {
        List<SingleFileDownloadResult> results = new ArrayList<>();
        for (DownloadRequest request : requests) {
          // Checked only before each file, so a download under way when cancel() is called still
          // completes and is reported.
          if (cancellation.cancelled) {
            break;
          }
          SingleFileDownloadResult result = downloadFile(request, authCookie);
          results.add(result);
          // Failed files are reported here too, with Failure status and a null path.
          progressListener.onProgress(result);
        }
        // Reached even after a cancel or with an empty request list; in the latter case the result
        // list is empty.
        finishedListener.onFinished(new MultipleFileDownloadResult(results));
      }
    });
    return cancellation;
  }

  private static SingleFileDownloadResult downloadFile(DownloadRequest request, String authCookie) {
    File file = new File(request.filePath);
    try {
      Request.Builder httpRequest = new Request.Builder().url(request.url);
      // A null cookie sends the request without a Cookie header.
      if (authCookie != null) {
        httpRequest.header("Cookie", authCookie);
      }
      try (Response response = CLIENT.newCall(httpRequest.build()).execute()) {
        // A non-2xx reply is turned into an IOException so that the catch below reports it as a
        // failure.
        if (!response.isSuccessful()) {
          throw new IOException("HTTP status " + response.code());
        }
        // The parent directory must already exist; otherwise opening the sink throws and the file
        // counts as failed.
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
          sink.writeAll(response.body().source());
        }
        MediaType type = response.body().contentType();
        // Drops any parameters: "text/html; charset=utf-8" becomes "text/html"; with no
        // Content-Type the MIME type is null.
        String mimeType = type == null ? null : type.type() + "/" + type.subtype();
        return new SingleFileDownloadResult(Status.Success, request.url, request.filePath, mimeType);
      }
    } catch (IOException | IllegalArgumentException e) {
      Logger.logDebugException("failed to download " + request.url, e);
      // Removes any partly written file so that a failed download leaves nothing at the path.
      file.delete();
      return new SingleFileDownloadResult(Status.Failure, request.url, null, null);
    }
  }
}
