/*
 * Opens short-lived test listeners on ports that clients ask for, and renders the stored per-port
 * response times as HTML tables. A "/openport" request goes to getHttpResponse, which checks the
 * port against the permitted TCP or UDP list and calls addServer. addServer reuses or starts a
 * FirewallTestServer keyed by host, port and protocol, extends its lifetime and ensures the shared
 * sweeper thread is running. run() wakes every ten seconds, removes listeners whose doTimeout
 * reports expiry, and ends once the map is empty or a stop is requested. startup separately probes
 * whether one port can be bound both on all addresses and on the local address.
 */
package lorlalor.firewall;

import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import myspeedserver.server.AppletConfigField;
import myspeedserver.server.Boot;
import myspeedserver.server.DatabaseField;
import myspeedserver.server.DetailFile;
import myspeedserver.server.HttpResponse;
import myspeedserver.server.IPlugin;
import myspeedserver.server.KeyValueLine;
import myspeedserver.server.MySpeedClient;
import myspeedserver.server.TestSpecConfigField;
import myspeedserver.server.Util;

public class firewall extends IPlugin implements Runnable {
	public static final short DB_FIREWALL = 12;

	private Hashtable m_servers = new Hashtable();

	/**
	 * Non-null only while the sweeper thread runs; run() clears it on exit so the next addServer
	 * starts a fresh thread.
	 */
	private Thread m_tTimeout;
	/**
	 * Loop flag for run(); stopTimeoutThread clears it to end the sweep.
	 */
	private boolean m_bRunTimeout;

	/**
	 * Set once by startup and read through canHijackAnyAll.
	 */
	private boolean m_bCanHijackAnyAll;

	private final DatabaseField m_fieldAvgResponse = new DatabaseField(this, "avgresponse", "Avg Response", "Average response time", "ms", (short) 5, 10, 100, false, 1);
	private final DatabaseField m_fieldMinResponse = new DatabaseField(this, "minresponse", "Min Response", "Minimum response time", "ms", (short) 2, 10, 100, false, 0);
	private final DatabaseField m_fieldMaxResponse = new DatabaseField(this, "maxresponse", "Max Response", "Maximum response time", "ms", (short) 2, 10, 100, false, 0);
	private final DatabaseField m_fieldPorts = new DatabaseField(this, "ports", "Port #", "Port numbers connected to", "", (short) 3, -1, -1, false, 0);
	private final DatabaseField m_fieldProt = new DatabaseField(this, "protocol", "Protocol", "Protocol used", "", (short) 3, -1, -1, false, 0);
	/**
	 * Returned as is by getDatabaseFields, in this order.
	 */
	private final DatabaseField[] m_fields = new DatabaseField[] {
		m_fieldAvgResponse,
		m_fieldMinResponse,
		m_fieldMaxResponse,
		m_fieldPorts,
		m_fieldProt,
		};

	/**
	 * The default holds three newline-separated entries, one per service, each with
	 * slash-separated parts ending in a display label.
	 */
	private final TestSpecConfigField m_testPorts = new TestSpecConfigField(this, "testports", 2,
		"80/80/TCP/5/Web Access\n"+
		"110/110/TCP/5/POP3 Mail Access\n"+
		"21/21/TCP/5/FTP Access");
	private final TestSpecConfigField m_testThreadTimeout = new TestSpecConfigField(this, "threadtimeout", 2, " ");
	private final TestSpecConfigField[] m_testFields = new TestSpecConfigField[] {
		m_testPorts,
		m_testThreadTimeout,
		};

	/**
	 * In overallbad and overallwarn, %0 stands for the failing or warning count and %1 for the
	 * total port count.
	 */
	private final AppletConfigField[] m_appletFields = new AppletConfigField[] {
		new AppletConfigField("firewall.conclusions", (byte) 2, "overall", false),
		new AppletConfigField("overall", (byte) 2, "Firewall test ", false),
		new AppletConfigField("overallbad", (byte) 2, "%0 ports of %1 ports have failed in the firewall test.", false),
		new AppletConfigField("overallgood", (byte) 2, "All ports have passed in the firewall test.", false),
		new AppletConfigField("overallnone", (byte) 2, "We were unable to perform the firewall test.", false),
		new AppletConfigField("overallwarn", (byte) 2, "%0 ports of %1 ports have reported warnings in the firewall test.", false),
		};

///////////////////////////////////////////////////////////////////////////////
// Plugin details
///////////////////////////////////////////////////////////////////////////////

	public String getName() { return "firewall"; }
	public String getDescription() { return "The Firewall plugin allows you to perform tests to confirm a port is open at the client end, and measure the response time."; }
	public String getDisplayName() { return "Firewall"; }
	public String getShortDisplayName() { return "MyFirewall"; }
	public short getDatabaseMask() { return DB_FIREWALL; }

	public void setServerConfig(KeyValueLine keyvalue)
	{
		// A missing key is not "yes", so listeners stay disabled unless the setting is "yes" and
		// the plugin is enabled.
		FirewallINI.setServicesServerEnabled("yes".equals(keyvalue.get("allowfirewalltest")) && isEnabled());
		FirewallINI.setServicesPermittedTCPPorts(keyvalue.get("firewalltcpports", ""));
		FirewallINI.setServicesPermittedUDPPorts(keyvalue.get("firewalludpports", ""));
		// Kept as text; getHttpResponse parses it and falls back to 20000 if it is not a number.
		FirewallINI.setServicesThreadTimeout(keyvalue.get("firewallthreadtimeout", "20000"));
	}

	public String[][] getServerConfig()
	{
	 	if (isEnabled())
	 	{
		 	// Row 0 holds the template tag names and row 1 their values, matched by index.
		 	String[][] as = new String[2][];
			as[0] = new String[] { "ALLOWFIREWALLTESTCHECKED", "FIREWALLTCPPORTS", "FIREWALLUDPPORTS", "FIREWALLTHREADTIMEOUT" };
			as[1] = new String[] { FirewallINI.isServicesServerEnabled() ? "checked" : "", FirewallINI.getServicesPermittedTCPPorts(), FirewallINI.getServicesPermittedUDPPorts(), FirewallINI.getServicesThreadTimeout() };
		 	return as;
		 }
		 else
		 	return null;
	}

///////////////////////////////////////////////////////////////////////////////
// Plugin specifics
///////////////////////////////////////////////////////////////////////////////

	public synchronized boolean addServer(String host, int port, boolean tcp, long threadTimeout)
	{
		// Find server if already running.
		synchronized (m_servers)
		{
			// The lookup and insert share one lock on m_servers, so two requests for the same key
			// cannot start two listeners.
			FirewallTestServer s = getServer(host, port, tcp);
			if (s == null)
			{
				// New entry - server not found
				s = new FirewallTestServer(this, host, port, tcp, threadTimeout);
				// A failed start leaves the map unchanged, and getHttpResponse reports BINDERR.
				if (!s.start())
					return false; // bind error
				m_servers.put(host+"/"+port+"/"+tcp, s);
			}

			// Also applied to an existing listener, so repeated requests for the same port keep it
			// alive.
			s.extendTimeout();

			// Starts a thread only when none is running.
			startTimeoutThread();

			return true;
		}
	}

	/**
	 * Only drops the map entry; it does not stop the listener.
	 */
	public synchronized void removeServer(FirewallTestServer server)
	{
		synchronized (m_servers)
		{
			m_servers.remove(server.myKey());
		}
	}

	private FirewallTestServer getServer(String host, int port, boolean tcp)
	{
		return (FirewallTestServer) m_servers.get(host+"/"+port+"/"+tcp);
	}

	private synchronized void startTimeoutThread()
	{
		// Synchronized with the check, so concurrent addServer calls start at most one thread.
		if (m_tTimeout == null)
		{
			m_bRunTimeout = true;
			m_tTimeout = new Thread(this, "MSS-ServicesTimeout");
			m_tTimeout.start();
		}
	}

	private synchronized void stopTimeoutThread()
	{
		if (m_tTimeout != null)
		{
			m_bRunTimeout = false;
			// The interrupt cuts short the ten-second sleep in run(), and join waits at most two
			// seconds for it to end.
			m_tTimeout.interrupt();
			try
			{
				m_tTimeout.join(2000);
			}
			catch (Exception e) {}
		}
	}


///////////////////////////////////////////////////////////////////////////////
// Configuration
///////////////////////////////////////////////////////////////////////////////

	protected boolean startup()
	{
		String serverip = "";
		try { serverip = InetAddress.getLocalHost().getHostAddress(); }  catch (Exception ignore) {}
		ServerSocket ss1 = null;
		ServerSocket ss2 = null;
		try
		{
			try
			{
				// Tries up to 40 consecutive ports from the configured start; a start of 5000
				// probes 5000 through 5039.
				int i = FirewallINI.getServicesHijackTestPortStart();
				int up = i + 40;
				for ( ; i<up; i++)
				{
					try { ss1 = new ServerSocket(i); break; } catch (BindException e) {} // unable to bind on this port
				}
				// With no free port the probe gives up but still returns true, so the plugin
				// starts without the capability.
				if (i==up)
				{
					m_bCanHijackAnyAll = false;
					return true;
				}
				// Check whether the same port can also be bound on the specific local address
				ss2 = new ServerSocket(i, 5, InetAddress.getByName(serverip));
				// Reached only when both the wildcard bind and the address-specific bind on the
				// same port succeed.
				m_bCanHijackAnyAll = true;
			}
			catch (Exception e)
			{
				// Any other failure, including the second bind, also clears the capability.
				System.out.println("BIND ERROR");
				m_bCanHijackAnyAll = false;
			}
		}
		finally
		{
			// A socket that was never opened is null, and the NullPointerException from close is
			// swallowed.
			try { ss1.close(); } catch (Exception ignore) {}
			try { ss2.close(); } catch (Exception ignore) {}
		}
		return true;
	}

	protected boolean shutdown()
	{
		// Listeners are killed before the sweeper is stopped.
		stopServer();
		stopTimeoutThread();
		return true;
	}

	public boolean startServer()
	{
		return true;
	}

	public boolean stopServer()
	{
		Enumeration e = m_servers.elements();
		while (e.hasMoreElements())
		{
			FirewallTestServer server = (FirewallTestServer) e.nextElement();
			server.kill();
		}
		return true;
	}

	public void reconfigureServer()
	{
		// Has no effect while the plugin is disabled.
		if (isEnabled())
		{
			Enumeration e = m_servers.elements();
			while (e.hasMoreElements())
			{
				FirewallTestServer server = (FirewallTestServer) e.nextElement();
				server.reconfigure();
			}
		}

	}

	public Object[][] getMSSOptions()
	{
		if (isEnabled())
		{
			Object[][] aas = new Object[2][];
			aas[0] = new String[] {"firewall.tcpports", "firewall.udpports", };
			// Matches the option names in row 0 by index.
			aas[1] = new Object[] {FirewallINI.getServicesPermittedTCPPorts(), FirewallINI.getServicesPermittedUDPPorts()};
			return aas;
		}
		else
			return null;
	}

	public int getBuildNumber() { return 1; }

	public int getMinRequiredServerVersion() { return -1; }

	public DatabaseField[] getDatabaseFields() { return m_fields; }

	public TestSpecConfigField[] getTestSpecConfigFields() { return m_testFields; }

	public String[][] getDatabaseResultSubstitutions(DetailFile detail, boolean bSubstituteTags)
	{
		if (isEnabled())
		{
			StringBuffer sb = new StringBuffer();
			{
				// Holds comma-separated tokens; a token like "p=80T" opens a table for port 80
				// TCP, "p=53U" one for port 53 UDP, and each later token is one test time.
				String sTimes = detail.getKey("times", "");
				StringTokenizer st = new StringTokenizer(sTimes==null ? "" : sTimes, ",");
				int test = 1;
				while (st.hasMoreTokens())
				{
					String sTime = st.nextToken();
					if (sTime.startsWith("p="))
					{
						// Closes the previous port's table before opening the next.
						if (sb.length() > 0)
							sb.append("</table>");
						String prot = sTime.endsWith("U") ? "UDP" : "TCP";
						String port = sTime.substring(2, sTime.length()-1);
						sb.append("<table style=\"margin-bottom: 2.0em; border-collapse: collapse; border: 2px solid #000;\" cellspacing=\"0\">");
						sb.append("<tr><td style=\"border: 1px solid #ccc; padding: 0.2em 1.0em 0.2em 1.0em; font-size: 1.1em; font-weight: bolder;\">Port "+port+" "+prot+"</td><td style=\"border: 1px solid #ccc; padding: 0.2em 1.0em 0.2em 1.0em; font-size: 1.1em; font-weight: bolder;\">Response</td></tr>");
						// Test numbering restarts at 1 for each port.
						test = 1;
						continue;
					}

					// A token that is not a number parses to -2, so it shows "-" on red; 0 or more
					// shows in ms on green. "p=80T,12,x" gives Test #1 as 12 ms and Test #2 as
					// "-".
					int time = Util.parseInt(sTime, -2);
					String sResponse = time >= 0 ? time+" ms" : "-";
					sb.append("<tr><td style=\"border: 1px solid #ccc; padding: 0.2em 1.0em 0.2em 1.0em;\">Test #"+test+"</td><td style=\"border: 1px solid #ccc; padding: 0.2em 1.0em 0.2em 1.0em; text-align: right; background-color: "+(time >= 0 ? "#5f5" : "#f55")+";\">"+sResponse+"</td></tr>");
					test++;
				}

				// Closes the last table; with no tokens the result is an empty string.
				if (sb.length() > 0)
					sb.append("</table>");
			}

			String[][] aas = new String[2][];
			aas[0] = new String[] { "TIMESTABLES" };
			aas[1] = new String[] { sb.toString() };
			return aas;
		}
		else
			return null;
	}

	private static boolean isPermitted(String ip, int port, boolean tcp)
	{
		// Implement firewall security to protect against invalid testing using the firewall plugin
		String s = tcp ? FirewallINI.getServicesPermittedTCPPorts() : FirewallINI.getServicesPermittedUDPPorts();
		// An empty or missing list, or a port outside 1 to 65535, permits the test.
		s = s==null ? null : s.trim();
		if (s == null || s.length() == 0 || port <= 0 || port >= 65536)
			return true;

		StringTokenizer st = new StringTokenizer(s, ",");
		while (st.hasMoreTokens())
		{
			// Entries are a single port or a "low-high" range; a list "1000-2000,80" permits 1500
			// and 80 but not 443.
			String sRange = st.nextToken().trim();
			int p = sRange.indexOf('-');
			String l, r;
			// With no dash, or a leading dash, the whole entry is parsed as one number; "-5"
			// therefore parses as a negative number and is skipped.
			if (p <= 0)
				l = r = sRange;
			else
			{
				l = sRange.substring(0, p).trim();
				r = sRange.substring(p+1).trim();
			}
			int left = Util.parseInt(l, -1);
			int right = Util.parseInt(r, -1);

			// skip entries that can't be deciphered
			if (left < 0 || right < 0 || right >= 65536 || left >= 65536)
				continue;

			// return true if in range
			if (port >= Math.min(left,right) && port <= Math.max(left,right))
				return true;
		}

		return false;
	}




	public HttpResponse getHttpResponse(MySpeedClient client, String url, KeyValueLine params, Vector headers, Vector cookies, boolean bInterpretTags)
	{
		// Other URLs return null.
		if (url.equals("/openport"))
		{
			String ip = params.get("ip");
			int port = Util.parseInt(params.get("port"), 0);
			// Any protocol value other than "udp", including none, means TCP.
			boolean tcp = !"udp".equals(params.get("prot"));
			long threadTimeout = Util.parseLong(params.get("threadtimeout"), 0L);
			String error = null;
			// The range check is repeated here because isPermitted returns true for out-of-range
			// ports.
			if (port <= 0 || port >= 65536 || !isPermitted(ip, port, tcp))
				error = "NOTPERMITTED";

			if (error == null)
			{
				// Holds this request thread while more than 1000 listeners exist, checking every
				// two seconds and logging each wait.
				while (m_servers.size() > 1000)
				{
					Boot.appLog("firewall.getHttpResponse servers size="+m_servers.size());
					try { Thread.sleep(2000); } catch (Exception ignore) {}
				}

				// A thread timeout below 1 falls back to the configured value, and then to 20000.
				if (!addServer(ip, port, tcp, threadTimeout < 1 ? Util.parseLong(FirewallINI.getServicesThreadTimeout(), 20000L) : threadTimeout))
					error = "BINDERR";
			}
			if (error == null)
				return new HttpResponse(200, "text/plain", "status=ok");
			else
				return new HttpResponse(200, "text/plain", "status=error\nerror="+error);
		}
		else
			return null;
	}

	public AppletConfigField[] getAppletConfigFields() { return m_appletFields; }

	public String[] getAppletTabs() { return new String[] { "firewall" }; }

	public String[] getAppletTests() { return new String[] { "firewall" }; }

	public String getAgentTestFriendlyName() { return "Firewall test"; }

	public void run()
	{
		try
		{
			// Ends when a stop is requested or the last listener has been removed.
			while (m_bRunTimeout && m_servers.size() > 0)
			{
				// Sleeps before each sweep, so a new listener lives at least one interval unless
				// the thread is interrupted.
				try { Thread.sleep(10000); } catch (Exception ignore) {}

				Enumeration e = m_servers.elements();
				Boot.appLog("firewall size="+m_servers.size());
				while (e.hasMoreElements() && m_bRunTimeout)
				{
					FirewallTestServer server = (FirewallTestServer) e.nextElement();
					// Removal happens here only after doTimeout reports expiry.
					if (server != null && server.doTimeout())
						removeServer(server);
				}
			}

			Boot.appLog(" firewall size="+m_servers.size()+" "+(m_bRunTimeout ? "timeout" : ""));
		}
		finally
		{
			// Cleared in finally so startTimeoutThread can start a new thread even if the sweep
			// fails.
			m_tTimeout = null;
		}
	}

	public boolean canHijackAnyAll() { return m_bCanHijackAnyAll; }

}
