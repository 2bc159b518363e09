// Stand-in for the MySpeed server's class AppletConfigField: an applet option a plug-in declares.
package myspeedserver.server;

public class AppletConfigField
{
   private final String m_sKey;
   private final byte m_type;
   private final String m_sValue;
   private final boolean m_bFlag;

   public AppletConfigField(String key, byte type, String value, boolean flag){
      m_sKey = key;
      m_type = type;
      m_sValue = value;
      m_bFlag = flag;
   }
}
