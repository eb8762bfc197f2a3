/*
 * Shows live video frames with a seven-icon control bar along the bottom of the screen, and sends
 * the chosen command to the recorder over a socket. The run loop takes each decoded frame from the
 * ShowImage decode buffer into ShowImage.m_graphic. It then calls callrepaint, which waits until
 * paint has called callnotify before it requests the next repaint. Keys 4 and 6 move the
 * highlighted icon, and key 5 or a tap on the bar calls DVR with that icon's code. DVR builds the
 * request bytes and hands them to login on a new thread.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 選單操作_DVRBASIC4CH_為類別名稱
 */
class DVRBASIC4CH
 extends
  Canvas
 implements
  Runnable

{   

    ShowImage m_CSImage = null;
    
	MessageData m_CMessageData = null;
	
	boolean m_bStop;                                   //啟動、停止執行續 
	boolean m_bRepaint;                                //重繪
	/**
	 * Index of the highlighted bar icon, from 0 to m_nIconSize - 1; it matches the CH1..n_pop
	 * constants and the icon's slot counted from the left.
	 */
	int m_nCount;
	int m_nChNum;
	int m_nIconSize;                                  //圖片數
	/**
	 * Icon indexes in left-to-right order: paint draws icon k at x = k times the icon width, and
	 * pointerPressed maps the k-th 14-pixel slot to the same index.
	 */
	private final int CH1 = 0;                        //CH1
	private final int CH2 = 1;                        //CH2
	private final int CH3 = 2;                        //CH3
	private final int CH4 = 3;                        //CH4
	private final int CUT4 = 4;                       //CUT4
	private final int n_plus = 5;					  //	+
	private final int n_pop = 6;					  //	放大縮小
	
	String m_strLoginMessenge ;                       //登入DVR之UDP協定
	String m_strSendMessenge  ;                       //登入ＤＶＲ之Data
	
	/**
	 * Request built by the latest DVR call; each call replaces it before the send thread starts.
	 */
	byte[] b_dvr = null;
	
	Image m_graphic;
	Image m_graphic_icon;
    
    
    static final int ERASE_COLOUR = 0xffffff;
	static final int TEXT_COLOUR = 0x000000;
    
	//Constructor()建構子
	public DVRBASIC4CH(ShowImage m_CSImage,MessageData m_CMessageData) 
    {   
		m_bStop = false;                                   //起始值
		m_bRepaint = true;
		m_nCount  = 0;
		m_nChNum  = 0;
        m_nIconSize = 7;                                  //bottom Icon 數量
        this.m_CSImage = m_CSImage;
        this.m_CMessageData = m_CMessageData;
       	// Header text with a fixed Content-Length of 8 placed between the two parts held by
       	// MessageData.
       	m_strLoginMessenge = m_CMessageData.m_strLoginMessenge1 + "Content-Length: 8\r\n"+
       	m_CMessageData.m_strLoginMessenge2;
	 }
	
	//Thread.start()協定
	public void run()
	{	
		// Each pass blocks in delBuffer until a decoded frame is ready, so the loop runs at the
		// decoder's pace; m_bStop is only checked between frames.
		while(!m_bStop)                                   //執行續  
		{
			m_CSImage.m_graphic = m_CSImage.DBuffer.delBuffer();	
			callrepaint();
		}
	}
	
	public synchronized void callrepaint()
	{
		// m_bRepaint is false when a repaint was already requested and paint has not yet called
		// callnotify; waiting here keeps frames from being requested faster than they are drawn.
		if(!m_bRepaint)
		  try{ wait(); } catch (InterruptedException e){}
	      this.repaint();
	      // Cleared after the repaint request, so the next frame waits for the matching paint.
	      m_bRepaint = false;
	}
	
	public synchronized void callnotify()
	{
		// Called from paint: wakes the frame loop if it waits in callrepaint and records that the
		// screen has been drawn.
		this.notify();
		m_bRepaint = true;
	}
	
    protected void pointerPressed(int x, int y)        //指標按住,引起
    {   
        // Only taps within the bottom 14 pixel rows count, and the bar is split into 14-pixel-wide
        // slots, one per icon. For example, x = 30 falls in the third slot and selects CH3 with
        // code 51. Taps at x of 98 or more, or above the bar, only repaint.
        if (this.getHeight() - 14 < y)                //底部圖示列
        {   
            if (x < 14)
            {   
            	m_nCount=CH1;
                DVR(49);
            } 
            else if (x < 28)
            {   
            	m_nCount=CH2;
                DVR(50);
            } 
            else if (x < 42)
            {   
            	m_nCount=CH3;
                DVR(51);
            } 
            else if (x < 56)
            {   
            	m_nCount=CH4;
            	DVR(52);
            } 
            else if (x < 70)
            {   
            	m_nCount=CUT4;
            	DVR(81);
            } 
            else if (x < 84)
            {   
            	m_nCount=n_plus;
            	DVR(112);
            } 
            else if (x < 98)
            {   
            	m_nCount=n_pop;
            	DVR(90);
            } 
            
        }
        // Repaints so the new highlight shows even when no command was sent.
        this.repaint();     
    }
    
    //btLogin
	 final void login(byte[] b_send)
	 {
		// Opens a fresh socket to the recorder's IP and port for each command, writes the whole
		// request and flushes. An IOException is printed, and MessageData.CloseIO is then called
		// with whatever was opened.
		SocketConnection conn = null;
		OutputStream os = null;
		InputStream in = null;
		try
		{
             conn =
                 (SocketConnection)Connector.open("socket://" +m_CMessageData.m_strIp+":"+ 
                m_CMessageData.m_strPort);
             
             os = conn.openOutputStream();
             in = conn.openInputStream();
             os.write(b_send);
             os.flush();

        }
        catch (IOException e)
        {
             e.printStackTrace();
        }
		MessageData.CloseIO(in, os, conn);
	}
	
	
    /**
     * Builds a GET request whose text ends with the login header parts and is followed by eight
     * raw bytes, which matches the Content-Length: 8 line inside that header; CH becomes the fifth
     * raw byte. The request is sent on a new thread, so the key or pointer handler does not wait
     * on the socket.
     */
    public void DVR( int CH ) 
	{   

		// The m_bV733 form also spells the eight bytes in the query, two lowercase hex digits
		// each, and passes SessionID. The other form sends a fixed Control value with m_nCh and
		// Cookie.
		if(m_CMessageData.m_bV733==true)
		{	
			String cmd1 = "GET /RS485Cmd.cgi?Command=";
			
			String cmd2 = m_CMessageData.m_strLoginMessenge1 +
			   "Content-Length: 8\r\n"+ m_CMessageData.m_strLoginMessenge2 +
			   m_CMessageData.m_strLoginMessenge3;  
					String cmd4 = "\r\n";
					
			// The (byte) cast binds before & 0xff, so n_DeviceId is cut to its low byte and read
			// as 0 to 255; for example, 200 becomes (byte)-56 and then 200 again.
			int[] ab = { 0x05,0xFF,0xC0, (byte)m_CMessageData.n_DeviceId & 0xff, CH,0x7F,0x01,0x32};
			for (int i = 0; i < ab.length; i++) {
				// Pads values under 16 to two digits, so 0x05 gives 05 and a CH of 49 gives 31.
				if (ab[i] < 16) {
					cmd1 += "0"+Integer.toString(ab[i], 16);
				} else {
					cmd1 += Integer.toString(ab[i], 16);
				}
			}
			
			String cmd = cmd1+"&SessionID="+m_CMessageData.m_strCookie+" "+cmd2+cmd4; 
				
			byte[] cmd_b = null;
			cmd_b = cmd.getBytes();
			
			byte[] cmd_ba = null;
			// Room for the request text plus the eight trailing bytes; the text is copied first,
			// and the bytes are written starting at offset cmd.length().
			cmd_ba = new byte[cmd.length()+8];
			System.arraycopy(cmd_b, 0, cmd_ba, 0, cmd_b.length);
				
			// The (byte) cast stores 0xFF and 0xC0 as -1 and -64, the same bytes the other branch
			// writes as -0x01 and -0x40.
			for (int i = 0; i < ab.length; i++)
			   cmd_ba[ i+cmd.length() ] = (byte)ab[i];               //byte
			b_dvr = cmd_ba;
			cmd_b = null; cmd_ba = null; ab = null;
		}	
		else
		{	
			String cmd2 = m_CMessageData.m_strLoginMessenge1 +
				"Content-Length: 8\r\n"+ m_CMessageData.m_strLoginMessenge2 +
				m_CMessageData.m_strLoginMessenge3;  
				String cmd = "GET /RS485Cmd.cgi?Control=787E&CH="+m_CMessageData.m_nCh+"&MASTER=1"+
				"&Cookie="+m_CMessageData.m_strCookie+" "+cmd2+"\r\n"; 
									
			byte[] cmd_b = null;
			cmd_b = cmd.getBytes();
			
			byte[] cmd_ba = null;
			cmd_ba = new byte[cmd.length()+8];
			System.arraycopy(cmd_b, 0, cmd_ba, 0, cmd_b.length);  	
			
			cmd_ba[ cmd.length()+0 ] = 0x05;
			cmd_ba[ cmd.length()+1 ] = -0x01;
			cmd_ba[ cmd.length()+2 ] = -0x40;
			// The device byte is read from n_mid at n_nextchannel - 1, so n_nextchannel must be at
			// least 1 and within n_mid's length here.
			cmd_ba[ cmd.length()+3 ] = (byte)m_CMessageData.n_mid[m_CMessageData.n_nextchannel-1];
			cmd_ba[ cmd.length()+4 ] = (byte)CH;
			cmd_ba[ cmd.length()+5 ] = 0x7F;
			cmd_ba[ cmd.length()+6 ] = 0x01;
			cmd_ba[ cmd.length()+7 ] = 0x32; 
			
			b_dvr = cmd_ba;
			cmd_b = null; cmd_ba = null;
		}
		
		// Copied into a final local because the anonymous thread can only capture final locals; a
		// later DVR call that replaces b_dvr then does not change what this thread sends.
		final byte[] b_send = b_dvr;
		Thread t = new Thread()
		{
	          public void run()
	          {
	        	  login(b_send);
	          }
	     };
       t.start();  
       System.gc();
	}
	
    
    /**
     * dispatch button logic
     */
    protected void keyPressed(int keyCode)
    {                 
  
       switch (keyCode)
       {	
           // Key 6 moves the highlight right and wraps: with 7 icons, index 6 goes back to 0.
           case KEY_NUM6:
        	   m_nCount++;
            m_nCount%=(m_nIconSize);
            break;
           case KEY_NUM4:
          	   // Key 4 moves left; from 0 it wraps to m_nIconSize - 1, which is 6.
          	   if(m_nCount-1<0)
        		   m_nCount =  m_nIconSize-1;
        	   else
        		m_nCount=(m_nCount-1)%m_nIconSize;
        	break;
           case KEY_NUM5:
               // Key 5 sends the command for the highlighted icon, with the same code that a tap
               // on that icon sends.
               switch (m_nCount)
               {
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
                	   DVR(81);
                       break;
                   case n_plus:
                	   DVR(112);
                       break;
                   case n_pop:
                	   DVR(90);
                       break;
                 
               }
               break;
       }
       
       repaint();
       
    }
    
  
      
    /** 
     * The paint method
     */
    public void paint(Graphics g)                                 
    {   
    	 // Signals the frame loop first, so a frame waiting in callrepaint can be fetched while
    	 // this paint runs.
    	 callnotify();
		 // While b_downloadmessenge is set, the video is replaced by a white screen with a centred
		 // message; the icon bar is still drawn over it.
		 if(m_CMessageData.b_downloadmessenge==false){
			 m_CSImage.paint(g);
		 }    
		 if(m_CMessageData.b_downloadmessenge==true)
		 {
	        g.setColor (ERASE_COLOUR);
	  		g.fillRect (0, 0, getWidth (), getHeight ());
	  		g.setColor (TEXT_COLOUR);
	  		g.drawString("Network backup, m_bStop video!!",getWidth () / 2, getHeight () / 2,Graphics.HCENTER | Graphics.TOP);			
		 }    
		 
		 // Alarm icon anchored at the bottom-right corner, drawn whenever ShowImage reports an
		 // alarm.
		 if(m_CSImage.m_bAlarm)
		   {	   m_graphic_icon =includepicture("Alarm.jpg");  
		       g.drawImage(m_graphic_icon,getWidth(),getHeight(),Graphics.BOTTOM|Graphics.RIGHT);m_graphic_icon = null;
		   }
		   
			// Each bar icon is loaded again from resources on every paint, and the highlighted
			// index uses its alternate image. Icon k is placed bottom-aligned at x = k times its
			// own width, while pointerPressed uses 14-pixel slots.
			if (m_nCount == CH1)
					m_graphic_icon = includepicture("ch1_a.jpg");
				else
					m_graphic_icon = includepicture("ch1.jpg");
			g.drawImage( m_graphic_icon, 0, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			m_graphic_icon = null;

			if (m_nCount == CH2)
				m_graphic_icon = includepicture("ch2_a.jpg");
			else
				m_graphic_icon = includepicture("ch2.jpg");
			g.drawImage( m_graphic_icon, 1 * m_graphic_icon.getWidth(),
					getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			m_graphic_icon = null;

			if (m_nCount == CH3)
				m_graphic_icon = includepicture("ch3_a.jpg");
			else
				m_graphic_icon = includepicture("ch3.jpg");
			g.drawImage( m_graphic_icon, 2 * m_graphic_icon.getWidth(),
					getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			m_graphic_icon = null;

			if (m_nCount == CH4)
				m_graphic_icon = includepicture("ch4_a.jpg");
			else
				m_graphic_icon = includepicture("ch4.jpg");
			g.drawImage(m_graphic_icon, 3 * m_graphic_icon.getWidth(),
					getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			m_graphic_icon = null;

			if (m_nCount == CUT4)
				m_graphic_icon = includepicture("4_down.jpg");
			else
				m_graphic_icon = includepicture("4.jpg");
			g.drawImage( m_graphic_icon, 4 * m_graphic_icon.getWidth(),
					getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			m_graphic_icon = null;

			if (m_nCount == n_plus)
				m_graphic_icon = includepicture("pip_a.jpg");
			else
				m_graphic_icon = includepicture("pip.jpg");
			g.drawImage( m_graphic_icon, 5 * m_graphic_icon.getWidth(),
					getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			m_graphic_icon = null;

			if (m_nCount == n_pop)
				m_graphic_icon = includepicture("12a.jpg");
			else
				m_graphic_icon = includepicture("12.jpg");
			g.drawImage( m_graphic_icon, 6 * m_graphic_icon.getWidth(),
					getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			m_graphic_icon = null;

                     
	}
    
    /**
     * read resource input stream
     */
    
	protected Image includepicture(String file)
    {   
	  	// Reads the resource into a 4096-byte buffer, copies the bytes read to an exact-size array
	  	// and decodes it into m_graphic. Read is asked for the space left, so a full buffer asks
	  	// for 0 bytes and ends the loop; at most 4096 bytes are used. On IOException the earlier
	  	// m_graphic is returned.
	  	int c_length=0;
	  	byte[] c_buffer = new byte[4096];
	  	InputStream m_is = getClass().getResourceAsStream(file);
		
	  	try{
	  		int nRead;
	  		c_length = 0;
	  		while ((nRead = m_is.read(c_buffer, c_length, c_buffer.length - c_length)) > 0)
	  			c_length += nRead;
	  		byte[] m_buffer_ba = new byte[c_length];
	  		System.arraycopy(c_buffer, 0 , m_buffer_ba, 0, c_length);
		    m_graphic= Image.createImage (m_buffer_ba,0,m_buffer_ba.length); m_buffer_ba = null;
		    m_is.close();m_is = null;
		   }catch (IOException e) 
		   {
			   m_is=null;
		   }
			m_is = null;c_buffer=null;

			return m_graphic;
    }	
    
}
