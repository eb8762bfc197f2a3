/*
 * Shows a live video canvas with a row of six command buttons on its bottom edge, and sends the
 * chosen button's command to a device over a socket. The run loop takes each decoded frame from
 * the ShowImage's DecodeBuffer, stores it in that ShowImage's m_graphic and asks for a repaint.
 * callrepaint and callnotify share the m_bRepaint flag so that the loop waits until paint has run
 * before asking again. Touches and keys 4, 5 and 6 move or use the selection held in m_nCount. DVR
 * turns a key character into an HTTP GET request followed by eight raw bytes, which login writes
 * on a new thread.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MPEG2DVR4CH extends Canvas implements Runnable{
	
    //控制使用者按鈕介面的顏色設定
    static final int ERASE_COLOUR = 0xFFFFFF;        //清除色彩  (16進位色彩設定,預設白色)
    static final int TEXT_COLOUR  = 0x000000;        //文字色彩  (16進位色彩設定,預設黑色)
	/**
	 * Holds the frame to paint and the alarm flag; video drawing is delegated to it, and each new
	 * frame is written into its m_graphic.
	 */
	ShowImage m_CSImage=null;
	MessageData m_CMessageData=null;
	
	/**
	 * Last image loaded by includepicture, which is also what includepicture returns when reading
	 * fails.
	 */
	Image m_graphic;
	Image m_graphic_icon;
	
    String  m_strLoginMessenge = null;
    String  m_strSendMessenge = null;
    /**
     * Indices double as the button order: both the pointer columns and the icon positions run from
     * CH1 to PIP, left to right.
     */
    private final int CH1=0,CH2=1,CH3=2,CH4=3,CUT4=4,PIP=5;         //按鈕圖示索引

	/**
	 * m_nCount is the selected button, from 0 to 5, and m_nIconSize is the button count that
	 * keyboard moves wrap around.
	 */
	int m_nCount=0, m_nChNum=0, m_nContentLength=8, m_nIconSize=6;
	/**
	 * Last command built by DVR: the request text followed by eight binary bytes.
	 */
	byte[] b_dvr =null;;
	
	boolean m_bStop =false;
	/**
	 * Set to true once paint has run since the last repaint request, so the frame loop may ask
	 * again without waiting; it starts true so the first frame is not held back.
	 */
	boolean m_bRepaint = true;

    public MPEG2DVR4CH(ShowImage m_CSImage, MessageData m_CMessageData){ 
    	this.m_CSImage=m_CSImage;
    	this.m_CMessageData=m_CMessageData;
        // Header block whose content length of eight matches the eight binary bytes DVR appends;
        // unlike DVR's version it leaves out the Keep-Alive line.
        m_strLoginMessenge = m_CMessageData.m_strLoginMessenge1 
			+ "Content-Length: 8\r\n" 
			+ m_CMessageData.m_strLoginMessenge2;
    }

	public void run(){
		// delBuffer blocks until a decoded frame is ready, so this loop runs at the decoder's pace
		// and callrepaint throttles it further.
		while(!m_bStop){
			m_CSImage.m_graphic=m_CSImage.DBuffer.delBuffer();
			callrepaint();
		}
	}
	
	/**
	 * If paint has not run since the last request, waits here until callnotify wakes it, then asks
	 * for a repaint and clears the flag so the next frame waits again.
	 */
	synchronized public void callrepaint(){
		if(!m_bRepaint){
			try { wait();
			} catch (InterruptedException e) {}
		}
		repaint();
		m_bRepaint=false;
	}
	/**
	 * Called from paint to wake a frame loop waiting in callrepaint and to record that painting
	 * has happened.
	 */
	synchronized public void callnotify(){
		notify();
		this.m_bRepaint=true;
	}

    protected void pointerPressed(int x,int y){
       // Only the bottom 14-pixel strip reacts, cut into 14-pixel columns: x=30 lies in 28 to 41,
       // so it selects CH3 and sends '3'. A touch at x 84 or more selects nothing but still
       // triggers a repaint.
       if (this.getHeight()-14<y){
          if (x<14){
             m_nCount=CH1;
	         DVR('1');
          }
          else if(x<28){
             m_nCount=CH2;
		     DVR('2');
          }
          else if(x<42){
             m_nCount=CH3;
		     DVR('3');
          }
          else if(x<56){
             m_nCount=CH4;
		     DVR('4');
          }
          else if(x<70){
             m_nCount=CUT4;
		     DVR('a');
          }
          else if(x<84){
             m_nCount=PIP;
		     DVR('p');
          }
       }	
	   repaint();
	}

	/**
	 * Opens a fresh socket to the configured ip and port for each command, writes the whole
	 * request and closes everything; the response stream is opened but not read.
	 */
	final	void login(byte[] b_send) {
		SocketConnection request = null;
		OutputStream requestOut = null;
		InputStream responseIn = null;
		try {
			request = (SocketConnection) Connector
					.open("socket://" + m_CMessageData.m_strIp + ":"
							+ m_CMessageData.m_strPort);
			
			requestOut = request.openOutputStream();
			responseIn = request.openInputStream();
			
			requestOut.write(b_send);	
			requestOut.flush();

		} catch (IOException e) {
			e.printStackTrace();
			}
		// Also reached after an IOException, since the catch does not rethrow, so whichever of the
		// three were opened get closed.
		MessageData.CloseIO(responseIn, requestOut, request);
	}
	
	/**
	 * Builds one request for the given key character, stores it in b_dvr and sends it on a new
	 * thread, so the socket work stays off the caller's thread.
	 */
	public void DVR(int key){
		// V733 devices get the eight command bytes hex-encoded in the query as well as in the
		// body; other models get a fixed Control query naming the channel.
		if(m_CMessageData.m_bV733){   //V733
			String strData = "GET /RS485Cmd.cgi?Command=";

			String strLoginMessenge = m_CMessageData.m_strLoginMessenge1 
				+ "Content-Length: 8\r\n" 
				+ m_CMessageData.m_strLoginMessenge2
				+ m_CMessageData.m_strLoginMessenge3;
				
			// The cast binds before the mask, so the device id is cut to its low byte and then
			// read back as a value from 0 to 255.
			int [] nData = { 0x05, 0xFF, 0xC0, (byte) m_CMessageData.n_DeviceId & 0xff, key,
				0x7F, 0x01, 0x32 };

			for(int i=0; i< nData.length;i++){
				// Pads each value to two lowercase hex digits: 0x05 gives "05", 0xC0 gives "c0"
				// and key '1' (0x31) gives "31".
				if(nData[i]<0x10){
					strData+="0"+Integer.toString(nData[i], 16);
				}else
					strData+=Integer.toString(nData[i], 16);
			}
			
			strData=strData+"&SessionID="+m_CMessageData.m_strCookie;
		
			// The header pieces begin with "HTTP/1.1", so this space ends the request target; the
			// trailing CRLF ends the headers, and the eight bytes after it form the body counted
			// by Content-Length.
			strData+= " "+strLoginMessenge+"\r\n";
				
			byte b_Data[] = strData.getBytes();
			byte b[] = new byte[strData.length() + 8];

			System.arraycopy(b_Data, 0, b, 0, b_Data.length);

			for (int index = 0; index < nData.length; index++)
				b[strData.length() + index] = (byte) nData[index];
			this.b_dvr = b;
			b_Data=null;b=null;nData=null;strData=null;strLoginMessenge=null;
		}
		else{
			String strLoginMessenge = m_CMessageData.m_strLoginMessenge1 
				+ "Content-Length: 8\r\n" 
				+ m_CMessageData.m_strLoginMessenge2
				+ m_CMessageData.m_strLoginMessenge3;
				
			String strData = "GET /RS485Cmd.cgi?Control=787E&CH="
					+ m_CMessageData.m_nCh + "&MASTER=1"				
					+ "&Cookie="+ m_CMessageData.m_strCookie;

			strData += " " + strLoginMessenge+"\r\n";
		
			byte b_Data[] = strData.getBytes();
			byte b[] = new byte[strData.length() + 8];

			System.arraycopy(b_Data, 0, b, 0, b_Data.length);

			b[strData.length() + 0] = 0x05;
			b[strData.length() + 1] = (byte) 0xFF;
			b[strData.length() + 2] = (byte) 0xC0;
			// n_mid holds two entries, so n_nextchannel must be 1 or 2; its default of 1 reads
			// n_mid[0].
			b[strData.length() + 3] = (byte) m_CMessageData.n_mid[m_CMessageData.n_nextchannel - 1];
			b[strData.length() + 4] = (byte) key;
			b[strData.length() + 5] = (byte) 0x7F;
			b[strData.length() + 6] = (byte) 0x01;
			b[strData.length() + 7] = (byte) 0x32;

			this.b_dvr = b;
		}
		// Copied into a final local so the thread sends this call's bytes even if a later call
		// replaces b_dvr first.
		final byte[] b_send = b_dvr;
		new Thread(){
			public void run(){
				login(b_send);
			}
		}.start();
		System.gc();
	}
	
    protected void keyPressed(int keyCode){            //使用者按鍵設定函式
       switch(keyCode){
       case KEY_NUM4:                          //鍵盤控制 4 向左
          {
              // Moves the selection left with wraparound: from 0 it jumps to m_nIconSize-1, which
              // is 5, and otherwise steps down by one.
              if (m_nCount-1 < 0)
                 m_nCount=m_nIconSize-1;
              else
                   m_nCount=(m_nCount-1) %m_nIconSize;
           }
           break;
       case KEY_NUM5:                          //鍵盤控制 5 執行選取的功能
           {
              // The key characters here match those sent by pointerPressed for the same button.
              switch(m_nCount){
                 case CH1:
		             DVR('1');
		             break;
		          case CH2:
			         DVR('2');
			         break;
		          case CH3:
			         DVR('3');
			         break;
                 case CH4:
			         DVR('4');
			         break;
			      case CUT4:
				     DVR('a');
				     break;
				  case PIP:
				     DVR('p');
				     break;
                 default:          
                    break;
              }
           }
           break;
       case KEY_NUM6:                           //鍵盤控制 6 向右
		   {
              // Moves right with wraparound, so 5 goes back to 0.
              m_nCount=(m_nCount+1) %m_nIconSize;
           }
           break;
       }
	   repaint();
    }

    public void paint(Graphics g)
    {                                        //圖形繪製函式
		this.callnotify();   //喚醒繪圖緒再告知現成要重繪
       // While a network backup is flagged, video is not drawn and a notice fills the screen; the
       // buttons are still drawn over it.
       if (m_CMessageData.b_downloadmessenge==false)
		   this.m_CSImage.paint(g);  //畫圖
		
       if(m_CMessageData.b_downloadmessenge){
	   g.setColor(ERASE_COLOUR);	    //設定背景顏色
	   g.fillRect (0, 0, this.getWidth(), this.getHeight()); //重繪背景
	   g.setColor(TEXT_COLOUR); 
	   g.drawString ("Network backup, m_bStop video!!", this.getWidth()/2, 
		  this.getHeight()/2, Graphics.HCENTER|Graphics.TOP);        		
	   }
	   
       if(this.m_CSImage.m_bAlarm){
          m_graphic_icon=includepicture("Alarm.jpg");
		  g.drawImage(m_graphic_icon, this.getWidth(), this.getHeight(),
             Graphics.BOTTOM | Graphics.RIGHT);	
		  m_graphic_icon=null;
       }
        // Every icon is reloaded from resources on every paint, and the selected button uses its
        // highlighted image.
        if (m_nCount==CH1){
          m_graphic_icon=includepicture("ch1_a.jpg");
        }
        else{
          m_graphic_icon=includepicture("ch1.jpg");
        }
        g.drawImage(m_graphic_icon, 0,this.getHeight(), 
           Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon=null;
  
        if (m_nCount==CH2){
          m_graphic_icon=includepicture("ch2_a.jpg");
        }
        else{
          m_graphic_icon=includepicture("ch2.jpg");
        }
        // Each icon's x is its index times its own width, so the row lines up when all icons share
        // one width.
        g.drawImage(m_graphic_icon,  m_graphic_icon.getWidth(),
			this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon=null;
  
        if (m_nCount==CH3){
          m_graphic_icon=includepicture("ch3_a.jpg");
        }
        else{
          m_graphic_icon=includepicture("ch3.jpg");
        }
        g.drawImage(m_graphic_icon, 2*m_graphic_icon.getWidth(),
        	this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon=null;
        
		if (m_nCount==CH4){
          m_graphic_icon=includepicture("ch4_a.jpg");
        }
        else{
          m_graphic_icon=includepicture("ch4.jpg");
        }
        g.drawImage(m_graphic_icon, 3*m_graphic_icon.getWidth(),
        	this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon=null;
  
        if (m_nCount==CUT4){
          m_graphic_icon=includepicture("4_down.jpg");
        }
        else{
          m_graphic_icon=includepicture("4.jpg");
        }
      g.drawImage(m_graphic_icon, 4*m_graphic_icon.getWidth(),
	       this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon=null;

       if (m_nCount==PIP){
          m_graphic_icon=includepicture("pip_a.jpg");
        }
        else{
          m_graphic_icon=includepicture("pip.jpg");
        }
      g.drawImage(m_graphic_icon, 5*m_graphic_icon.getWidth(),
	       this.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		m_graphic_icon=null;					  					   
    }

	/**
	 * Reads a resource image into a 4096-byte buffer and decodes it. The loop ends when read
	 * returns -1, or 0 once the buffer is full, so at most 4096 bytes are decoded. On an
	 * IOException the previous m_graphic is returned, and a missing resource gives a null stream
	 * whose NullPointerException is not caught.
	 */
	protected Image includepicture(String strImageFile){
		int i_Length=0;
		byte[] buffer=new byte[4096];
		InputStream iInputStream=this.getClass().getResourceAsStream(strImageFile);

		try{
			int nRead;
			i_Length = 0;
			while ((nRead = iInputStream.read(buffer, i_Length, buffer.length - i_Length)) > 0)
				i_Length += nRead;
			byte[] b_ImgBYTE=new byte[i_Length];
			System.arraycopy(buffer, 0, b_ImgBYTE, 0, i_Length);

			m_graphic=javax.microedition.lcdui.Image.createImage(b_ImgBYTE, 0, i_Length);
			
			
			iInputStream.close();iInputStream=null;
			buffer=null;b_ImgBYTE=null;i_Length=0;
		}catch(IOException ex){}
		return m_graphic;
	}
}
