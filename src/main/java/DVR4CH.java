/*
 * Shows a four-channel DVR viewer screen. A worker thread pulls frames from m_CSImage.DBuffer and
 * requests repaints. paint draws the frame, or a backup notice, plus a bottom strip of five icons.
 * Keypad and touch input move the highlighted icon held in m_nCount. Selecting an icon builds an
 * HTTP GET to /RS485Cmd.cgi, appends four command bytes and sends them on a fresh socket from a
 * new thread. The run loop and paint share the m_bRepaint flag through callrepaint and callnotify,
 * so the loop waits for each paint before requesting the next repaint.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DVR4CH extends Canvas implements Runnable{
	//圖示索引
	private final int CH1 = 0;
	private final int CH2 = 1;
	private final int CH3 = 2;
	private final int CH4 = 3;
	private final int CUT4 = 4;
	static final int ERASE_COLOUR = 0xffffff;
    static final int TEXT_COLOUR = 0;
	Image m_graphic,m_graphic_icon	;
	String m_strLoginMessenge,m_strSendMessenge;
	ShowImage m_CSImage = null;
	MessageData m_CMessageData = null;
	int m_nCount = 0, m_nChNum = 0;
	int m_nContentLength = 8;
	/**
	 * Number of icons in the strip; keyPressed wraps m_nCount modulo this value, so it must match
	 * the icons drawn in paint.
	 */
	int m_nIconSize = 5;
	/**
	 * Holds the last command buffer built by cut or channalselect, kept after its sending thread
	 * starts.
	 */
	byte[] b_dvr = null;
	/**
	 * m_bStop ends the run loop once set; m_bRepaint starts true so the first callrepaint does not
	 * wait.
	 */
	boolean m_bStop = false,m_bRepaint = true;
	public DVR4CH(ShowImage m_CSImage,MessageData m_CMessageData){
	   this.m_CSImage = m_CSImage;
	   this.m_CMessageData = m_CMessageData;
	   // Builds a login header with a fixed Content-Length of 8; cut and channalselect build their
	   // own local headers instead of reading this field.
	   this.m_strLoginMessenge = this.m_CMessageData.m_strLoginMessenge1+"Content-Length: 8\r\n"+this.m_CMessageData.m_strLoginMessenge2;
	}
	public void run(){
		//取出影像並重畫
		while(!m_bStop){
		  // delBuffer supplies the next frame, which is stored on m_CSImage so that
		  // m_CSImage.paint can draw it.
		  m_CSImage.m_graphic = m_CSImage.DBuffer.delBuffer();	
		  this.callrepaint();
		}
	}
	//構造執行緒，畫圖
	public synchronized void callrepaint(){
		// If the previous repaint request has not yet reached paint, block until callnotify wakes
		// this thread.
		if(!this.m_bRepaint){
			try{
				this.wait();
			}catch(java.lang.InterruptedException ex){}
		}
		// 呼叫repaint
		this.repaint();
		// Cleared after each request so the next call waits for paint to set it again.
		this.m_bRepaint = false;
	}
	//控制執行緒
	public synchronized void callnotify(){
		this.notify();
		this.m_bRepaint = true;
	}
	public void paint(Graphics g){
		// Releasing the waiting run thread first lets it fetch the next frame while this paint
		// continues.
		callnotify();
	  if(m_CMessageData.b_downloadmessenge==false){m_CSImage.paint(g);}
      // While b_downloadmessenge is set, the video is replaced by a white screen with a centred
      // message.
      if(m_CMessageData.b_downloadmessenge){
      	g.setColor(ERASE_COLOUR);
  	  	g.fillRect(0, 0, getWidth(), getHeight());
  	  	g.setColor(TEXT_COLOUR);
  	  	g.drawString("Network backup, m_bStop video!!",this.getWidth()/2,this.getHeight()/2,Graphics.HCENTER|Graphics.TOP);
      }
      if(m_CSImage.m_bAlarm){
  		m_graphic_icon = this.includepicture("Alarm.jpg");
        g.drawImage(m_graphic_icon,this.getWidth(),this.getHeight(), Graphics.BOTTOM| Graphics.RIGHT);
        m_graphic_icon = null;
  	  }
      if (m_nCount == CH1) {
    	  m_graphic_icon = this.includepicture("ch1_a.jpg");
		}else {
		  m_graphic_icon = this.includepicture("ch1.jpg");	
		}
  	  // Icons are laid out left to right at x = icon width × index, bottom-aligned, so all icon
  	  // images are expected to share one width; the icon matching m_nCount uses its _a image.
  	  g.drawImage(m_graphic_icon, 0,this.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
  	  m_graphic_icon = null;
      if (m_nCount == CH2) {
    	  m_graphic_icon = this.includepicture("ch2_a.jpg");
		}else {
			m_graphic_icon = this.includepicture("ch2.jpg");	
		}
  	  g.drawImage(m_graphic_icon, m_graphic_icon.getWidth(), this.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
  	  m_graphic_icon = null;	
  	  
		  if (m_nCount == CH3) {
			  m_graphic_icon = this.includepicture("ch3_a.jpg");
		}else {
			m_graphic_icon = this.includepicture("ch3.jpg");	
		}
		g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*2, this.getHeight(), Graphics.BOTTOM|Graphics.LEFT);  
		m_graphic_icon = null;		

		 if (m_nCount == CH4) {
			 m_graphic_icon = this.includepicture("ch4_a.jpg");
		}else {
			m_graphic_icon = this.includepicture("ch4.jpg");	
		}
		g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*3, this.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
		m_graphic_icon = null;		


		if (m_nCount == CUT4){
		  m_graphic_icon = this.includepicture("cut4_a.jpg");
		}else {
			m_graphic_icon = this.includepicture("cut4.jpg");	
		}
		g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*4, this.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
		m_graphic_icon = null;		
	}
	//分割
	public void cut(int num){
		//指令修改Content-Lenght
		String m_strLoginMessenge = this.m_CMessageData.m_strLoginMessenge1+"Content-Length: "+"4\r\n"+this.m_CMessageData.m_strLoginMessenge2+this.m_CMessageData.m_strLoginMessenge3;
		String m_strSendMessenge = "GET /RS485Cmd.cgi?Control=787E&MASTER=1&Cookie="+this.m_CMessageData.m_strCookie+" "+m_strLoginMessenge+"\r\n";
		byte[] b = m_strSendMessenge.getBytes();
		// The tail bytes are placed at the string's character count, which matches b.length as
		// long as every character encodes to one byte.
		final byte[] b_login = new byte[4+m_strSendMessenge.length()];
		//設定b_login資料
		System.arraycopy(b, 0, b_login, 0, b.length);
		// The command tail is four bytes: 1, num, 1, 50; for cut(0x001a) the second byte is 0x1a.
		b_login[m_strSendMessenge.length()] = (byte)1;
		b_login[m_strSendMessenge.length()+1] = (byte)num;
		b_login[m_strSendMessenge.length()+2] = (byte)1;
		b_login[m_strSendMessenge.length()+3] = (byte)50;
		this.b_dvr = b_login;
		//執行續負責send
		new Thread(){
			public void run(){
			  // Sending on a separate thread keeps the socket connect and write off the thread
			  // that called cut.
			  login(b_login);	
			}
		}.start();	
		//回收記憶體
		System.gc();
	}
	//選擇
	public void channalselect(int num){
		//指令修改Content-Lenght
		String m_strLoginMessenge = this.m_CMessageData.m_strLoginMessenge1+"Content-Length: "+"5\r\n"+this.m_CMessageData.m_strLoginMessenge2+this.m_CMessageData.m_strLoginMessenge3;
		String m_strSendMessenge = "GET /RS485Cmd.cgi?Control=787E&MASTER=1&Cookie="+this.m_CMessageData.m_strCookie+" "+m_strLoginMessenge+"\r\n";
		byte[] b = m_strSendMessenge.getBytes();
		final byte[] b_login = new byte[4+m_strSendMessenge.length()];
		//設定b_login資料
		System.arraycopy(b, 0, b_login, 0, b.length);
		// m_nChNum mirrors m_nCount for the four channel indexes; CUT4 leaves it unchanged.
		if (m_nCount == CH1) {
			  m_nChNum = CH1;
		}else if (m_nCount == CH2) {
			  m_nChNum = CH2;
		}else if (m_nCount == CH3) {
			  m_nChNum = CH3;
		}else if (m_nCount == CH4) {
			  m_nChNum = CH4;
		}
		b_login[m_strSendMessenge.length()] = (byte)1;
		// The channel number is offset by 0x36, so channel 1 sends 0x37 and channel 4 sends 0x3a.
		b_login[m_strSendMessenge.length()+1] = (byte)(num+0x36);
		b_login[m_strSendMessenge.length()+2] = (byte)1;
		b_login[m_strSendMessenge.length()+3] = (byte)50;
		this.b_dvr = b_login;
		//執行續負責send
		new Thread(){
			public void run(){
			  login(b_login);	
			}
		}.start();	
		//回收記憶體
		System.gc();
	}
	//觸控事件
	protected void pointerPressed(int x, int y) {
		//判斷是否點在下方圖示列的範圍裡
		if ( (this.getHeight()-14) < y) {
			// Only taps inside the bottom 14 pixels count, split into 14-pixel bands: x = 30 falls
			// in the third band, selects CH3 and calls channalselect(3); x of 70 or more only
			// repaints.
			if (x < 14) {
				 m_nCount = CH1;
				 channalselect(1);
			}else if (x < 28) {
				 m_nCount = CH2;
				 channalselect(2);
			}else if (x < 42) {
				 m_nCount = CH3;
				 channalselect(3);	
			}else if (x < 56) {
				 m_nCount = CH4;
				 channalselect(4);	
			}else if (x < 70) {
				 m_nCount = CUT4;
				 cut(0x001a);
			}
		}
		this.repaint();
	}
	
	protected void keyPressed(int keyCode) {
		 switch (keyCode) {
	        case KEY_NUM4:	//減
	        	// Decrement wraps from the first icon to the last: with m_nCount 0 the result is
	        	// 4.
	        	if ((m_nCount-1)<0) {
					m_nCount = m_nIconSize - 1; 
				}else {
					m_nCount = (m_nCount - 1) % m_nIconSize;
				}
	            break;
	        case KEY_NUM6:	//加	
	            // Increment wraps back to the first icon: from 4, (4 + 1) % 5 gives 0.
	            m_nCount = (m_nCount + 1) % m_nIconSize;
	            break;
	        case KEY_NUM5:	//確定
	        	
	        	// Confirm sends the same command a tap on the highlighted icon would.
	        	if (m_nCount == CH1) {
	        		channalselect(1);
				} else if (m_nCount == CH2) {
					channalselect(2);
				} else if (m_nCount == CH3) {
					channalselect(3);
				} else if (m_nCount == CH4) {
					channalselect(4);
				} else if (m_nCount == CUT4) {
					cut(0x001a);
				} 
	      break;
	    }		 
		 // Repainting after any key shows the moved highlight even when no command was sent.
		 this.repaint();
	}
	protected Image includepicture(String graphicFile)//inlucde a picuture
    {
          // Resource bytes go into a fixed 4096-byte buffer until read returns 0 or -1, so an icon
          // image must fit within 4096 bytes.
          byte bStore[] = new byte[4096];
          InputStream input = this.getClass().getResourceAsStream(graphicFile);
          try{
            int len = 0, nRead;
            while ((nRead = input.read(bStore, len, bStore.length - len)) > 0)
                len += nRead;
            byte buffer_image[] = new byte[len];
            System.arraycopy(bStore, 0, buffer_image, 0, len);
            // The decoded image is also kept in m_graphic; after an IOException the previous
            // m_graphic is returned instead.
            m_graphic = Image.createImage(buffer_image, 0, len);
            input.close();
            input = null;
            bStore = null;
          }catch(IOException e){}
          return m_graphic;
  }
	/**
	 * 連線到DVR
	 * 
	 */
	final void login(byte[] b_send) {
		SocketConnection conn = null;
		OutputStream output = null;
		InputStream input = null;
		try {
			// Each command opens its own connection to m_strIp and m_strPort taken from
			// MessageData.
			conn = (SocketConnection) Connector.open("socket://" + this.m_CMessageData.m_strIp + ":" + this.m_CMessageData.m_strPort);
			output = conn.openOutputStream();
			input = conn.openInputStream();
			output.write(b_send);
			// 送出出去(以上)
			output.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Also reached after an IOException, so the streams and connection are passed to CloseIO
		// in both cases.
		MessageData.CloseIO(input, output, conn);
	}	
}
