// Stand-in for the MySpeed server's class Boot: plays the server's part for the firewall plug-in, no more.
// java -cp target/classes myspeedserver.server.Boot [httpPort] [serverConfig]
package myspeedserver.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Boot
{
   public static void appLog(String s){
      System.out.println(new Date()+" "+s);
   }

   public static void main(String[] args) throws Exception {
      final IPlugin plugin = (IPlugin)Class.forName("lorlalor.firewall.firewall").newInstance();
      if(args.length > 1)
         plugin.setServerConfig(new KeyValueLine(args[1]));
      plugin.startup();

      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
      HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
      http.createContext("/", new HttpHandler(){
         public void handle(HttpExchange ex) throws IOException {
            HttpResponse r = plugin.getHttpResponse(new MySpeedClient(), ex.getRequestURI().getPath(), new KeyValueLine(ex.getRequestURI().getRawQuery()), new Vector(), new Vector(), true);
            byte[] body = (r == null ? "not found" : r.getBody()).getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", r == null ? "text/plain" : r.getContentType());
            ex.sendResponseHeaders(r == null ? 404 : r.getStatus(), body.length);
            ex.getResponseBody().write(body);
            ex.close();
         }
      });
      http.start();
      Runtime.getRuntime().addShutdownHook(new Thread(){
         public void run(){ plugin.shutdown(); }
      });
      appLog("Firewall plug-in started; HTTP on port "+port);
   }
}
