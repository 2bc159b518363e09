/*
 * Runs one background thread that calls poke on each registered TCP echo client once a second, so
 * each client can end itself after its idle deadline. The thread starts on add, stops when the
 * list becomes empty or kill is called, and clears m_thread as it exits so a later add starts a
 * new one.
 */
package lorlalor.firewall;

import java.util.Enumeration;
import java.util.Vector;

public class FirewallTestClientWatchdog implements Runnable
{
   private Thread m_thread;
   private boolean m_bRun;
   private Vector m_clients = new Vector();
   
   public void add(FirewallTestTCPClient cli){
      m_clients.addElement(cli);
      // start does nothing while a thread is already running, so calling it on every add is
      // harmless.
      start();
   }
   
   public void remove(FirewallTestTCPClient cli){
      m_clients.remove(cli);
   }
   
   private void start(){
      if(m_thread == null){
         m_bRun = true;
         m_thread = new Thread(this, "MSS-FirewallTestClientWatchdog");
         m_thread.start();
      }
   }
   
   public void kill(){
      m_bRun = false;
      try{ m_thread.interrupt(); } catch (Exception ex){}
      try{ m_thread.join(2000); } catch (Exception ex){}
      m_thread = null;
   }
   
   public void run(){
      try{
         // When the last client is removed the loop ends and the finally clears m_thread, letting
         // the next add restart the thread.
         while(m_bRun && m_clients.size() > 0){
            Enumeration e = m_clients.elements();
            while(m_bRun && e.hasMoreElements()){
               ((FirewallTestTCPClient)e.nextElement()).poke();
            }
            try{ Thread.sleep(1000); }catch(Exception ex){}
         }
      } finally {
         m_thread = null;
      }
   }
}
