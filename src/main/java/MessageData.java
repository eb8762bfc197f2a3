/*
 * Holds the connection settings, session cookie, model flags and per-channel ids read by the
 * canvases, plus the HTTP header pieces they join around a request line; CloseIO closes a
 * request's streams and socket.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public class MessageData  
{
	int   n_DeviceId, n_DeviceType;
    String m_strCookie=null;
    
	String m_strIp=null, m_strPort=null, str_TcpPort=null, str_RTcpPort=null,
		str_RtpPort=null;
	String m_strLoginMessenge1 = "HTTP/1.1\r\nAccept: */* \r\nAccept-Language: zh-tw\r\n";
	String m_strLoginMessenge2 = "Accept-Encoding: gzip, deflate\r\n"
		+"User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1; SV1; .NET CLR 1.1.4322)\r\n";
	String m_strLoginMessenge3 = "Connection: Keep-Alive\r\n";
	
	/**
	 * These initialisers run while n_DeviceId is still 0, so both arrays hold 0 there; later
	 * changes to n_DeviceId do not reach them.
	 */
	int[] PTZNORMALData = {0x07, 0xD0, n_DeviceId, 0x3C, 0x00, 0x00, 0x00, 0x00, 0x01, 0x32};
	int[] n_dvrData = {0x05, 0xFF, 0xC0, n_DeviceId, 0x00, 0x7F, 0x01, 0x32};
	int[] n_stype, n_sid, n_sprotocol,
		n_mtype, n_mid; 
	int n_nextchannel=1;
	
	int m_nCh=0;
	boolean  m_bV787=false, m_bV732E=false, m_bV733=false,
		b_downloadmessenge=false;
	
	public MessageData(){
		n_stype = new int[16];
		n_sid  = new int[16];
		n_sprotocol = new int[16];
		n_mtype = new int[2];
		n_mid = new int[2];
		m_strCookie=null; m_strIp=null; m_strPort=null;
		// Both copies are taken while their sources are null, so all four port fields start null.
		str_TcpPort=null; str_RTcpPort=m_strPort; str_RtpPort=str_TcpPort;
	}
	
	/* closes the streams and the connection of a request, whichever were opened */
	static void CloseIO(InputStream is, OutputStream os, Connection c)
	{
		// Closes input, then output, then the connection; an IOException from one skips the rest
		// and is dropped.
		try {
			if (is != null)
				is.close();
			if (os != null)
				os.close();
			if (c != null)
				c.close();
		} catch (IOException e) {
		}
	}
	
}
