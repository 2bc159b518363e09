// Stand-in for the MySpeed server's class KeyValueLine: parameters or settings from a query string a=1&b=x%20y.
package myspeedserver.server;

import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class KeyValueLine
{
   private final Hashtable m_values = new Hashtable();

   public KeyValueLine(String line){
      StringTokenizer st = new StringTokenizer(line == null ? "" : line, "&");
      while(st.hasMoreTokens()){
         String pair = st.nextToken();
         int p = pair.indexOf('=');
         m_values.put(decode(p < 0 ? pair : pair.substring(0, p)), p < 0 ? "" : decode(pair.substring(p+1)));
      }
   }

   private static String decode(String s){
      try{ return URLDecoder.decode(s, "UTF-8"); } catch (Exception ex){ return s; }
   }

   public String get(String key){
      return (String)m_values.get(key);
   }

   public String get(String key, String def){
      String value = get(key);
      return value == null ? def : value;
   }
}
