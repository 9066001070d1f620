/*
 * OkHttp interceptor that tags each call with a generated id. It passes the request, the response
 * or error, and the elapsed milliseconds for that id to a DefaultRequestLogger.
 */
package interceptor;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import logging.DefaultRequestLogger;
import logging.RequestLogger;

import okhttp3.Response;
import okhttp3.Interceptor;

public class RequestIdInterceptor implements Interceptor
{
  private final RequestLogger logger = new DefaultRequestLogger();
  /**
   * Formats day of month, 12-hour hour, minutes, seconds and milliseconds, so the 5th at
   * 03:12:07.123 becomes 05031207123. Because the hour repeats twice a day and the day restarts
   * monthly, raw values can go backwards, and nextRequestId then uses last+1 instead.
   */
  private final DateFormat dateFormat = new SimpleDateFormat("ddhhmmssSSS", Locale.US);
  /**
   * Holds the last numeric id before base-36 conversion. It is read and written only inside the
   * synchronized method, which also serializes use of the shared formatter.
   */
  private final AtomicLong lastId = new AtomicLong();

  // Time-based id, kept strictly increasing and written in base 36
  private synchronized String nextRequestId()
  {
    long now = Long.parseLong(dateFormat.format(new Date()));
    long last = lastId.get();
    if (now <= last)
      now = last + 1L;
    lastId.set(now);
    return Long.toString(now, 36);
  }

  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException
  {
    String id = nextRequestId();
    long start = System.currentTimeMillis();
    logger.logRequest(id, chain.request());
    try
    {
      // Rereads the request from chain.request() rather than reusing the logged one.
      Response response = chain.proceed(chain.request());
      logger.logResponse(id, response);
      logger.logDuration(id, System.currentTimeMillis() - start);
      return response;
    }
    catch (Exception error)
    {
      // The duration is logged on both paths. The original exception is rethrown, so callers see
      // the same failure.
      logger.logError(id, error);
      logger.logDuration(id, System.currentTimeMillis() - start);
      throw error;
    }
  }
}
