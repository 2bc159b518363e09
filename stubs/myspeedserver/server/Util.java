// Stand-in for the MySpeed server's class Util: number parsing with a default.
package myspeedserver.server;

public class Util
{
   public static int parseInt(String s, int def){
      try{ return Integer.parseInt(s); } catch (Exception ex){ return def; }
   }

   public static long parseLong(String s, long def){
      try{ return Long.parseLong(s); } catch (Exception ex){ return def; }
   }
}
