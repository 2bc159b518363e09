// Stand-in for the MySpeed server's class TestSpecConfigField: a test setting a plug-in declares.
package myspeedserver.server;

public class TestSpecConfigField
{
   private final IPlugin m_plugin;
   private final String m_sName;
   private final int m_nType;
   private final String m_sDefault;

   public TestSpecConfigField(IPlugin plugin, String name, int type, String def){
      m_plugin = plugin;
      m_sName = name;
      m_nType = type;
      m_sDefault = def;
   }
}
