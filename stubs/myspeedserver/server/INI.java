// Stand-in for the MySpeed server's class INI: the server's settings, held in memory.
package myspeedserver.server;

import java.util.Hashtable;

public class INI
{
   private static final Hashtable m_values = new Hashtable();

   public static String getValue(String key, String def){
      String value = (String)m_values.get(key);
      return value == null ? def : value;
   }

   public static boolean getValue(String key, boolean def){
      return Boolean.valueOf(getValue(key, String.valueOf(def))).booleanValue();
   }

   public static int getValue(String key, int def){
      return Util.parseInt(getValue(key, (String)null), def);
   }

   public static void setValue(String key, String value){
      m_values.put(key, value);
   }

   public static void setValue(String key, boolean value){
      setValue(key, String.valueOf(value));
   }

   public static String getServerAddress(){
      return getValue("ServerAddress", "any/all");
   }
}
