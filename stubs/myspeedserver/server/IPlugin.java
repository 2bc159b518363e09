// Stand-in for the MySpeed server's class IPlugin: the base of a plug-in that the server loads.
package myspeedserver.server;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class IPlugin
{
   // The server's thread pool: at most 100 busy threads, then RejectedExecutionException.
   private static final ExecutorService m_threadPool = new ThreadPoolExecutor(0, 100, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

   public boolean isEnabled(){
      return INI.getValue(getName(), true);
   }

   public ExecutorService getThreadPool(){
      return m_threadPool;
   }

   public abstract String getName();

   public abstract void setServerConfig(KeyValueLine keyvalue);

   protected abstract boolean startup();

   protected abstract boolean shutdown();

   public abstract HttpResponse getHttpResponse(MySpeedClient client, String url, KeyValueLine params, Vector headers, Vector cookies, boolean bInterpretTags);
}
