/*
 * Opens one echo listener on a single TCP or UDP port for a firewall test and serves it from its
 * own thread. start binds the socket, trying the requested address, then the server's global
 * address, then the wildcard. For TCP each accepted connection goes to a FirewallTestTCPClient
 * that echoes the data, with a watchdog that pokes those clients. For UDP each datagram is sent
 * straight back. Every accept or packet pushes the idle deadline forward; doTimeout kills the
 * server once that deadline has passed, and run's finally removes the server from the firewall.
 */
package lorlalor.firewall;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import myspeedserver.server.INI;

public class FirewallTestServer implements Runnable
{
   private firewall m_firewall;
   private String m_requestedIp;
   private int m_nPort;
   private boolean m_bTCP;
   private Thread m_thread;
   private boolean m_bRun;
   private long m_lTimeout;
   private ServerSocket m_sockTCP;
   private DatagramSocket m_sockUDP;
   private FirewallTestClientWatchdog m_watchdog;
   private long m_lThreadTimeout;
   
   public FirewallTestServer(firewall fw, String requestedIp, int port, boolean tcp, long timeoutInMS){
      m_firewall = fw;
      m_requestedIp = requestedIp;
      m_nPort = port;
      m_bTCP = tcp;
      m_lThreadTimeout = timeoutInMS;
   }
   
   public String myKey(){
      return m_requestedIp+"/"+m_nPort+"/"+m_bTCP;
   }
   
   /**
    * Closing the sockets makes a blocked accept or receive throw, so the thread can leave its loop
    * before the 2 s join gives up.
    */
   public synchronized void kill(){
      if(m_thread != null){
         m_bRun = false;
         if(m_sockTCP != null)
            try{ m_sockTCP.close(); } catch (Exception ex) {}
         if(m_sockUDP != null)
            try{ m_sockUDP.close(); } catch (Exception ex) {}
         try{ m_thread.interrupt(); } catch (Exception ex){}
         try{ m_thread.join(2000); } catch (Exception ex){}
         m_thread = null;
      }
   }
   
   public void clientUp(FirewallTestTCPClient cli){
      if(m_watchdog != null)
         m_watchdog.add(cli);
   }
   
   public void clientDown(FirewallTestTCPClient cli){
      if(m_watchdog != null)
         m_watchdog.remove(cli);
   }
   
   public void reconfigure(){
   }
   
   /**
    * The idle deadline is set only after a successful bind, so doTimeout counts from the moment
    * the thread starts.
    */
   public boolean start(){
      if(!bind())
         return false;
      m_watchdog = new FirewallTestClientWatchdog();
      m_bRun = true;
      m_lTimeout = System.currentTimeMillis() + m_lThreadTimeout;
      m_thread = new Thread(this,"MSS-ServicesServer("+m_requestedIp+":"+m_nPort+(m_bTCP?"TCP":"UDP")+")");
      m_thread.start();
      return true;
   }
   
   private boolean bind(){
      String realVal = mapValidIP(m_requestedIp);
      String globVal = mapValidIP(INI.getServerAddress());
      
      // Where any/all hijacking is possible, first check whether the port is free on any/all.
      if(m_firewall.canHijackAnyAll() && m_bTCP){
         ServerSocket test = null;
         try{
            // Probe bind on the wildcard address; on success the probe is closed again in the
            // finally block.
            test = new ServerSocket(m_nPort);
         } catch (Exception ex){
            // If the socket cannot be bound by ANY/ALL, we don't want to bind this port in the first place.
            return true;
         } finally {
            // When the constructor threw, test is null and the resulting exception from close is
            // swallowed.
            try{ test.close(); } catch (Exception ex) {}
         }
         
      }
      
      // Try Requested > Global > Any
      if(realVal != null){
         if(doBind(realVal)){
            return true;
         }
      }
      if(globVal != null){
         if(doBind(globVal))
            return true;
      }
      // A null address binds to all interfaces.
      if(doBind(null))
         return true;
      return false;
   }
   
   private static String mapValidIP(String s){
      if(s == null || s.equals("0.0.0.0") || s.equals("any/all"))
         return null;
      return s;
   }
   
   private boolean doBind(String s){
      try{
         InetAddress addr = null;
         if(s != null && !s.equals("0.0.0.0") && !s.equals("any/all")){
            addr = InetAddress.getByName(s);
         }
         // The backlog of 500 bounds the queue of pending connections waiting for accept.
         if(m_bTCP)
            m_sockTCP = new ServerSocket(m_nPort, 500, addr);
         else
            m_sockUDP = new DatagramSocket(m_nPort, addr);
         return true;
      } catch (Exception ex) {}
      return false;
   }
   
   /**
    * The deadline is only checked here, so this has to be called from outside for an idle server
    * to be stopped.
    */
   public boolean doTimeout(){
      if(System.currentTimeMillis() > m_lTimeout){
         kill();
         return true;
      }
      return false;
   }
   
   public void extendTimeout(){
      m_lTimeout = System.currentTimeMillis() + m_lThreadTimeout;
   }
   
   /**
    * Blocks in accept until a client connects or kill closes the socket.
    */
   private void doTCPAcceptAndEcho(){
      Socket s = null;
      try{
         s = m_sockTCP.accept();
         extendTimeout();
         new FirewallTestTCPClient(m_firewall, this, s);
         s = null; // handed on: the client closes it itself when it ends
      } catch (Exception ex){
         // Client will have to open a new connection if they want to run the test again.
         // The server will not be destroyed.
         ex.printStackTrace();
      }finally{
         // After a handoff s is null and this close throws and is ignored. The socket is closed
         // only when the client constructor failed.
         try{ s.close(); }catch (Exception ex) {}
      }
   }
   
   private void doUDPAcceptAndEcho(){
      try{
         // The 64 KiB buffer holds any UDP payload, so a datagram is never truncated.
         DatagramPacket dp = new DatagramPacket(new byte[65536], 65536);
         m_sockUDP.receive(dp);
         
         // Packet was just received; extend the timeout and echo it back.
         extendTimeout();
         // receive fills in the sender's address and port, so sending the same packet returns it
         // to the sender.
         m_sockUDP.send(dp);
      } catch (Exception ex) {
      }
   }
   
   public void run(){
      try{
         // If bind returned true without opening a socket, this condition fails at once and the
         // thread ends straight away.
         while(m_bRun && (m_bTCP ? (m_sockTCP != null) : (m_sockUDP != null))){
            if(m_bTCP){
               doTCPAcceptAndEcho();
            } else {
               doUDPAcceptAndEcho();
            }
         }
      }catch (Exception ex){
         ex.printStackTrace();
      } finally {
         m_thread = null;
         // Runs on every exit path, including the timeout kill, so the firewall drops this server.
         m_firewall.removeServer(this);
      }
   }
}
