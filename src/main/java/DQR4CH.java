/*
 * Shows video frames on a MIDP canvas with a row of six control icons along the bottom, and sends
 * a command for each icon the user picks. The run loop takes each frame from m_CSImage.DBuffer
 * into m_CSImage.m_graphic and asks for a repaint. callrepaint and callnotify share m_bRepaint
 * under the object lock, so the loop waits until paint has run before it repaints again. Picking
 * an icon by touch or keypad calls DVR. DVR builds an HTTP GET header followed by 8 raw bytes and
 * hands it to login on a new thread. login opens a socket, writes the request and closes the
 * connection.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DQR4CH extends Canvas implements Runnable
{
	ShowImage m_CSImage = null;
	MessageData m_CMessageData = null;
	Image m_graphic;
	Image m_graphic_icon;
	static final int ERASE_COLOUR = 0xFFFFFF;
	static final int TEXT_COLOUR = 0x000000;
    private final int CH1 = 0x00;
    private final int CH2 = 0x01;
    private final int CH3 = 0x02;
    private final int CH4 = 0x03;
    private final int CUT4 = 0x04;
    private final int AUTO = 0x05;
	/**
	 * Index of the highlighted icon, 0 to 5, using the same values as the CH1..AUTO constants.
	 */
	int m_nCount = 0;
	int m_nChNum = 0;
	/**
	 * Number of icons; keyPressed uses it to wrap the selection.
	 */
	int m_nIconSize = 6;
	String m_strLoginMessenge;
	String m_strSendMessenge;
	/**
	 * The last request built by DVR, header plus 8 command bytes.
	 */
	byte[] b_dvr	= null;
	boolean m_bStop = false;
	/**
	 * Set to true by paint through callnotify; callrepaint waits while it is false.
	 */
	boolean m_bRepaint = true;
	
	public DQR4CH(ShowImage SImage, MessageData mdata)
	{
		m_CSImage = SImage;
		m_CMessageData = mdata;
		m_strLoginMessenge =
			m_CMessageData.m_strLoginMessenge1 +
			"Content-Length: 8" + "\r\n" +
			m_CMessageData.m_strLoginMessenge2;
	}
	
  public void run()
	{
    while (m_bStop == false)
    {
      //Network Buffer
      m_CSImage.m_graphic = m_CSImage.DBuffer.delBuffer();
      callrepaint();
    }
	}
	public synchronized void callrepaint()
    {
		// Holds the frame loop until paint has run, so the loop makes at most one repaint request
		// per completed paint.
		if (m_bRepaint == false)
			{
            	try
            	{
                	wait();
            	}
            	catch (InterruptedException e)
            	{
            	}
        	}
        	repaint();
		// Cleared so the next call waits for the next paint.
		m_bRepaint = false;
    }
  public synchronized void callnotify()
  {
 	notify();
	// Set inside the lock, so when the waiting thread wakes it finds the flag already true.
	m_bRepaint = true;
  }
  
  // Touch Screen control; command codes are the characters '1'-'4', 'a' and 'A'
  protected void pointerPressed(int x, int y)
  {
		// The bottom 14-pixel strip holds six 14-pixel slots; for example, x=30 falls in slot
		// 28..41, which selects CH3 and sends 51.
		if(getHeight() - 14 < y)
		{
			if(x < 14){
			m_nCount = CH1;
			DVR(49);
			}
			else if(x < 28){
			m_nCount = CH2;
			DVR(50);
			}
			else if(x < 42){
			m_nCount = CH3;
			DVR(51);
			}
			else if(x < 56){
			m_nCount = CH4;
			DVR(52);
			}
			else if(x < 70){
			m_nCount = CUT4;
			DVR(97);
			}
			else if(x < 84){
			m_nCount = AUTO;
			DVR(65);
			}
		}
  repaint();
  }
  
	final  void login(byte[] b_send)
	{
		SocketConnection s = null;
		OutputStream os = null;
		InputStream is = null;
		try
		{
			// Opens a new connection for each command; no response is read before it closes.
			s = (SocketConnection) Connector.open("socket://" + m_CMessageData.m_strIp + ":" + m_CMessageData.m_strPort);
			os = s.openOutputStream();
			is = s.openInputStream();
			os.write(b_send);
			os.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Runs after an exception too, so streams that did open still get closed.
		MessageData.CloseIO(is, os, s);
	}
	  //dvr control
  	public void DVR(int dvr)
	{
		// There are two request formats. Both end the header with the same 8-byte body, which
		// matches Content-Length: 8.
		if (m_CMessageData.m_bV733)
		{
			String cmd = "GET /RS485Cmd.cgi?Command=";

			String send_str1 = m_CMessageData.m_strLoginMessenge1 +
							  "Content-Length: 8" + "\r\n" +
							  m_CMessageData.m_strLoginMessenge2 +
							  m_CMessageData.m_strLoginMessenge3;

			int data_buf1[] = new int[8];

			data_buf1[0] = 0x05;
			data_buf1[1] = 0xff;
			data_buf1[2] = 0xc0;
			// Keeps only the low 8 bits of the device id, giving a value from 0 to 255.
			data_buf1[3] = (byte)m_CMessageData.n_DeviceId & 0xff;

			data_buf1[4] = dvr;
			data_buf1[5] = 0x7f;
			data_buf1[6] = 0x01;
			data_buf1[7] = 0x32;


			// Writes each byte as two lowercase hex digits; for example, 0x05 gives "05", 0xc0
			// gives "c0" and dvr 49 gives "31".
			for (int i = 0; i < data_buf1.length; i++){
				if (data_buf1[i] < 0x10){
					cmd += "0"+ Integer.toString(data_buf1[i], 0x10);
				}
				else{
					cmd += Integer.toString(data_buf1[i], 0x10);
				}
			}

			cmd += "&SessionID=" + m_CMessageData.m_strCookie;
			cmd += " " + send_str1 + "\r\n";

			byte buf2[] = cmd.getBytes();

			// Puts the 8 raw bytes directly after the header text, so the same values are sent
			// both hex-encoded in the query and as the binary body.
			byte buf3[] = new byte[cmd.length()+8];
			System.arraycopy(buf2, 0, buf3, 0, buf2.length);

			for (int i = 0; i < data_buf1.length; i++){
				buf3[cmd.length() + i] = (byte)data_buf1[i];
			}
			b_dvr = buf3;

			buf2 = null;
			cmd = null;
			send_str1 = null;

		}
		else
		{
      		String send_str1 = m_CMessageData.m_strLoginMessenge1 +
								"Content-Length: 8" + "\r\n" +
								m_CMessageData.m_strLoginMessenge2 +
								m_CMessageData.m_strLoginMessenge3;
			String cmd;
			byte buf2[];
			byte buf3[];
			{
				cmd = "GET /RS485Cmd.cgi?" + "Control=787E" +
								"&CH=" + m_CMessageData.m_nCh +
								"&MASTER=1";
			}
			{
				cmd += "&Cookie=" + m_CMessageData.m_strCookie +
								" " + send_str1 + "\r\n";
				buf2 = cmd.getBytes();
				buf3 = new byte[cmd.length()+8];
				System.arraycopy(buf2, 0, buf3, 0, buf2.length);
				buf3[cmd.length()]   = 0x05;
				buf3[cmd.length()+1] = (byte)0xff;
				buf3[cmd.length()+2] = (byte)0xc0;
				// Takes the fourth byte from n_mid at n_nextchannel-1, so n_nextchannel must be at
				// least 1.
				buf3[cmd.length()+3] = (byte)m_CMessageData.n_mid[m_CMessageData.n_nextchannel-1];
				buf3[cmd.length()+4] = (byte)dvr;
				buf3[cmd.length()+5] = (byte)0x7f;
				buf3[cmd.length()+6] = (byte)0x01;
				buf3[cmd.length()+7] = (byte)0x32;
			}
			b_dvr = buf3;
			buf2 = null;
			cmd = null;
			send_str1 = null;
			buf3 = null;   
		}


		// Copies the request into a final local so the thread sends the bytes from this call, even
		// if a later call replaces b_dvr.
		final byte[] b_send = b_dvr;
		new Thread()
		{
			public void run()
			{
				login(b_send);
			}
		}.start();
		System.gc();
    }
	
  // keypad input: 4 = previous icon, 6 = next icon, 5 = select
  protected void keyPressed(int keyCode) 
  {
    	switch (keyCode)
		{
		case Canvas.KEY_NUM4:
			// Wraps from the first icon (0) to the last (5).
			if(m_nCount - 1 < 0 ){
   				m_nCount = m_nIconSize - 1;
   			}
   				else {
   					// m_nCount is at least 1 here, so the modulo does not change the result.
   					m_nCount = (m_nCount - 1) % m_nIconSize;
   			}
			break;
		case Canvas.KEY_NUM6:
			// Wraps from 5 back to 0.
			m_nCount = (m_nCount + 1) % m_nIconSize;
			break;
		case Canvas.KEY_NUM5:
			// Sends the same codes that pointerPressed sends for the highlighted icon.
			switch(m_nCount){
			case CH1:
			DVR(49);
			break;
			case CH2:
			DVR(50);
			break;
			case CH3:
			DVR(51);
			break;
			case CH4:
			DVR(52);
			break;
			case CUT4:
			DVR(97);
			break;
			case AUTO:
			DVR(65);
			break;
			} 
			break;
		}
  }
  
  public void paint(Graphics g)
  {
  //image notify
  callnotify();
  if(m_CMessageData.b_downloadmessenge == false){
		m_CSImage.paint(g);
  }
  
  if(m_CMessageData.b_downloadmessenge == true){
		g.setColor(ERASE_COLOUR);
		g.fillRect(0,0,getWidth(),getHeight());
		g.setColor(TEXT_COLOUR);
		g.drawString("Network backup, m_bStop video!!", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
  }
  
    	// The alarm icon is drawn anchored to the bottom-right corner.
    	if(m_CSImage.m_bAlarm == true){
   			m_graphic_icon = includepicture("Alarm.jpg");
   			g.drawImage(m_graphic_icon, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
   			m_graphic_icon = null;
   		}
   		
   		
   		if(m_nCount == CH1){
   			m_graphic_icon = includepicture("ch1_a.jpg");
   		}
   			else
   			{
   			m_graphic_icon = includepicture("ch1.jpg");
   			}
   			// Icons are placed left to right at multiples of each icon's own width, so they line
   			// up only when every icon has the same width.
   			g.drawImage(m_graphic_icon, 0, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
   			m_graphic_icon = null;
   			
   		if(m_nCount == CH2){
   			m_graphic_icon = includepicture("ch2_a.jpg");
   		}
   			else
   			{
   			m_graphic_icon = includepicture("ch2.jpg");
   			}
   			g.drawImage(m_graphic_icon, m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
   			m_graphic_icon = null;
		
		if(m_nCount == CH3){
   			m_graphic_icon = includepicture("ch3_a.jpg");
   		}
   			else
   			{
   			m_graphic_icon = includepicture("ch3.jpg");
   			}
   			g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*2, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
   			m_graphic_icon = null;
		
		if(m_nCount == CH4){
   			m_graphic_icon = includepicture("ch4_a.jpg");
   		}
   			else
   			{
   			m_graphic_icon = includepicture("ch4.jpg");
   			}
   			g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*3, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
   			m_graphic_icon = null;
  			
  		if(m_nCount == CUT4){
   			m_graphic_icon = includepicture("cut4_a.jpg");
   		}
   			else
   			{
   			m_graphic_icon = includepicture("cut4.jpg");
   			}
   			g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*4, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
   			m_graphic_icon = null;

		if(m_nCount == AUTO){
   			m_graphic_icon = includepicture("auto_down.jpg");
   		}
   			else
   			{
   			m_graphic_icon = includepicture("auto.jpg");
   			}
   			g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*5, getHeight(), Graphics.LEFT | Graphics.BOTTOM);
   			m_graphic_icon = null;
  }
	/**
	 * Loads a resource image into a 4096-byte buffer. Reading stops at end of stream or when the
	 * buffer is full, so only the first 4096 bytes of a resource are decoded.
	 */
	protected Image includepicture(String str)
	{
		int temp;
		byte data[] = new byte[4096];
		byte[] data1 = null;
		InputStream input = getClass().getResourceAsStream(str);

		try
		{
			int nRead;
			temp = 0;
			while ((nRead = input.read(data, temp, data.length - temp)) > 0)
				temp += nRead;
			data1 = new byte[temp];
			System.arraycopy(data, 0, data1, 0, data1.length);
			m_graphic = Image.createImage(data1, 0, data1.length);
			input.close();
			input = null;
			temp = 0;
			data1 = null;
		}
		catch(IOException error)
		{
		}
		data = null;
		// If an IOException occurs, this returns whatever image m_graphic already held.
		return m_graphic;
	}
}
