// Stand-in for the MySpeed server's class DetailFile: a stored test result's detail, key=value a line.
package myspeedserver.server;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class DetailFile
{
   private final Hashtable m_keys = new Hashtable();

   public DetailFile(String text){
      StringTokenizer st = new StringTokenizer(text, "\r\n");
      while(st.hasMoreTokens()){
         String line = st.nextToken();
         int p = line.indexOf('=');
         if(p > 0)
            m_keys.put(line.substring(0, p), line.substring(p+1));
      }
   }

   public String getKey(String key, String def){
      String value = (String)m_keys.get(key);
      return value == null ? def : value;
   }
}
