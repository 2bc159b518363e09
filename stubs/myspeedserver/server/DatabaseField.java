// Stand-in for the MySpeed server's class DatabaseField: a result column a plug-in declares.
package myspeedserver.server;

public class DatabaseField
{
   private final IPlugin m_plugin;
   private final String m_sName;
   private final String m_sTitle;
   private final String m_sDescription;
   private final String m_sUnits;
   private final short m_type;
   private final int m_nLow;
   private final int m_nHigh;
   private final boolean m_bFlag;
   private final int m_nDecimals;

   public DatabaseField(IPlugin plugin, String name, String title, String description, String units, short type, int low, int high, boolean flag, int decimals){
      m_plugin = plugin;
      m_sName = name;
      m_sTitle = title;
      m_sDescription = description;
      m_sUnits = units;
      m_type = type;
      m_nLow = low;
      m_nHigh = high;
      m_bFlag = flag;
      m_nDecimals = decimals;
   }
}
