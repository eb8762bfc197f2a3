/*
 * Shows a video feed on a Canvas with a six-icon control bar along the bottom edge, and sends a
 * control request to the device when an icon is chosen by key or touch. A thread running run()
 * takes each frame from the ShowImage buffer and asks for a repaint, while callrepaint() and
 * callnotify() make that thread wait until paint() has handled the previous request. The key and
 * pointer handlers update m_nCount, the highlighted slot, and call DVR(), which builds the request
 * bytes and hands them to login() on a new thread.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DMR4CH extends Canvas implements Runnable 
{
	ShowImage m_CSImage = null;
	MessageData m_CMessageData = null;
	
	Image m_graphic;
	Image m_graphic_icon;
	
	static final int ERASE_COLOUR = 0x00ffffff;
	static final int TEXT_COLOUR  = 0x00000000; 
	                              
	String m_strLoginMessenge;
	String m_strSendMessenge;
	
	/**
	 * Slot indexes of the icon bar, left to right; paint() draws each icon at its slot index times
	 * the icon width.
	 */
	private final int CH1 = 0;
	private final int CH2 = 1;
	private final int CH3 = 2;
	private final int CH4 = 3;
	private final int CUT4 = 4;
	private final int PIP = 5;
	
	/**
	 * m_nCount is the highlighted slot, kept between 0 and m_nIconSize - 1.
	 */
	int m_nCount = 0,m_nChNum =0;
	/**
	 * Sent as Content-Length, and equal to the eight raw bytes that DVR() appends after the
	 * request header.
	 */
	int m_nContentLength = 8;
	int m_nIconSize = 6;
	byte[] b_dvr = null ;
	
	boolean m_bStop = false;
	/**
	 * True once paint() has run for the last requested repaint, so the frame thread may request
	 * another.
	 */
	boolean m_bRepaint = true;
	
	public DMR4CH(ShowImage CSImage ,MessageData CMessage)
	{
		m_CSImage = CSImage;
		m_CMessageData = CMessage;
		m_strLoginMessenge = m_CMessageData.m_strLoginMessenge1
		+ "Content-Length: "+m_nContentLength+"\r\n"+ m_CMessageData.m_strLoginMessenge2;		
	} 

	/**
	 * Frame loop: delBuffer() supplies the next frame for ShowImage to draw, then callrepaint()
	 * blocks until the previous frame was painted; setting m_bStop ends the loop after the current
	 * pass.
	 */
	public void run()
	{		
		while(!m_bStop)
		{
			m_CSImage.m_graphic = m_CSImage.DBuffer.delBuffer();     //delBuffer
			this.callrepaint();
		}
	}
	
	public synchronized void callrepaint()
	{
		// If paint() has not yet run for the last request, wait until callnotify() from paint()
		// wakes this thread.
		if(!m_bRepaint)
		{
			try 
			{
				wait();
			} catch (InterruptedException e) 
			{
			}
		}
		repaint();
		m_bRepaint = false;
	}
	
	public synchronized void callnotify()
	{
		// Both methods hold the same lock, so the waiting thread only resumes after the flag is
		// set true.
		notify();
		m_bRepaint = true;
	}

	protected void pointerPressed(int x, int y) 
	{
		// Only touches in the bottom 14 pixels count, and each 14-pixel column is one slot: x = 30
		// falls in the third column and selects CH3 with command '3'. A touch at x of 84 or more
		// selects nothing but still repaints.
		if(y > this.getHeight()-14) 
		{				// touch on the icon bar at the bottom
			if(x < 14)
			{			// ch1 
				m_nCount = CH1;
				DVR('1');
				
			}
			else if(x < 28 ) 
			{	// ch2
				m_nCount = CH2;
				DVR('2');
			}
			else if(x < 42 ) 
			{	// ch3
				m_nCount = CH3;
				DVR('3');
			}
			else if(x < 56) 
			{	// ch4
				m_nCount = CH4;
				DVR('4');
			}
			else if(x < 70) 
			{// cut4
				m_nCount = CUT4;
				DVR('a');
			}				
			else if(x < 84) 
			{	// PIP
				m_nCount = PIP;
				DVR('p');
			}
		}
	
		repaint();
	}
	protected void keyPressed (int keyCode)
	{
		switch (keyCode)
	  {
		case Canvas.KEY_NUM6:
			// Move right with wrap: from slot 5, (5 + 1) % 6 gives 0.
			m_nCount = (m_nCount +1 ) % m_nIconSize;
			break;
		case Canvas.KEY_NUM4:	
			// Move left with wrap: from slot 0 the selection goes to slot 5.
			if((m_nCount - 1) < 0) 
				m_nCount = m_nIconSize - 1;
			else
				m_nCount = (m_nCount-1) % m_nIconSize;
			break;
		
	  case Canvas.KEY_NUM5:
			switch (m_nCount)
			{
			case CH1:			// ch1
				DVR('1');
				break;
			case CH2:			// ch2
				DVR('2');
				break;
			case CH3:			// ch3
				DVR('3');
				break;
			case CH4:			// ch4
				DVR('4');
				break;
			case CUT4:			// cut4
				DVR('a');
				break;
			case PIP:			// PIP
				DVR('p');
				break;				
			}
			break;
	  }
			repaint();
	}
	/* read picture to buffergraphics */
	protected Image includepicture(String uri)
	{
		int length = 0;		         
		byte[] tmp = null;          
		byte[] buf = new byte[1024*4]; 
		InputStream inputstream = null;		
		inputstream = getClass().getResourceAsStream(uri);							
		try 
		{
			int read = 0, nRead;
			// The loop ends when read returns 0 or less, which also happens once the 4096-byte
			// buffer is full, because the requested length is then 0.
			while ((nRead = inputstream.read(buf, read, buf.length - read)) > 0)
				read += nRead;
			// Copy only the bytes read so that createImage gets exactly the resource contents.
			tmp = new byte[read];
			System.arraycopy(buf,0,tmp,0,read);
			
			m_graphic = Image.createImage(tmp, 0, read);
			inputstream.close();
			inputstream = null;
		} catch (IOException ex) 
		{
		}
	    inputstream = null;
	    tmp = null;
	    
		// After an IOException, the image decoded by an earlier call is returned unchanged.
		return m_graphic ;
	}

	/* show picture to screen */
	public void paint(Graphics g) 
	{
		// Release the wait in callrepaint() first, so the frame thread can fetch the next frame
		// while this one is drawn.
		callnotify();			
		if(!m_CMessageData.b_downloadmessenge)
			m_CSImage.paint(g);
		if (m_CMessageData.b_downloadmessenge) 
		{
			g.setColor(ERASE_COLOUR);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(TEXT_COLOUR);
			g.drawString("Network backup, m_bStop video!!", this.getWidth() / 2, this.getHeight() / 2,Graphics.HCENTER | Graphics.BASELINE);
		}		
		if(m_CSImage.m_bAlarm)
		{
			m_graphic_icon = includepicture("Alarm.jpg");
			g.drawImage(m_graphic_icon,this.getWidth(),this.getHeight(),Graphics.BOTTOM | Graphics.RIGHT);
			m_graphic_icon = null;		
		}
		// Each slot loads its highlighted variant when selected and its plain image otherwise,
		// reading the resource again on every paint.
		if(m_nCount == CH1)
			m_graphic_icon = includepicture("ch1_a.jpg");
		else
			m_graphic_icon = includepicture("ch1.jpg");
		g.drawImage(m_graphic_icon,0,this.getHeight(),Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon = null;

		if(m_nCount == CH2)
			m_graphic_icon = includepicture("ch2_a.jpg");
		else	
			m_graphic_icon = includepicture("ch2.jpg");
		// x is the slot index times this icon's own width, so the icons line up only when they all
		// share one width.
		g.drawImage(m_graphic_icon,m_graphic_icon.getWidth(),this.getHeight(),Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon = null;		

		if(m_nCount == CH3)
			m_graphic_icon = includepicture("ch3_a.jpg");
		else	
			m_graphic_icon = includepicture("ch3.jpg");
		g.drawImage(m_graphic_icon,2*(m_graphic_icon.getWidth()),this.getHeight(),Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon = null;

		if(m_nCount == CH4)
			m_graphic_icon = includepicture("ch4_a.jpg");
		else	
			m_graphic_icon = includepicture("ch4.jpg");
		g.drawImage(m_graphic_icon,3*(m_graphic_icon.getWidth()),this.getHeight(),Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon = null;

		if(m_nCount == CUT4)
			m_graphic_icon = includepicture("cut4_a.jpg");
		else	
			m_graphic_icon = includepicture("cut4.jpg");
		g.drawImage(m_graphic_icon,4*(m_graphic_icon.getWidth()),this.getHeight(),Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon = null;
	
		if(m_nCount == PIP)
			m_graphic_icon = includepicture("13a.jpg");
		else	
			m_graphic_icon = includepicture("13.jpg");
		g.drawImage(m_graphic_icon,5*(m_graphic_icon.getWidth()),this.getHeight(),Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon = null;
	}
	
	final void login(byte[] b_send)
	{
		SocketConnection s = null;
		OutputStream outP = null;
		InputStream inS = null;
		try 
		{					
			// A new socket is opened for every request, to the address and port held in
			// MessageData.
			s = (SocketConnection) Connector.open("socket://"+m_CMessageData.m_strIp+":"+m_CMessageData.m_strPort);
			outP = s.openOutputStream();							
			inS = s.openInputStream();
			outP.write(b_send);			
			outP.flush();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}				
		// Runs after both success and IOException, closing whatever was opened.
		MessageData.CloseIO(inS, outP, s);
	}
	// builds the RS485 control request for the given mode and sends it on a new thread
	public void DVR(int mode)
	{
		// m_bV733 selects the request format: hex digits in the URL with a SessionID, or a fixed
		// Control value with CH, MASTER and Cookie. Both formats append eight raw bytes whose
		// fifth byte is mode.
		if(m_CMessageData.m_bV733)
		{			
			String s= "GET /RS485Cmd.cgi?Command=";
			String header_str = m_CMessageData.m_strLoginMessenge1
			+ "Content-Length: "+m_nContentLength+"\r\n"+ m_CMessageData.m_strLoginMessenge2 + m_CMessageData.m_strLoginMessenge3;
			// The cast binds before & 0xff, so the device id is cut to its low byte as 0 to 255;
			// for example, 300 becomes 44.
			int cmd[]={5,255,192,(byte) m_CMessageData.n_DeviceId & 0xff,mode,127,1,50};				
			int len = cmd.length;				
			// Each value becomes two hex digits; with mode '1' (49) and device id 1, the loop
			// yields 05ffc001317f0132.
			for (int i=0; i<len; i++)
			{
				int b = cmd[i];
				if (b < 16) // pad to two hex digits
					s = s + "0" + Integer.toString(b, 16);
				else
					s = s + Integer.toString(b, 16);
			}			
			String ss = s + "&SessionID="+ m_CMessageData.m_strCookie + " " + header_str + "\r\n";				
			byte[] tmp = null;
			tmp = ss.getBytes();							
			// Room for the text plus the eight raw bytes, which are written starting at index
			// ss.length().
			byte[] out = new byte[ss.length()+8];
			System.arraycopy(tmp, 0, out, 0, tmp.length);					
			for(int i = 0;i < cmd.length;i++)
				out[ss.length()+i] = (byte) cmd[i];		

			b_dvr = out;
			ss = null;
			s = null;
			header_str =null;
		
		}
		else
		{
			//header
			String header_str = m_CMessageData.m_strLoginMessenge1
			+ "Content-Length: "+m_nContentLength+"\r\n"+ m_CMessageData.m_strLoginMessenge2 + m_CMessageData.m_strLoginMessenge3;

			// Carries the same eight values as the other branch except the fourth, which is taken
			// from n_mid for the current channel.
			String setup_cmd = "GET /RS485Cmd.cgi?Control=787E"+"&CH="+m_CMessageData.m_nCh
							   +"&MASTER=1";
			setup_cmd = setup_cmd +"&Cookie="+ m_CMessageData.m_strCookie + " " + header_str + "\r\n";
			byte[] tmp = null;
			tmp = setup_cmd.getBytes();
			
					
			byte[] out = new byte[setup_cmd.length()+8];
					
			System.arraycopy(tmp, 0, out, 0, tmp.length);		
		
			out[setup_cmd.length()] =0x05;
			out[setup_cmd.length()+1] =(byte)0xFF;
			out[setup_cmd.length()+2] =(byte)0xC0;
			// n_nextchannel must be at least 1 and no larger than the length of n_mid.
			out[setup_cmd.length()+3] =(byte) m_CMessageData.n_mid[m_CMessageData.n_nextchannel-1];
			out[setup_cmd.length()+4] =(byte)mode;
			out[setup_cmd.length()+5] =0x7F;
			out[setup_cmd.length()+6] =0x01;
			out[setup_cmd.length()+7] =0x32;
	        		
			header_str = null;
			setup_cmd = null;
			
			b_dvr = out;
		}
		// The final copy lets the anonymous thread capture the request, and sending off the
		// calling thread keeps the key or touch handler from blocking on the socket.
		final byte[] b_send = b_dvr;
		final Thread t = new Thread() 
		{						
			public void run() 
			{
				login(b_send);										
			}
		};	
		t.start();
		System.gc();
	}

}
