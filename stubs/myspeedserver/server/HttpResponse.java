// Stand-in for the MySpeed server's class HttpResponse: the answer a plug-in gives to an HTTP request.
package myspeedserver.server;

public class HttpResponse
{
   private final int m_nStatus;
   private final String m_sContentType;
   private final String m_sBody;

   public HttpResponse(int status, String contentType, String body){
      m_nStatus = status;
      m_sContentType = contentType;
      m_sBody = body;
   }

   public int getStatus(){ return m_nStatus; }

   public String getContentType(){ return m_sContentType; }

   public String getBody(){ return m_sBody; }
}
