// Stand-in for the MySpeed server's class MySpeedClient: the client a request came from.
package myspeedserver.server;

public class MySpeedClient
{
}
