/*
 * Exercises the firewall plug-in through its HTTP interface and with real sockets on 127.0.0.1.
 * Each test starts it with the INI setting "firewall" on and an empty server config, then asks the
 * /openport route to open a TCP or UDP port. The tests then check that the port echoes data, is
 * refused, or closes. Other tests change the server config to restrict ports, and also read the
 * settings tables and the HTML result table built from stored times.
 */
package lorlalor.firewall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import myspeedserver.server.DetailFile;
import myspeedserver.server.INI;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;

public class FirewallTest
{
   /**
    * The whole body expected when a port is refused, newline included.
    */
   private static final String NOTPERMITTED = "status=error\nerror=NOTPERMITTED";

   private firewall m_fw;

   @Before
   public void setUp(){
      // INI is static and shared by all tests, so this resets the switch that
      // settingsFollowServerConfigWhileEnabled turns off.
      INI.setValue("firewall", true);
      m_fw = new firewall();
      m_fw.startup();
      // Tests that restrict ports call setServerConfig again after this.
      m_fw.setServerConfig(new KeyValueLine(""));
   }

   @After
   public void tearDown(){
      // shutdownClosesOpenedPorts has already called shutdown, so there it runs a second time.
      m_fw.shutdown();
   }

   /**
    * The extra parameters in more are appended as they are, so they must start with "&", as in
    * "&threadtimeout=500". Only the response body is returned.
    */
   private String open(int port, String prot, String more){
      KeyValueLine params = new KeyValueLine("ip=127.0.0.1&port="+port+"&prot="+prot+more);
      return m_fw.getHttpResponse(new MySpeedClient(), "/openport", params, new Vector(), new Vector(), true).getBody();
   }

   /**
    * Port 0 lets the OS choose an unused port. The socket is closed before the port is returned,
    * so the plug-in can bind it.
    */
   private static int freePort() throws IOException {
      ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
      s.close();
      return s.getLocalPort();
   }

   /**
    * Any IOException, including a refused connection, counts as not accepting.
    */
   private static boolean accepts(int port){
      try{ new Socket("127.0.0.1", port).close(); return true; } catch (IOException ex){ return false; }
   }

   @Test
   public void udpPortEchoesDatagram() throws Exception {
      int port = freePort();
      assertEquals("status=ok", open(port, "udp", ""));
      DatagramSocket c = new DatagramSocket();
      // A lost echo makes receive throw SocketTimeoutException after three seconds instead of
      // blocking the test.
      c.setSoTimeout(3000);
      c.send(new DatagramPacket("ping".getBytes(), 4, InetAddress.getByName("127.0.0.1"), port));
      DatagramPacket dp = new DatagramPacket(new byte[100], 100);
      c.receive(dp);
      c.close();
      assertEquals("ping", new String(dp.getData(), 0, dp.getLength()));
   }

   @Test
   public void tcpPortEchoesEachMessage() throws Exception {
      int port = freePort();
      assertEquals("status=ok", open(port, "tcp", ""));
      Socket s = new Socket("127.0.0.1", port);
      s.setSoTimeout(3000);
      for(String msg : new String[] { "hello", "again" }){
         s.getOutputStream().write(msg.getBytes());
         byte[] buf = new byte[msg.length()];
         // readFully blocks until exactly msg.length() bytes have arrived, for example 5 for
         // "hello", because a single read may return only part of the echo.
         new DataInputStream(s.getInputStream()).readFully(buf);
         assertEquals(msg, new String(buf));
      }
      s.close();
   }

   @Test
   public void openportRefusals() throws Exception {
      int port = freePort();
      // Only port+1 is permitted for TCP, so port itself is refused.
      m_fw.setServerConfig(new KeyValueLine("firewalltcpports="+(port+1)));
      assertEquals(NOTPERMITTED, open(port, "tcp", ""));
      // Port 0 is expected to be refused for UDP even though no UDP list is set.
      assertEquals(NOTPERMITTED, open(0, "udp", ""));
      // UDP is unrestricted here, so the plug-in's failed bind on this held port yields BINDERR
      // rather than NOTPERMITTED.
      DatagramSocket held = new DatagramSocket(port);
      try{
         assertEquals("status=error\nerror=BINDERR", open(port, "udp", ""));
      } finally {
         held.close();
      }
   }

   @Test
   public void permittedPortsRule() throws Exception {
      int p = freePort(), q = freePort();
      // The list holds a non-numeric range, a reversed range and a single port. For p=50000 the
      // range reads "50001-49999", yet p is expected to pass, while port 1 is expected to be
      // refused.
      m_fw.setServerConfig(new KeyValueLine("firewalludpports=x-y,"+(p+1)+"-"+(p-1)+","+q));
      assertEquals("status=ok", open(p, "udp", ""));
      assertEquals("status=ok", open(q, "udp", ""));
      assertEquals(NOTPERMITTED, open(1, "udp", ""));
      // An empty list is expected to lift the restriction.
      m_fw.setServerConfig(new KeyValueLine("firewalludpports="));
      assertEquals("status=ok", open(freePort(), "udp", ""));
   }

   @Test
   public void portClosesAfterThreadTimeout() throws Exception {
      int port = freePort();
      assertEquals("status=ok", open(port, "tcp", "&threadtimeout=500"));
      assertTrue(accepts(port));
      // Waits far longer than the 500 ms thread timeout before expecting the port to be closed.
      Thread.sleep(13000);
      assertFalse(accepts(port));
   }

   @Test
   public void shutdownClosesOpenedPorts() throws Exception {
      int port = freePort();
      assertEquals("status=ok", open(port, "tcp", ""));
      assertTrue(accepts(port));
      m_fw.shutdown();
      assertFalse(accepts(port));
   }

   @Test
   public void settingsFollowServerConfigWhileEnabled(){
      m_fw.setServerConfig(new KeyValueLine("allowfirewalltest=yes&firewalltcpports=1000-2000,3000&firewalludpports=53&firewallthreadtimeout=9000"));
      // Row 1 holds "checked" for allowfirewalltest=yes, then the TCP list, the UDP list and the
      // thread timeout as given.
      assertArrayEquals(new String[] { "checked", "1000-2000,3000", "53", "9000" }, m_fw.getServerConfig()[1]);
      assertArrayEquals(new Object[] { "1000-2000,3000", "53" }, m_fw.getMSSOptions()[1]);
      // With the switch off, both tables are expected to be null.
      INI.setValue("firewall", false);
      assertNull(m_fw.getServerConfig());
      assertNull(m_fw.getMSSOptions());
   }

   @Test
   public void resultTableFromStoredTimes(){
      // The test expects entries p=80T,12 and p=53U,7 to show as "Port 80 TCP" with "12 ms" and
      // "Port 53 UDP" with "7 ms", and -1 to show as "-".
      String[][] subst = m_fw.getDatabaseResultSubstitutions(new DetailFile("times=p=80T,12,-1,p=53U,7"), true);
      assertEquals("TIMESTABLES", subst[0][0]);
      String table = subst[1][0];
      // Checks the row order: each label precedes its time, and "-" comes before port 53's row.
      assertTrue(table.indexOf(">Port 80 TCP<") < table.indexOf(">12 ms<"));
      assertTrue(table.contains(">-<"));
      assertTrue(table.indexOf(">-<") < table.indexOf(">Port 53 UDP<"));
      assertTrue(table.contains(">7 ms<"));
   }
}
