/*
 * Static accessors over the inherited INI store for the firewall services server: whether it is
 * enabled, the permitted TCP and UDP port lists, the per-server thread timeout and the hijack test
 * start port. Each getter goes through getValue with a default, and each setter writes back
 * through setValue under the same key.
 */
package lorlalor.firewall;

import myspeedserver.server.INI;

public class FirewallINI extends INI
{
   public static boolean isServicesServerEnabled(){
      return getValue("ServicesServerEnabled", true);
   }
   
   public static void setServicesServerEnabled(boolean state){
      setValue("ServicesServerEnabled", state);
   }

   public static String getServicesPermittedTCPPorts(){
      return getValue("ServicesPermittedTCPPorts", "");
   }
   
   public static void setServicesPermittedTCPPorts(String list){
      setValue("ServicesPermittedTCPPorts", list);
   }
   
   public static String getServicesPermittedUDPPorts(){
      return getValue("ServicesPermittedUDPPorts", "");
   }
   
   public static void setServicesPermittedUDPPorts(String list){
      setValue("ServicesPermittedUDPPorts", list);
   }
   
   /**
    * The timeout is stored and returned as a string, default "20000", so any numeric use has to
    * parse it.
    */
   public static String getServicesThreadTimeout(){
      return getValue("ServicesThreadTimeout", "20000");
   }
   
   public static void setServicesThreadTimeout(String timeout){
      setValue("ServicesThreadTimeout", timeout);
   }
   
   /**
    * Unlike the other keys this one has no setter in this class; default 1235.
    */
   public static int getServicesHijackTestPortStart(){
      return getValue("ServicesHijackTestPortStart", 1235);
   }
}
