/*
 * Echoes bytes back on one accepted TCP socket, running as a task on the firewall's thread pool.
 * It registers with its server, and through it the watchdog, on construction and unregisters when
 * run ends or kill is called. The watchdog's poke kills the client once 10 s pass without a read.
 */
package lorlalor.firewall;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.RejectedExecutionException;

import myspeedserver.server.Boot;

public class FirewallTestTCPClient implements Runnable
{
   private long m_lTimeout;
   private Thread m_thread;
   private boolean m_bRun;
   private FirewallTestServer m_server;
   private Socket m_socket;
   
   public FirewallTestTCPClient(firewall fw, FirewallTestServer server, Socket socket){
      m_server = server;
      m_socket = socket;
      m_server.clientUp(this);
      
      m_bRun = true;
      // Gives the client 10 s before the watchdog's first poke can end it.
      m_lTimeout = System.currentTimeMillis() + 10000;
      try{
         // If the pool rejects the task, the rejection is only logged and run never executes.
         fw.getThreadPool().execute(this);
      } catch (RejectedExecutionException ex){
         Boot.appLog("Firewall: Unable to process request from "+m_socket.getInetAddress().getHostAddress()+" - server is too busy. Connection rejected.");
      }
   }
   
   public void poke(){
      if(System.currentTimeMillis() > m_lTimeout)
         kill();
   }
   
   public void kill(){
      m_bRun = false;
      // m_thread is null until run starts, and the resulting exception is ignored.
      try{ m_thread.interrupt(); }catch (Exception ex){}
      m_server.clientDown(this);
   }
   
   public void run(){
      m_thread = Thread.currentThread();
      InputStream in = null;
      OutputStream out = null;
      long start = System.currentTimeMillis();
      // Short log tag made from the low 8 bits of hashCode in hex, e.g. 0x1A2B gives "2b".
      String reqid = "FTC("+Integer.toString(hashCode() & 0xFF, 16)+") | ";
      Boot.appLog(reqid+(System.currentTimeMillis() - start)+" | newclient");
      try{
         m_socket.setSoLinger(true, 2);
         // A read that waits 2 s throws SocketTimeoutException, which is not a SocketException, so
         // it is logged and ends the loop.
         m_socket.setSoTimeout(2000);
         in = m_socket.getInputStream();
         out = m_socket.getOutputStream();
         byte[] buf = new byte[65536];
         while(m_bRun){
            int len = in.read(buf);
            m_lTimeout = System.currentTimeMillis() + 10000;
            // -1 means the peer closed its side; the finally block still runs.
            if(len < 0)
               return;
            out.write(buf, 0, len);
            out.flush();
         }
      } catch (Exception ex){
         if(!(ex instanceof SocketException))
            Boot.appLog(reqid+(System.currentTimeMillis() - start)+" | err="+ex);
      } finally {
         try{ m_socket.close(); }catch(Exception ex){}
         try{ in.close(); }catch(Exception ex){}
         try{ out.close(); }catch(Exception ex){}
         Boot.appLog(reqid+(System.currentTimeMillis() - start)+" | closeclient(socket="+m_socket+",in="+in+",out="+out+")");
         // Can follow a clientDown already made by kill; removing a missing element from the
         // Vector has no effect.
         m_server.clientDown(this);
      }
   }
}
