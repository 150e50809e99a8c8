/*
 * Holds static network helpers: a lazily created OkHttp disk cache, a chat file download that
 * streams into the app cache directory and reports progress as Result events, URL and MIME
 * helpers, and a blocking XML request. performSyncRequest builds its request with RequestBuilder,
 * runs it synchronously and wraps the parsed XmlNode or an error in an Observable.
 */
package com.elbetec.praxis_app.core.services;

import android.content.ContentResolver;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.utils.HttpQueryBuilder;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.XMLHelper;

import de.elbetec.libs.common.Result;
import de.elbetec.libs.common.xml.XmlNode;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkManager {

  private static String TAG = "network.NetworkManager";

  private static Cache cache;

  public static Cache getCache() {
    // The cache is created on first call and reused after that. getDir with mode 0 (private)
    // creates the directory if it does not exist.
    if (cache == null) {
      Log.d(TAG, "cache not exists - creating one");

      File cacheDir = MyApplication.getAppContext().getDir("service_api_cache", 0);
      int cacheSize = 10 * 1024 * 1024; // 10 MiB
      cache = new Cache(cacheDir, cacheSize);
    }

    return cache;
  }

  public static Observable<Result> downloadFileRx(String urlString, String chatId) {

    // The body runs when the Observable is subscribed, and call.execute blocks that thread. Any
    // exception thrown here, such as a malformed URL, reaches the subscriber as onError.
    return Observable.create((emitter) -> {

      // The cancel action only logs. The copy loop below keeps reading after disposal.
      emitter.setCancellable(() -> {
        Log.d("chat:", "cancel requested");
      });

      URL url = new URL(urlString);
      String fileName = getFileNameFromUrl(url);

      String paddedChatId = chatId;
      if (paddedChatId.length() < 2) {
        paddedChatId = StringHelper.padLeft(paddedChatId, '0', 2);
      }


      // The first two characters of the chat id become directory levels, and the rest becomes a
      // third level. For example, "123" gives chats/1/2/3/<name> and "12" gives chats/1/2/<name>.
      String chatIdA = paddedChatId.substring(0, 1);
      String chatIdB = paddedChatId.substring(1, 2);
      String chatIdC = paddedChatId.substring(2);
      if (! chatIdC.equals(""))
        chatIdC += "/";

      String fileHash = "chats/" + chatIdA + "/" + chatIdB + "/" + chatIdC + fileName;
      // The same map carries url, hash (the path relative to the cache directory) and progress
      // into every emitted Result.
      Map<String, Object> progressMap = new HashMap<String, Object>();
      progressMap.put("url", urlString);
      progressMap.put("hash", fileHash);
      progressMap.put("progress", 0);

      String pathname = MyApplication.getAppContext().getCacheDir().getAbsolutePath() + "/" + fileHash;
      final File file = new File(pathname);

      File chatsDir = new File(MyApplication.getAppContext().getCacheDir(), "chats");
      // The check uses canonical paths, so a file name that resolves outside cache/chats, for
      // example through "..", fails before any file is touched.
      if (! isInsideDirectory(chatsDir, file)) {
        emitter.onError(new IllegalArgumentException("invalid file path"));
        return;
      }

      // An existing file counts as complete. The caller gets a single SUCCESS "already_exists"
      // event with progress 0, and nothing is downloaded.
      if (file.exists()) {
        Result result = new Result("already_exists", Result.ResultStatus.SUCCESS);
        result.setData(progressMap);
        emitter.onNext(result);

        emitter.onComplete();
        return;
      }

      File parent = file.getParentFile();
      // The result of mkdirs is not checked. If it fails, the FileOutputStream below throws, and
      // the outer catch reports it.
      if (! parent.exists()) {
        parent.mkdirs();
      }

      OkHttpClient client = new OkHttpClient();
      Request.Builder b = new Request.Builder();
      b.url(url);
      b.get();
      Request get = b.build();
      Call call = client.newCall(get);
      try {
        // This tags this thread's sockets for TrafficStats accounting with a random tag from 1000
        // to 9999 inclusive.
        int SOCKET_TAG = getRandomNumberInRange(1000, 9999);
        TrafficStats.setThreadStatsTag(SOCKET_TAG);

        Response response = call.execute();
        // Only status 200 is written to disk. Any other code closes the response and throws, and
        // the outer catch turns that into onError.
        if (response.code() == 200) {

          InputStream is = null;
          // Opening the stream creates the file before any data arrives. That is why a failed copy
          // deletes it below: otherwise the exists() check would treat a partial file as finished.
          FileOutputStream output = new FileOutputStream(file);
          try {
            is = response.body()
                     .byteStream();

            int size = 4 * 1024;
            byte[] data = new byte[size]; // Buffer for write data.
            long total = 0; // Use long for large files.
            int count; // Amount of byte being read at "one try".
            // OkHttp reports -1 when the length is unknown. In that case progress stays 0 until
            // the final 100.
            long totalBytes = response.body()
                                      .contentLength();

            progressMap.put("progress", 0);
            Result result = new Result("download_started", Result.ResultStatus.WAIT);
            result.setData(progressMap);
            emitter.onNext(result);

            while (true) {
              if (! ((count = is.read(data)) != - 1))
                break;
              total += count;

              output.write(data, 0, count);

              if (totalBytes > 0)
                progressMap.put("progress", (int) Math.round(total / (double) totalBytes * 100));
              // One WAIT event is emitted per read. Each read fills at most the 4 KiB buffer.
              result = new Result("download_progress", Result.ResultStatus.WAIT);
              result.setData(progressMap);
              emitter.onNext(result);
            }


            progressMap.put("progress", 100);
            result = new Result("download_finished", Result.ResultStatus.SUCCESS);
            result.setData(progressMap);
            emitter.onNext(result);
            emitter.onComplete();

          } catch (Exception ex) {
            file.delete();
            emitter.onError(ex);
          } finally {
            // The streams are closed on every path. An IOException from close falls to the outer
            // catch.
            if (is != null)
              is.close();
            output.close();
          }
        } else {
          response.close();
          throw new RuntimeException("server error");
        }
      } catch (Exception ex) {
        emitter.onError(ex);
      }
    });
  }

  private static boolean isInsideDirectory(File base, File file) throws IOException {
    String basePath = base.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // Appending the separator rejects the base directory itself and siblings whose names start
    // with the same text, such as "chats2".
    return filePath.startsWith(basePath + File.separator);
  }

  public static String getFileNameFromUrl(URL url) {

    String filename = url.getFile();
    filename = filename.substring(filename.lastIndexOf('/') + 1);

    // strip potential GET query from file name
    filename = filename.split("\\?")[0];
    filename = filename.split("#")[0];

    try {
      // return, decoded (e.g. for spaces)
      return URLDecoder.decode(filename, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return filename;
  }

  public static int getRandomNumberInRange(int min, int max) {

    if (min >= max) {
      throw new IllegalArgumentException("max must be greater than min");
    }

    Random r = new Random();
    // Both bounds are inclusive. For example, (1000, 9999) gives nextInt(9000) + 1000, which is
    // 1000 to 9999. Equal bounds are rejected above.
    return r.nextInt((max - min) + 1) + min;
  }

  public static String getMimeType(Uri uri) {
    String mimeType = null;
    if (uri.getScheme()
            .equals(ContentResolver.SCHEME_CONTENT)) {
      ContentResolver cr = MyApplication.getAppContext()
                                   .getContentResolver();
      mimeType = cr.getType(uri);
    } else {
      String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
      mimeType = MimeTypeMap.getSingleton()
                         .getMimeTypeFromExtension(fileExtension.toLowerCase());
    }
    return mimeType;
  }

  public static Observable<XmlNode> performSyncRequest(String path, String auth, String method, HttpQueryBuilder query) {

    // The request runs on the caller's thread when this method is called, not at subscription. The
    // returned Observable only replays the outcome.
    Response response = createRequest()
                          .auth(auth)
                          .method(method)
                          .praxisUrl(path)
                          .parameters(query)
                          .performSync();

    try {
    // A non-2xx response becomes an error carrying the HTTP message. A successful response without
    // parseable XML becomes "empty_response". Parsed XML that XMLHelper flags as an error becomes
    // that exception.
    if (response.isSuccessful()) {

      if (response.body() != null) {
        InputStream stream = response.body()
                                     .byteStream();
        if (stream != null) {

          XmlNode node = XmlNode.parse(stream, "UTF-8");

          if (node != null) {
            XMLHelper.XmlException error = XMLHelper.responseError(node);
            if (error != null)
              return Observable.error(error);

            return Observable.just(node);
          }

        }
      }

      return Observable.error(new RuntimeException("empty_response"));

    } else {
      return Observable.error(new RuntimeException(response.message()));
    }
    } finally {
      // This runs after the return value is built, so parsing has finished before the body is
      // closed.
      if (response.body() != null)
        response.body().close();
    }
  }

  public static RequestBuilder createRequest() {

    return new RequestBuilder();
  }

  public interface Callback
  {
    void onResponse(String res);

    void onFailure(Exception e);
  }
}
