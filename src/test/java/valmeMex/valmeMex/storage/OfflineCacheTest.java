/*
 * Runs OfflineCache against a local HttpServer. The server records each request's path with its
 * Cookie header, holds /slow paths until slowRelease opens, answers 404 for /missing paths, and
 * returns "body of <path>" typed by extension. Before each test the OfflineCache singleton and its
 * path field are cleared and listeners are attached: completions go onto a queue, and the latest
 * progress is kept. The cache helper waits for a request's callback and then takes its completion
 * type. Together the tests cover duplicate URLs, deferred deletion, failed downloads, overlapping
 * requests, a contended lock and the purge on the next start.
 */
package valmeMex.valmeMex.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import valmeMex.valmeMex.AppSheetApplication;
import valmeMex.valmeMex.Singletons;
import valmeMex.valmeMex.data.CachingCompletionType;
import valmeMex.valmeMex.data.CachingProgressInfo;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
  private HttpServer server;
  private String u1;
  private String u2;
  /**
   * Written by the server's handler thread and read by the test thread, hence a concurrent list.
   */
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final CountDownLatch slowRelease = new CountDownLatch(1);
  private final BlockingQueue<CachingCompletionType> completions = new LinkedBlockingQueue<>();
  /**
   * Set by the progress listener off the test thread; volatile so the test sees the last value.
   */
  private volatile CachingProgressInfo lastProgress;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back when building the base URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.add(path + " " + exchange.getRequestHeaders().getFirst("Cookie"));
      if (path.startsWith("/slow")) {
        try {
          // Bounded to 10 seconds so a request that is never released cannot hang the run;
          // tearDown also opens the latch.
          slowRelease.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      byte[] body = ("body of " + path).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Content-Type", path.endsWith(".png") ? "image/png" : "text/plain; charset=utf-8");
      // The body length is sent even with a 404, so missing paths still get a short body.
      exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    u1 = base + "/one.png";
    u2 = base + "/two.txt";
    // Clears both fields so that getInstance builds a new cache, and the listeners attach to that
    // instance.
    Singletons.clear(OfflineCache.class, "instance", "offlineCachePath");
    listen(OfflineCache.getInstance());
  }

  @After
  public void tearDown() {
    slowRelease.countDown();
    server.stop(0);
  }

  private void listen(OfflineCache cache) {
    cache.setCacheCompletedListener(info -> completions.add(info.getType()));
    cache.setCacheProgressListener(info -> lastProgress = info);
  }

  /**
   * Waits up to 10 s for the request's callback, then up to 10 s more for its completion type;
   * poll gives null if none arrives.
   */
  private CachingCompletionType cache(String templateId, String... urls) throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    OfflineCache.getInstance().setCachedFilesForAppTemplate(templateId, "auth=abc", urls, done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    return completions.poll(10, TimeUnit.SECONDS);
  }

  private static File offlineDir() {
    return new File(AppSheetApplication.getFilesDirPath(), "offline");
  }

  private static long rows() {
    SQLiteDatabase db = new AppSheetDatabaseOpenHelper().getReadableDatabase();
    long rows = DatabaseUtils.queryNumEntries(db, "CachedFilesForTemplate");
    db.close();
    return rows;
  }

  @Test
  public void downloadsATemplatesUrlsWithTheCookie() throws Exception {
    // u1 is given twice and " " is blank. Progress therefore counts 4 requested but only 2 to
    // cache, 2 cached and 0 failed, and the server sees just two requests, both carrying auth=abc.
    assertEquals(CachingCompletionType.CacheChanged, cache("t1", u1, u2, u1, " "));

    assertEquals(2, requests.size());
    assertTrue(requests.contains("/one.png auth=abc"));
    assertTrue(requests.contains("/two.txt auth=abc"));
    assertArrayEquals(new int[]{4, 2, 2, 0}, new int[]{lastProgress.getRequestedFiles(),
        lastProgress.getFilesToCache(), lastProgress.getCachedFiles(), lastProgress.getFailedFiles()});
    OfflineCache cache = OfflineCache.getInstance();
    assertTrue(cache.containsCachedDataForUrl("t1", u1));
    OfflineCache.CachedFileMetadata cached = cache.getCachedDataForUrl("t1", u1);
    // The file sits directly in the offline directory and keeps the URL's .png extension.
    assertEquals(offlineDir(), new File(cached.getFilePath()).getParentFile());
    assertTrue(cached.getFilePath().endsWith(".png"));
    assertEquals("body of /one.png", new String(Files.readAllBytes(new File(cached.getFilePath()).toPath()), StandardCharsets.UTF_8));
    assertEquals("image/png", cached.getMimeType());
    // The charset parameter is dropped: "text/plain; charset=utf-8" is stored as "text/plain".
    assertEquals("text/plain", cache.getCachedDataForUrl("t1", u2).getMimeType());
  }

  @Test
  public void droppedUrlsWaitForDeletionAndComeBackWithoutADownload() throws Exception {
    cache("t1", u1, u2);
    OfflineCache cache = OfflineCache.getInstance();
    File second = new File(cache.getCachedDataForUrl("t1", u2).getFilePath());

    // The same list again changes nothing and downloads nothing.
    assertEquals(CachingCompletionType.NoUpdate, cache("t1", u1, u2));
    // Dropping u2 hides it from lookups, but its file stays on disk, waiting for deletion.
    assertEquals(CachingCompletionType.NoUpdate, cache("t1", u1));
    assertFalse(cache.containsCachedDataForUrl("t1", u2));
    assertTrue(second.exists());

    // Asking for u2 again restores it from the kept file; the request count stays at two.
    assertEquals(CachingCompletionType.NoUpdate, cache("t1", u1, u2));
    assertTrue(cache.containsCachedDataForUrl("t1", u2));
    assertEquals(2, requests.size());
  }

  @Test
  public void aUrlTheServerRefusesIsCountedAsFailed() throws Exception {
    String missing = u1.replace("one", "missing");
    // The 404 counts as failed, not cached, yet the result is still CacheChanged because u1 was
    // stored; only one file lands in the offline directory.
    assertEquals(CachingCompletionType.CacheChanged, cache("t1", missing, u1));

    assertEquals(1, lastProgress.getFailedFiles());
    assertEquals(1, lastProgress.getCachedFiles());
    assertFalse(OfflineCache.getInstance().containsCachedDataForUrl("t1", missing));
    assertEquals(1, offlineDir().list().length);
  }

  @Test
  public void aRequestMadeDuringADownloadRunsAfterIt() throws Exception {
    OfflineCache cache = OfflineCache.getInstance();
    List<String> finished = new CopyOnWriteArrayList<>();
    CountDownLatch bothDone = new CountDownLatch(2);
    String slow = u1.replace("one", "slow");

    // The t1 download blocks in the handler until slowRelease opens, so t2 is requested while t1
    // is still running.
    cache.setCachedFilesForAppTemplate("t1", "auth=abc", new String[]{slow}, () -> {
      finished.add("t1");
      bothDone.countDown();
    });
    cache.setCachedFilesForAppTemplate("t2", "auth=abc", new String[]{u2}, () -> {
      finished.add("t2");
      bothDone.countDown();
    });
    slowRelease.countDown();

    assertTrue(bothDone.await(10, TimeUnit.SECONDS));
    // t2 must finish after t1; the list order shows the requests ran one after the other.
    assertEquals(List.of("t1", "t2"), finished);
    assertTrue(cache.containsCachedDataForUrl("t1", slow));
    assertTrue(cache.containsCachedDataForUrl("t2", u2));
  }

  @Test
  public void aRequestMadeAsADownloadFinishesDoesNotDeadlock() throws Exception {
    OfflineCache cache = OfflineCache.getInstance();
    // One count each for the slow t1, for t2, and for t3, which is issued under contention.
    CountDownLatch allDone = new CountDownLatch(3);
    cache.setCachedFilesForAppTemplate("t1", "auth=abc", new String[]{u1.replace("one", "slow")}, allDone::countDown);
    cache.setCachedFilesForAppTemplate("t2", "auth=abc", new String[]{u1}, allDone::countDown);

    // Holding the monitor stands for another caller that has just entered setCachedFilesForAppTemplate.
    Thread caller = new Thread(() -> {
      // This thread takes the cache's monitor, lets the slow download finish, then spins for up to
      // 5 s until some thread is blocked entering OfflineCache. Only then, still holding the
      // monitor, it requests t3. If that call waited on the blocked thread, the latch would never
      // reach zero and the await below fails after 10 s.
      synchronized (cache) {
        slowRelease.countDown();
        long deadline = System.currentTimeMillis() + 5000;
        while (!aThreadWaitsForALockIn(OfflineCache.class) && System.currentTimeMillis() < deadline) {
          Thread.yield();
        }
        cache.setCachedFilesForAppTemplate("t3", "auth=abc", new String[]{u2}, allDone::countDown);
      }
    });
    // A daemon thread, so a stuck caller cannot keep the JVM alive.
    caller.setDaemon(true);
    caller.start();

    assertTrue(allDone.await(10, TimeUnit.SECONDS));
    assertTrue(cache.containsCachedDataForUrl("t3", u2));
  }

  /**
   * Scans every live thread's stack. It is true when a BLOCKED thread's top frame belongs to the
   * class or to one of its nested classes (name followed by "$"). An empty stack yields "", which
   * never matches.
   */
  private static boolean aThreadWaitsForALockIn(Class<?> type) {
    for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
      String top = thread.getValue().length > 0 ? thread.getValue()[0].getClassName() : "";
      if (thread.getKey().getState() == Thread.State.BLOCKED && (top.equals(type.getName()) || top.startsWith(type.getName() + "$"))) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void theNextStartPurgesExpiredRowsAndOrphansAndClearEmptiesTheCache() throws Exception {
    cache("t1", u1, u2);
    File second = new File(OfflineCache.getInstance().getCachedDataForUrl("t1", u2).getFilePath());
    // Dropping u2 leaves its row marked with a DeletionTimeStamp and its file on disk.
    cache("t1", u1);
    SQLiteDatabase db = new AppSheetDatabaseOpenHelper().getWritableDatabase();
    // Moves every pending deletion eight days into the past, so the next start treats those rows
    // as expired.
    db.execSQL("UPDATE CachedFilesForTemplate SET DeletionTimeStamp = ? WHERE DeletionTimeStamp IS NOT NULL",
        new Object[]{System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)});
    db.close();
    // A file with no row behind it; the next start should remove it.
    File orphan = new File(offlineDir(), "orphan.png");
    assertTrue(orphan.createNewFile());

    // Clears only the instance and keeps the path, which mimics a fresh start on the same storage.
    // The orphan and the expired file are already gone when getInstance returns.
    Singletons.clear(OfflineCache.class, "instance");
    OfflineCache restarted = OfflineCache.getInstance();
    assertFalse(orphan.exists());
    assertFalse(second.exists());
    // Row removal may finish later, so this polls up to 100 × 20 ms (2 s) for the count to fall to
    // one.
    for (int i = 0; i < 100 && rows() > 1; i++) {
      Thread.sleep(20);
    }
    assertEquals(1, rows());
    assertTrue(restarted.containsCachedDataForUrl("t1", u1));

    // Right after clearCache returns, no rows or files remain and lookups give null.
    restarted.clearCache();
    assertEquals(0, rows());
    assertEquals(0, offlineDir().list().length);
    assertNull(restarted.getCachedDataForUrl("t1", u1));
  }
}
