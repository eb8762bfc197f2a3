/*
 * Displays images pulled from a ShowImage buffer, with a two-row strip of 21 icons along the
 * bottom, and turns taps and keypad presses into RS485Cmd.cgi requests that carry a 10-byte binary
 * command. run() moves each frame into ShowImage.m_graphic, then waits through
 * callrepaint()/callnotify() and the m_bRepaint flag until paint() has started before asking for
 * the next repaint. The input handlers update the selection index m_nCount and the crosshair
 * fields, then call coordinate(), ptzchV732E(), ptzmenu() or ptzmenupd(). Each of those builds the
 * full request into m_bPTZ and then starts a PTZ732ESendThread with this canvas. login() opens a
 * socket to the address in MessageData and writes one buffer. The request layout depends on
 * MessageData.m_bV733 and n_DeviceType, and on which builder runs.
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
 * run() loops and blocks in wait(), so it needs its own thread; paint, the input handlers and the
 * command builders share m_nCount, the crosshair fields and m_bPTZ.
 */
class PTZ732E extends Canvas implements Runnable{
	/**
	 * Indices 0 to 20 name the 21 icons in the order paint() lays them out: CH1..CH10 on the upper
	 * row, then CH11..CH16, AUTO and the four zoom icons on the bottom row. m_nCount holds one of
	 * them as the current selection.
	 */
	private final int CH1 =0;
	private final int CH2 =1;
	private final int CH3 =2;
	private final int CH4 =3;
	private final int CH5 =4;
	private final int CH6 =5;
	private final int CH7 =6;
	private final int CH8 =7;
	private final int CH9 =8;
	private final int CH10 =9;
	private final int CH11 =10;
	private final int CH12 =11;
	private final int CH13 =12;
	private final int CH14 =13;
	private final int CH15 =14;
	private final int CH16 =15;
	private final int AUTO =16;
	private final int ZOOMIN=17;
	private final int ZOOMOUT=18;
	private final int ZOOMMAXIN=19;
	private final int ZOOMMAXOUT=20;

	/**
	 * m_graphic_icon is reused for each icon within one paint. m_graphic receives every image
	 * decoded by includepicture and is set to null at the end of paint.
	 */
	Image m_graphic_icon, m_graphic;
	final static int TARGET_COLOUR=0xFF0000;
	final static int TEXT_COLOUR=0x000000;
	/**
	 * Checked once per loop pass, so run() stops only after the current frame's callrepaint has
	 * returned.
	 */
	public boolean m_bStop = false;
	/**
	 * After a tap these hold absolute screen coordinates. After arrow keys they hold an offset
	 * from the image centre, clamped to plus or minus half the image size. Both uses share the
	 * same two fields.
	 */
	int m_nPointX=0;
	int m_nPointY=0;
	/**
	 * m_bPoint draws the outline cross at a tapped point, and m_bPaintTarget draws the filled
	 * cross at the keypad crosshair; both count down on the shared m_nPaintCount.
	 */
	boolean m_bPoint=false;
	boolean m_bPaintTarget=false;
	int m_nPaintCount=1;
	/**
	 * Equals the 10 raw command bytes appended after the request text, so this must change if the
	 * command length changes.
	 */
	int m_nContentLength=10;
	/**
	 * Matches the icon count (indices 0 to 20); keypad navigation wraps modulo this value, and an
	 * odd value sends NUM2/NUM8 down their odd branch.
	 */
	int m_nIconSize=21;
	ShowImage m_CSImage;
	MessageData m_CMessageData;
	int m_nCount=0;
	/**
	 * Built once in the constructor and reused by every Command= style request.
	 */
	String m_strSendMessenge=null;
	byte[] m_bPTZ=null;
	/**
	 * Starts true so the first frame in run() does not wait for a paint that has not happened yet.
	 */
	boolean m_bRepaint=true;

	public PTZ732E(ShowImage s,MessageData m){
		m_CSImage=s;
		m_CMessageData=m;
		// Assembled only once here, so later changes to the MessageData login strings do not reach
		// Command= style requests; the Control=787E branches rebuild their header on every call.
		m_strSendMessenge=
							(
							  m_CMessageData.m_strLoginMessenge1+
							  "Content-Length: "+m_nContentLength+"\r\n"+
							  m_CMessageData.m_strLoginMessenge2
							);

	}

	public void run(){
		while(!m_bStop){
			// Hands the next frame to ShowImage before requesting a repaint, so paint() draws the
			// newest image.
			m_CSImage.m_graphic = m_CSImage.DBuffer.delBuffer();
			callrepaint();
		}
	}

	/**
	 * Blocks while an earlier repaint is still pending. The flag is cleared only after repaint(),
	 * so the next call waits until paint() runs callnotify(). An interrupt is swallowed, and
	 * repaint() then proceeds anyway.
	 */
	public synchronized void callrepaint(){
		if (!m_bRepaint)
		{
			try {
				this.wait();
			}
			catch(InterruptedException e) {
			}
		}
		repaint();
		m_bRepaint=false;
	}

	/**
	 * Wakes the run() thread and marks that a new repaint may be requested.
	 */
	public synchronized void callnotify(){
		this.notify();
		m_bRepaint=true;
	}

	protected void paint(Graphics g) {
		// Signals first, so the run() thread can fetch the next frame while this paint is still
		// drawing.
		callnotify();

		// While b_downloadmessenge is true, the frame is skipped and a white screen with a centred
		// message is drawn instead.
		if(m_CMessageData.b_downloadmessenge!=true)
			m_CSImage.paint(g);

		if(m_CMessageData.b_downloadmessenge==true){
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(TEXT_COLOUR);
			g.drawString("Network backup, m_bStop video!!", this.getWidth()/2, this.getHeight()/2, Graphics.TOP|Graphics.HCENTER);
		}

		if (m_bPaintTarget==true) {

			// Draws a filled 14x4 and 4x14 cross at the image centre plus the offset. For example,
			// with njpgx=176, njpgy=144 and offset (10,-8), the centre is (98,64) and the
			// horizontal bar starts at (91,62).
			g.setColor(TARGET_COLOUR);
			g.fillRect(m_CSImage.njpgx/2+m_nPointX-7, m_CSImage.njpgy/2+m_nPointY-2 , 14,  4);
			g.fillRect(m_CSImage.njpgx/2+m_nPointX-2, m_CSImage.njpgy/2+m_nPointY-7,  4, 14);
			// Starting from 1, the count rises to 11, so the cross appears on 11 paints and clears
			// itself on the last one.
			if (m_nPaintCount>10)
				m_bPaintTarget=false;
			else
				m_nPaintCount++;

		}
		if (m_bPoint==true) {

			// Draws an outline cross at the absolute tap point; with the count reset to 1, it
			// shows on 3 paints.
			g.setColor(TARGET_COLOUR);
			g.drawRect(m_nPointX-7, m_nPointY-2 ,  14,  4);
			g.drawRect(m_nPointX-2, m_nPointY-7 , 4 , 14);
			if (m_nPaintCount>2)
				m_bPoint=false;
			else
				m_nPaintCount++;

		}

			// The alarm icon is read from resources on every paint and anchored at the canvas's
			// bottom-right corner.
			if (m_CSImage.m_bAlarm==true){

				m_graphic_icon = this.includepicture("Alarm.jpg");

				g.drawImage(m_graphic_icon,  this.getWidth(),  this.getHeight(),
				    	    Graphics.RIGHT|Graphics.BOTTOM);

			    m_graphic_icon=null;
			}

		// Upper row: each icon's bottom edge sits one icon height above the canvas bottom. The x
		// position is index times the width of the icon just loaded, so the rows line up only when
		// all icons share one size. An "_a" image marks the selected index.
		if (m_nCount==CH1)
			m_graphic_icon=this.includepicture("ch1_a.jpg");
		else
			m_graphic_icon=this.includepicture("ch1.jpg");

				g.drawImage(m_graphic_icon,  0,  this.getHeight()-m_graphic_icon.getHeight(),
		    	   Graphics.BOTTOM|Graphics.LEFT);
				m_graphic_icon=null;

	   if (m_nCount==CH2)
		   m_graphic_icon=this.includepicture("ch2_a.jpg");
	   else
		   m_graphic_icon=this.includepicture("ch2.jpg");

	    	    g.drawImage(m_graphic_icon,  m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	   		        Graphics.BOTTOM|Graphics.LEFT);
	    	        m_graphic_icon=null;

	   if (m_nCount==CH3)
		   m_graphic_icon=this.includepicture("ch3_a.jpg");
	   else
		   m_graphic_icon=this.includepicture("ch3.jpg");

	    	    g.drawImage(m_graphic_icon,  2*m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	   		        Graphics.BOTTOM|Graphics.LEFT);
	    	        m_graphic_icon=null;

	   if (m_nCount==CH4)
		   m_graphic_icon=this.includepicture("ch4_a.jpg");
	   else
		   m_graphic_icon=this.includepicture("ch4.jpg");

	    	    g.drawImage(m_graphic_icon,  3*m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	   		        Graphics.BOTTOM|Graphics.LEFT);
	    	        m_graphic_icon=null;

   if (m_nCount==CH5)
	   m_graphic_icon=this.includepicture("ch5_a.jpg");
   else
	   m_graphic_icon=this.includepicture("ch5.jpg");

	    	    g.drawImage(m_graphic_icon,  4*m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	   		        Graphics.BOTTOM|Graphics.LEFT);
	    	        m_graphic_icon=null;

   if (m_nCount==CH6)
	   m_graphic_icon=this.includepicture("ch6_a.jpg");
   else
	   m_graphic_icon=this.includepicture("ch6.jpg");

	    	    g.drawImage(m_graphic_icon,  5*m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	   		        Graphics.BOTTOM|Graphics.LEFT);
	    	        m_graphic_icon=null;

   if (m_nCount==CH7)
	   m_graphic_icon=this.includepicture("ch7_a.jpg");
   else
	   m_graphic_icon=this.includepicture("ch7.jpg");

	    	    g.drawImage(m_graphic_icon,  6*m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	   		        Graphics.BOTTOM|Graphics.LEFT);
	    	        m_graphic_icon=null;

   if (m_nCount==CH8)
	   m_graphic_icon=this.includepicture("ch8_a.jpg");
   else
	   m_graphic_icon=this.includepicture("ch8.jpg");

	    	    g.drawImage(m_graphic_icon,  7*m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	   		        Graphics.BOTTOM|Graphics.LEFT);
	    	        m_graphic_icon=null;

   if (m_nCount==CH9)
	   m_graphic_icon=this.includepicture("ch9_a.jpg");
   else
	   m_graphic_icon=this.includepicture("ch9.jpg");

	    	    g.drawImage(m_graphic_icon,  8*m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	   		        Graphics.BOTTOM|Graphics.LEFT);
	    	        m_graphic_icon=null;

	    	        if (m_nCount==CH10)
	    	 	       m_graphic_icon=this.includepicture("ch10_a.jpg");
	    	 	       else
	    	 	       m_graphic_icon=this.includepicture("ch10.jpg");

	    	        	    g.drawImage(m_graphic_icon,  9*m_graphic_icon.getWidth(),  this.getHeight()-m_graphic_icon.getHeight(),
	    	 	      		        Graphics.BOTTOM|Graphics.LEFT);
	    	 	            m_graphic_icon=null;

	    	 	            if (m_nCount==CH11)
		    	 	 	       m_graphic_icon=this.includepicture("ch11_a.jpg");
		    	 	 	       else
		    	 	 	       m_graphic_icon=this.includepicture("ch11.jpg");

		    	 	        	    // Bottom row: icons CH11 onward are anchored to the canvas
		    	 	        	    // bottom, starting again at x=0.
		    	 	        	    g.drawImage(m_graphic_icon,  0,  this.getHeight(),
		    	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
		    	 	 	            m_graphic_icon=null;

		    	 	 	           if (m_nCount==CH12)
			    	 	 	 	       m_graphic_icon=this.includepicture("ch12_a.jpg");
			    	 	 	 	       else
			    	 	 	 	       m_graphic_icon=this.includepicture("ch12.jpg");

			    	 	 	        	    g.drawImage(m_graphic_icon,   m_graphic_icon.getWidth(),  this.getHeight(),
			    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
			    	 	 	 	            m_graphic_icon=null;

			    	 	 	 	           if (m_nCount==CH13)
				    	 	 	 	       m_graphic_icon=this.includepicture("ch13_a.jpg");
				    	 	 	 	       else
				    	 	 	 	       m_graphic_icon=this.includepicture("ch13.jpg");

				    	 	 	        	    g.drawImage(m_graphic_icon,  2*m_graphic_icon.getWidth(),  this.getHeight(),
				    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
				    	 	 	 	            m_graphic_icon=null;

				    	 	 	 	           if (m_nCount==CH14)
					    	 	 	 	       m_graphic_icon=this.includepicture("ch14_a.jpg");
					    	 	 	 	       else
					    	 	 	 	       m_graphic_icon=this.includepicture("ch14.jpg");

					    	 	 	        	    g.drawImage(m_graphic_icon,  3*m_graphic_icon.getWidth(),  this.getHeight(),
					    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
					    	 	 	 	            m_graphic_icon=null;

					    	 	 	 	           if (m_nCount==CH15)
						    	 	 	 	       m_graphic_icon=this.includepicture("ch15_a.jpg");
						    	 	 	 	       else
						    	 	 	 	       m_graphic_icon=this.includepicture("ch15.jpg");

						    	 	 	        	    g.drawImage(m_graphic_icon,  4*m_graphic_icon.getWidth(),  this.getHeight(),
						    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
						    	 	 	 	            m_graphic_icon=null;

						    	 	 	 	           if (m_nCount==CH16)
							    	 	 	 	       m_graphic_icon=this.includepicture("ch16_a.jpg");
							    	 	 	 	       else
							    	 	 	 	       m_graphic_icon=this.includepicture("ch16.jpg");

							    	 	 	        	    g.drawImage(m_graphic_icon,  5*m_graphic_icon.getWidth(),  this.getHeight(),
							    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
							    	 	 	 	            m_graphic_icon=null;

							    	 	 	 	           // AUTO uses a "_down" image for its selected state
							    	 	 	 	           // instead of "_a".
							    	 	 	 	           if (m_nCount==AUTO)
								    	 	 	 	       m_graphic_icon=this.includepicture("auto_down.jpg");
								    	 	 	 	       else
								    	 	 	 	       m_graphic_icon=this.includepicture("auto.jpg");

								    	 	 	        	    g.drawImage(m_graphic_icon,  6*m_graphic_icon.getWidth(),  this.getHeight(),
								    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
								    	 	 	 	            m_graphic_icon=null;

								    	 	 	 	           if (m_nCount==ZOOMIN)
									    	 	 	 	       m_graphic_icon=this.includepicture("2Col_focus_in_a.jpg");
									    	 	 	 	       else
									    	 	 	 	       m_graphic_icon=this.includepicture("2Col_focus_in.jpg");

									    	 	 	        	    g.drawImage(m_graphic_icon,  7*m_graphic_icon.getWidth(),  this.getHeight(),
									    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
									    	 	 	 	            m_graphic_icon=null;

									    	 	 	 	           if (m_nCount==ZOOMOUT)
										    	 	 	 	       m_graphic_icon=this.includepicture("2Col_focus_out_a.jpg");
										    	 	 	 	       else
										    	 	 	 	       m_graphic_icon=this.includepicture("2Col_focus_out.jpg");

										    	 	 	        	    g.drawImage(m_graphic_icon,  8*m_graphic_icon.getWidth(),  this.getHeight(),
										    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
										    	 	 	 	            m_graphic_icon=null;

										    	 	 	 	           if (m_nCount==ZOOMMAXIN)
											    	 	 	 	       m_graphic_icon=this.includepicture("zoom_in_a.jpg");
											    	 	 	 	       else
											    	 	 	 	       m_graphic_icon=this.includepicture("zoom_in.jpg");

											    	 	 	        	    g.drawImage(m_graphic_icon,  9*m_graphic_icon.getWidth(),  this.getHeight(),
											    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
											    	 	 	 	            m_graphic_icon=null;

											    	 	 	 	           if (m_nCount==ZOOMMAXOUT)
												    	 	 	 	       m_graphic_icon=this.includepicture("zoom_out_a.jpg");
												    	 	 	 	       else
												    	 	 	 	       m_graphic_icon=this.includepicture("zoom_out.jpg");

												    	 	 	        	    g.drawImage(m_graphic_icon,  10*m_graphic_icon.getWidth(),  this.getHeight(),
												    	 	 	 	      		        Graphics.BOTTOM|Graphics.LEFT);
												    	 	 	 	            m_graphic_icon=null;


		// Drops the image references so decoded icons are not held between paints.
		m_graphic=null;
		m_graphic_icon=null;
   }

	/**
	 * Decodes a resource image by reading it fully into memory. The result is also stored in
	 * m_graphic.
	 */
	protected Image  includepicture(String filename)
	{
		int ch;
		InputStream input  = this.getClass().getResourceAsStream(filename);

		byte[] array = new byte[4096];
		try
		{
			int nRead;
			ch = 0;
			// The loop ends when read returns -1 at end of stream, or 0 once the 4096-byte buffer
			// is full, because the requested length is then 0; at most 4096 bytes are read.
			while ((nRead = input.read(array, ch, array.length - ch)) > 0)
				ch += nRead;
			byte[] data = new byte[ch];
			System.arraycopy(array, 0, data, 0, ch);
			// Builds the image from exactly the ch bytes that were read, not the whole buffer.
			m_graphic = Image.createImage(data, 0, ch);
			if (input != null)
			{ input.close();}
				input = null;
				array = null;

		}
		catch (IOException ex)
		{
		}
		return m_graphic;
	}

	/**
	 * Sends a command to centre on screen point (x,y), encoded as one cell of a 16x12 grid over
	 * the image.
	 */
	protected void coordinate(int x,int y){
		if(m_CMessageData.m_bV733==true&&m_CMessageData.n_DeviceType==8){
			String strPTZ = "GET /RS485Cmd.cgi?Command=";
			int[] bPTZ=new int[]{0x07,0xd0,(byte) m_CMessageData.n_DeviceId,0x3c,
	 				0x52,   0x00,  0x00,0,
	 				0x01,   0x32
			};
			// grid cell (16 x 12) of the chosen point
			int cellw=m_CSImage.njpgx/16+1;
			int cellh=m_CSImage.njpgy/12+1;
			// The +1 keeps cellx at most 15 and celly at most 11 for any point inside the image,
			// so each fits in 4 bits. Example: a 176x144 image gives cellw=12 and cellh=13, and
			// point (100,50) maps to cell (8,3).
			int cellx=x/cellw;
			int celly=y/cellh;
			// Shift binds tighter than |, so the row goes in the high nibble and the column in the
			// low nibble: (8,3) gives 0x38.
			bPTZ[5]=(byte) (cellx|celly<<4);
			// & binds looser than +, so the whole sum of bytes 1 to 6 is masked; byte 0 is
			// excluded. With device id 1 and cell 0x38: 208+1+60+82+56+0=407, masked to 151
			// (0x97).
			bPTZ[7]=(bPTZ[1]+bPTZ[2]+bPTZ[3]+
					bPTZ[4]+bPTZ[5]+bPTZ[6]&0xff);

			// Encodes each byte as two lowercase hex digits (0x07 gives "07"), so the query
			// carries all 10 bytes as 20 characters. The same bytes are also appended raw after
			// the text.
			for(int i=0;i<bPTZ.length;i++){
				if((bPTZ[i]&0xff)<16)
					strPTZ=strPTZ+"0"+Integer.toString(bPTZ[i]&0xff,16);
				else
					strPTZ=strPTZ + Integer.toString(bPTZ[i]&0xff,16);
			}
			strPTZ=strPTZ+"&SessionID="+
			m_CMessageData.m_strCookie+" "+
			m_strSendMessenge +"\r\n";

			byte[] sendPTZbuf = strPTZ.getBytes();
			// The raw bytes start at index strPTZ.length(), directly after the request text.
			byte[] allbuf = new byte[strPTZ.length()+bPTZ.length];

			System.arraycopy(sendPTZbuf, 0, allbuf, 0, sendPTZbuf.length);
			for(int i=0;i<bPTZ.length;i++){
				allbuf[strPTZ.length()+i]=(byte) bPTZ[i];
			}
			m_bPTZ=allbuf;

		} else {
			// Content-Length is fixed at 10 to cover the raw command bytes appended below.
			String  strLoginMessenge3=
				(m_CMessageData.m_strLoginMessenge1+
				"Content-Length: "+"10"+"\r\n"+
				m_CMessageData.m_strLoginMessenge2+
				m_CMessageData.m_strLoginMessenge3
				);

			String strPTZ = "GET /RS485Cmd.cgi?Control=787E&CH="+
			m_CMessageData.m_nCh+"&MASTER=0"+"&Cookie="+
			m_CMessageData.m_strCookie+" "+
			strLoginMessenge3+"\r\n";

			byte[] sendPTZbuf = strPTZ.getBytes();
			byte[] allbuf = new byte[strPTZ.length()+10];

			System.arraycopy(sendPTZbuf, 0, allbuf, 0, sendPTZbuf.length);

			// Byte 2 comes from n_mid indexed by n_nextchannel-1, so n_nextchannel must be at
			// least 1.
			allbuf[strPTZ.length()]=(byte)0x07;
			allbuf[strPTZ.length()+1]=(byte) 0xd0;
			allbuf[strPTZ.length()+2]=
			(byte) m_CMessageData.n_mid[m_CMessageData.n_nextchannel-1];
			allbuf[strPTZ.length()+3]=(byte) 0x3c;
			allbuf[strPTZ.length()+4]=(byte) 0x52;
			int cellw=m_CSImage.njpgx/16+1;
			int cellh=m_CSImage.njpgy/12+1;
			int cellx=x/cellw;
			int celly=y/cellh;
			allbuf[strPTZ.length()+5]=(byte) (cellx|celly<<4);
			allbuf[strPTZ.length()+6]=(byte) 0x00;
			// Sums the signed byte values; the cast back to byte keeps the low 8 bits, which match
			// the unsigned sum modulo 256.
			int sum=0;
			for(int i=1;i<=6;i++)
			  sum+=allbuf[strPTZ.length()+i];
			allbuf[strPTZ.length()+7]=(byte) sum;
			allbuf[strPTZ.length()+8]=(byte) 0x01;
			allbuf[strPTZ.length()+9]=(byte) 0x32;
			m_bPTZ=allbuf;

		}
		// Starts the send thread only after m_bPTZ holds the complete request.
		new PTZ732ESendThread(this).start();
	}

	/**
	 * Opens a socket, writes the whole buffer once and closes it, without reading any reply.
	 */
	final void login(byte[] b_send) {
		SocketConnection s = null;
		OutputStream os = null;
		InputStream  in = null;
		try {

			String strUrl="socket://" +
			m_CMessageData.m_strIp +
			":" +
			m_CMessageData.m_strPort;
			s = (SocketConnection) Connector.open(strUrl);
			os = s.openOutputStream();
			in = s.openInputStream();
			os.write(b_send);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs after the catch, so the streams and the connection are closed after an IOException
		// too.
		MessageData.CloseIO(in, os, s);
	}

  /**
   * Handle the pointer event
   *
   * @param x
   * @param y
   */
	protected void pointerPressed(int x,int y) {
		// The non-short-circuit & still evaluates both comparisons. The y bound is inclusive,
		// while the x bound is exclusive.
		if (   (x<m_CSImage.njpgx)&
				(y<=m_CSImage.njpgy)
			)
		{
			m_bPoint=true;
			m_nPaintCount=1;
			m_nPointX=x;
			m_nPointY=y;
			repaint();
			// Passes absolute screen coordinates, whereas NUM0 passes the image centre plus the
			// crosshair offset.
			coordinate(x,y);
		}
		// The bottom 14 pixels hold the lower icon row, split into 14-pixel bands; for example,
		// x=50 selects CH14 and calls ptzchV732E(13). This test is independent of the image test
		// above, so one tap can both aim and pick an icon.
		if(((this.getHeight()-7*2)<y)){
		      if(x<7*2) {m_nCount=CH11;ptzchV732E(CH11);}
		      else if(x<14*2) {m_nCount=CH12;ptzchV732E(CH12);}
		      else if(x<21*2) {m_nCount=CH13;ptzchV732E(CH13);}
					else if(x<28*2) {m_nCount=CH14;ptzchV732E(CH14);}
					else if(x<35*2) {m_nCount=CH15;ptzchV732E(CH15);}
					else if(x<42*2) {m_nCount=CH16;ptzchV732E(CH16);}
					else if(x<49*2) {m_nCount=AUTO;   if (m_CMessageData.n_DeviceType==8){
															// Device type 8 uses the 0x4b layout built by
															// ptzmenu(); all other types use ptzmenupd(). The
															// last argument is 1 for single steps and 20 for the
															// max-zoom icons.
															ptzmenu(255,239, 1);
															} else {
															ptzmenupd(144,0,0,0,1);
															}
															}
					else if(x<56*2) {m_nCount=ZOOMIN; if (m_CMessageData.n_DeviceType==8){
															ptzmenu(247,255,  1);
															} else {
															ptzmenupd(1,0,0,0,1);
															}
															}
					else if(x<63*2) {m_nCount=ZOOMOUT;if (m_CMessageData.n_DeviceType==8){
															ptzmenu(251,255,  1);
															} else {
															ptzmenupd(0,128,0,0,1);
															}
															}
					else if(x<70*2) {m_nCount=ZOOMMAXIN;if (m_CMessageData.n_DeviceType==8){
															ptzmenu(254,255, 20);
															} else {
															ptzmenupd(0,32,32,32,20);
															}
															}
					else if(x<77*2) {m_nCount=ZOOMMAXOUT;if (m_CMessageData.n_DeviceType==8){
															ptzmenu(253,255, 20);
															} else {
															ptzmenupd(0,64,32,32,20);
															}
															}
          }
          else if(((this.getHeight()-7*4)<y)){
          // The band 14 to 28 pixels above the bottom maps to CH1..CH10. Taps at x of 140 or more
          // in this band do nothing.
          if(x<7*2) {m_nCount=CH1;ptzchV732E(CH1);}
          else if(x<14*2) {m_nCount=CH2;ptzchV732E(CH2);}
          else if(x<21*2) {m_nCount=CH3;ptzchV732E(CH3);}
					else if(x<28*2) {m_nCount=CH4;ptzchV732E(CH4);}
					else if(x<35*2) {m_nCount=CH5;ptzchV732E(CH5);}
					else if(x<42*2) {m_nCount=CH6;ptzchV732E(CH6);}
					else if(x<49*2) {m_nCount=CH7;ptzchV732E(CH7);}
					else if(x<56*2) {m_nCount=CH8;ptzchV732E(CH8);}
					else if(x<63*2) {m_nCount=CH9;ptzchV732E(CH9);}
					else if(x<70*2) {m_nCount=CH10;ptzchV732E(CH10);}
          }

		// Redraws so that a changed selection highlight appears.
		repaint();
  }

  /**
   * Handle the event of key
   *
   * @param keyCode
   */

		public void keyPressed(int keyCode)
		{
			switch (keyCode) {

			            case Canvas.KEY_NUM0:
			            	// Sends the crosshair position as an absolute point, then resets the
			            	// offset so the cross returns to the image centre.
			            	coordinate(m_CSImage.njpgx/2+m_nPointX,m_CSImage.njpgy/2+m_nPointY);
			            	clear();
			                break;

					    case Canvas.KEY_NUM2:
 			        	   // NUM2 moves between vertically aligned icons. With 21 icons: 3 goes to
 			        	   // 13, 13 goes to 23 and then to 23%21+1=3, 10 goes to 0, and 0 goes to
 			        	   // 10. Index 20 has no icon above it, so it stays where it is.
 			        	   if(m_nIconSize%2==0)
                              m_nCount=(m_nCount+m_nIconSize/2)%m_nIconSize;
					       else {
					    	   if(m_nCount!=m_nIconSize-1)
					           {
					        	if(m_nCount==m_nIconSize/2)
					            	m_nCount=0;
					        	else
					        		{
					        		m_nCount+=m_nIconSize/2;
					        		if(m_nCount/m_nIconSize>0)
					        			m_nCount=m_nCount%m_nIconSize+1;
					        		}
					           }
					       }
					       break;
					     case Canvas.KEY_NUM4:
					       // Moves left, wrapping from 0 to 20.
					       if(m_nCount-1<0)
					    	   m_nCount=m_nIconSize-1;
					       else
   					    	   m_nCount=(m_nCount-1)%m_nIconSize;
	    	 	          break;

					    case Canvas.KEY_NUM5:
					    	// Performs the same actions as tapping the selected icon.
					    	switch(m_nCount) {
			        	      case  CH1 : ptzchV732E(CH1);break;
			        	      case  CH2 : ptzchV732E(CH2);break;
			        	      case  CH3 : ptzchV732E(CH3);break;
			        	      case  CH4 : ptzchV732E(CH4);break;
			        	      case  CH5 : ptzchV732E(CH5);break;
			        	      case  CH6 : ptzchV732E(CH6);break;
			        	      case  CH7 : ptzchV732E(CH7);break;
			        	      case  CH8 : ptzchV732E(CH8);break;
			        	      case  CH9 : ptzchV732E(CH9);break;
			        	      case  CH10 :ptzchV732E(CH10);break;
			        	      case  CH11 :ptzchV732E(CH11);break;
			        	      case  CH12 :ptzchV732E(CH12);break;
			        	      case  CH13 :ptzchV732E(CH13);break;
			        	      case  CH14 :ptzchV732E(CH14);break;
			        	      case  CH15 :ptzchV732E(CH15);break;
			        	      case  CH16 :ptzchV732E(CH16);break;
							  case  AUTO:  if (m_CMessageData.n_DeviceType==8){
				                       			ptzmenu(255,239, 1);
											} else {
												ptzmenupd(144,0,0,0,1);
											}
											break;

							  case  ZOOMIN:if (m_CMessageData.n_DeviceType==8){
								                ptzmenu(247,255,  1);
											} else {
								                ptzmenupd(1,0,0,0,1);
											}
							                break;
							  case  ZOOMOUT:if (m_CMessageData.n_DeviceType==8){
								               ptzmenu(251,255,  1);
											} else {
								               ptzmenupd(0,128,0,0,1);
											}
							               break;
							  case  ZOOMMAXIN :if (m_CMessageData.n_DeviceType==8){
								              ptzmenu(254,255, 20);
											} else {
								              ptzmenupd(0,32,32,32,20);
											}
							              break;
							  case  ZOOMMAXOUT:if (m_CMessageData.n_DeviceType==8){
								               ptzmenu(253,255, 20);
											} else {
								               ptzmenupd(0,64,32,32,20);
											}
							               break;
			            	  }
				              break;
				        case Canvas.KEY_NUM6:

				        	// Moves right, wrapping from 20 to 0.
				        	m_nCount=(m_nCount+1)%m_nIconSize;
	    	 	          break;
				        case Canvas.KEY_NUM8:
				        	   // Identical to NUM2; since the move toggles between the two rows,
				        	   // up and down give the same result.
				        	   if(m_nIconSize%2==0)
	                              m_nCount=(m_nCount+m_nIconSize/2)%m_nIconSize;
						       else {
						    	   if(m_nCount!=m_nIconSize-1)
						           {
						        	if(m_nCount==m_nIconSize/2)
						            	m_nCount=0;
						        	else
						        		{
						        		m_nCount+=m_nIconSize/2;
						        		if(m_nCount/m_nIconSize>0)
						        			m_nCount=m_nCount%m_nIconSize+1;
						        		}
						           }
						       }
						       break;
			            default:
			                  // Arrow actions move the crosshair offset 10 pixels horizontally or
			                  // 8 pixels vertically, clamped at half the image size.
			                  int action = getGameAction(keyCode);

			                  switch (action) {
			                      case RIGHT:
			                    	 // Example with njpgx=176: from offset 80, a move to 90 would
			                    	 // exceed 88, so the offset is set to 88; after that, 88<88
			                    	 // fails and RIGHT has no effect.
			                    	 if ((-m_CSImage.njpgx/2<=m_nPointX) & (m_nPointX<m_CSImage.njpgx/2))
				                        if (m_nPointX+10>m_CSImage.njpgx/2)
				                        	m_nPointX=m_CSImage.njpgx/2;
				                        else
			                                m_nPointX+=10;
			                          break;

			                      case LEFT:
			                   	 if ((-m_CSImage.njpgx/2<m_nPointX) & (m_nPointX<=m_CSImage.njpgx/2))
			                   		if (m_nPointX-10<-m_CSImage.njpgx/2)
			                   		   m_nPointX=-m_CSImage.njpgx/2;
			                   		else
					                   	  m_nPointX-=10;
							     break;

			                      case DOWN:
			                    if ((-m_CSImage.njpgy/2<=m_nPointY) & (m_nPointY<m_CSImage.njpgy/2))
			                    	if (m_nPointY+8>m_CSImage.njpgy/2)
			                    	    m_nPointY=m_CSImage.njpgy/2;
		                            else
						              m_nPointY+=8;
			                       break;

			                      case UP:
			                  if ((-m_CSImage.njpgy/2<m_nPointY) & (m_nPointY<=m_CSImage.njpgy/2))
			                	    if (m_nPointY-8<-m_CSImage.njpgy/2)
			                	    	m_nPointY=-m_CSImage.njpgy/2;
			                	    else
					                    m_nPointY-=8;
			                     break;

			                      default:
			                }
			            // Any key that reaches this default branch, even one with no game action,
			            // shows the filled cross for 11 paints.
			            m_bPaintTarget=true;
			            m_nPaintCount=1;
			        }
			    repaint();
			}

		/**
		 * Builds a channel-select command. The layout is chosen by m_bV733 and then by device type
		 * 8 or 18.
		 */
		public void ptzchV732E(int ch){
			if(m_CMessageData.m_bV733==true){
				if(m_CMessageData.n_DeviceType==8){
					String strPTZ = "GET /RS485Cmd.cgi?Command=";
					int[] bPTZ=new int[]{0x07,0xd0,(byte) m_CMessageData.n_DeviceId,0x3c,
									0x50,   (byte) ch,  0x00,0,
									0x01,   0x32
					};
					// Example with ch=2 and device id 1: 208+1+60+80+2+0=351, masked to 95 (0x5f).
					bPTZ[7]=(bPTZ[1]+bPTZ[2]+bPTZ[3]+
							bPTZ[4]+bPTZ[5]+bPTZ[6]&0xff);

					for(int i=0;i<bPTZ.length;i++){
						if((bPTZ[i]&0xff)<16)
							strPTZ=strPTZ+"0"+Integer.toString(bPTZ[i]&0xff,16);
						else
							strPTZ=strPTZ + Integer.toString(bPTZ[i]&0xff,16);
					}

					strPTZ=strPTZ+"&SessionID="+
					m_CMessageData.m_strCookie+" "+
					m_strSendMessenge +"\r\n";
					byte[] sendPTZbuf = strPTZ.getBytes();
					byte[] allbuf = new byte[strPTZ.length()+bPTZ.length];


					System.arraycopy(sendPTZbuf, 0, allbuf, 0, sendPTZbuf.length);

					for(int i=0;i<bPTZ.length;i++){
						allbuf[strPTZ.length()+i]=(byte) bPTZ[i];
					}
					m_bPTZ=allbuf;

				} else if(m_CMessageData.n_DeviceType==18){
					// Type 18 takes a 1-based channel number, so index 2 is sent as 3.
					ch+=1;
					String strPTZ = "GET /RS485Cmd.cgi?Command=";
					int[] bPTZ=new int[]{0x07,0xff,(byte) m_CMessageData.n_DeviceId,0,
									0x7,   0,(byte) ch,0,
									0x01,0x32
					};
					// This checksum covers bytes 2 to 6 and skips the 0xff byte. Example with id 1
					// and channel 3: 1+0+7+0+3=11, giving the hex text "07ff01000700030b0132".
					bPTZ[7]=(bPTZ[2]+bPTZ[3]+bPTZ[4]+
							bPTZ[5]+bPTZ[6]&0xff);

					for(int i=0;i<bPTZ.length;i++){
						if((bPTZ[i]&0xff)<16)
							strPTZ=strPTZ+"0"+Integer.toString(bPTZ[i]&0xff,16);
						else
							strPTZ=strPTZ + Integer.toString(bPTZ[i]&0xff,16);
					}

					strPTZ=strPTZ+"&SessionID="+
					m_CMessageData.m_strCookie+" "+
					m_strSendMessenge +"\r\n";
					byte[] sendPTZbuf = strPTZ.getBytes();
					byte[] allbuf = new byte[strPTZ.length()+bPTZ.length];

					System.arraycopy(sendPTZbuf, 0, allbuf, 0, sendPTZbuf.length);

					for(int i=0;i<bPTZ.length;i++){
						allbuf[strPTZ.length()+i]=(byte) bPTZ[i];
					}
					m_bPTZ=allbuf;
				}
			}else {
				// Builds the Control=787E request, with a 0x50 command and the channel index in
				// byte 5.
				int sum=0;
				String  strLoginMessenge3=
								(m_CMessageData.m_strLoginMessenge1+
								"Content-Length: "+"10"+"\r\n"+
								m_CMessageData.m_strLoginMessenge2+
								m_CMessageData.m_strLoginMessenge3
								);

				String strPTZ = "GET /RS485Cmd.cgi?Control=787E&CH="+
								m_CMessageData.m_nCh+"&MASTER=0"+"&Cookie="+
								m_CMessageData.m_strCookie+" "+
								strLoginMessenge3+"\r\n";

				byte[] sendPTZbuf = strPTZ.getBytes();
				byte[] allbuf = new byte[strPTZ.length()+10];

				System.arraycopy(sendPTZbuf, 0, allbuf, 0, sendPTZbuf.length);

				allbuf[strPTZ.length()]=(byte)0x07;
				allbuf[strPTZ.length()+1]=(byte) 0xd0;
				allbuf[strPTZ.length()+2]=
				(byte) m_CMessageData.n_mid[m_CMessageData.n_nextchannel-1];
				allbuf[strPTZ.length()+3]=(byte) 0x3c;
				allbuf[strPTZ.length()+4]=(byte) 0x50;
				allbuf[strPTZ.length()+5]=(byte) ch;
				allbuf[strPTZ.length()+6]=(byte) 0x00;
				sum+=(
					allbuf[strPTZ.length()+1] +
					allbuf[strPTZ.length()+2] +
					allbuf[strPTZ.length()+3] +
					allbuf[strPTZ.length()+4] +
					allbuf[strPTZ.length()+5] +
					allbuf[strPTZ.length()+6]
					);
				allbuf[strPTZ.length()+7]=(byte) sum;
				allbuf[strPTZ.length()+8]=(byte) 0x01;
				allbuf[strPTZ.length()+9]=(byte) 0x32;
				m_bPTZ=allbuf;


			}//if DEVICETYPE=V733
			new PTZ732ESendThread(this).start();

		}
		/**
		 * Always builds a Command= style request with an 0xff header, whatever m_bV733 is. The
		 * five arguments fill bytes 3 to 6 and byte 8.
		 */
		public void ptzmenupd(int up,int down,int left,int right,int speed){

			int[] bPTZ;
			String strPTZ = "GET /RS485Cmd.cgi?Command=";
			bPTZ=new int[]{0x07,0xff,(byte) m_CMessageData.n_DeviceId,(byte) up,
			(byte) down,   (byte) left, (byte)right,0,
			(byte)speed,   0x32
			};

			// Example for ZOOMIN, ptzmenupd(1,0,0,0,1) with id 1: the checksum is 1+1+0+0+0=2, and
			// the final bytes are 02 01 32.
			bPTZ[7]=(bPTZ[2]+bPTZ[3]+bPTZ[4]+
					bPTZ[5]+bPTZ[6]&0xff);

			for(int i=0;i<bPTZ.length;i++){
				if((bPTZ[i]&0xff)<16)
					strPTZ=strPTZ+"0"+Integer.toString(bPTZ[i]&0xff,16);
				else
					strPTZ=strPTZ + Integer.toString(bPTZ[i]&0xff,16);
			}
			strPTZ=strPTZ+"&SessionID="+
			m_CMessageData.m_strCookie+" "+
			m_strSendMessenge +"\r\n";
			byte[] sendPTZbuf = strPTZ.getBytes();
			byte[] allbuf = new byte[strPTZ.length()+bPTZ.length];

			System.arraycopy(sendPTZbuf, 0, allbuf, 0, sendPTZbuf.length);

			for(int i=0;i<bPTZ.length;i++){
				allbuf[strPTZ.length()+i]=(byte) bPTZ[i];
			}
			m_bPTZ=allbuf;
			new PTZ732ESendThread(this).start();

		}
		/**
		 * Builds an 0x4b command. para1 and para2 fill bytes 5 and 6, and para3 fills byte 8.
		 */
		public void ptzmenu(int para1,int para2,int para3){
			if(m_CMessageData.m_bV733==true){
				String strPTZ = "GET /RS485Cmd.cgi?Command=";
				// The byte casts make 255 become -1 and 239 become -17 in the int array. The
				// masked checksum is still the unsigned sum modulo 256: for AUTO with id 1,
				// 208+1+60+75-1-17=326, which gives 0x46.
				int[] bPTZ=new int[]{0x07,0xd0,(byte) m_CMessageData.n_DeviceId,0x3c,
								0x4b,   (byte) para1,  (byte) para2,0,
								(byte)para3,   0x32
				};
				bPTZ[7]=(bPTZ[1]+bPTZ[2]+bPTZ[3]+
						bPTZ[4]+bPTZ[5]+bPTZ[6]&0xff);

				for(int i=0;i<bPTZ.length;i++){
					if((bPTZ[i]&0xff)<16)
						strPTZ=strPTZ+"0"+Integer.toString(bPTZ[i]&0xff,16);
					else
						strPTZ=strPTZ + Integer.toString(bPTZ[i]&0xff,16);
				}
				strPTZ=strPTZ+"&SessionID="+
				m_CMessageData.m_strCookie+" "+
				m_strSendMessenge +"\r\n";
				byte[] sendPTZbuf = strPTZ.getBytes();
				byte[] allbuf = new byte[strPTZ.length()+bPTZ.length];

				System.arraycopy(sendPTZbuf, 0, allbuf, 0, sendPTZbuf.length);

				for(int i=0;i<bPTZ.length;i++){
					allbuf[strPTZ.length()+i]=(byte) bPTZ[i];
				}
				m_bPTZ=allbuf;

			} else {
				int sum=0;
				String  strLoginMessenge3=
								(m_CMessageData.m_strLoginMessenge1+
								"Content-Length: "+"10"+"\r\n"+
								m_CMessageData.m_strLoginMessenge2+
								m_CMessageData.m_strLoginMessenge3
								);

				String strPTZ = "GET /RS485Cmd.cgi?Control=787E&CH="+
								m_CMessageData.m_nCh+"&MASTER=0"+"&Cookie="+
								m_CMessageData.m_strCookie+" "+
								strLoginMessenge3+"\r\n";

				byte[] sendPTZbuf = strPTZ.getBytes();
				byte[] allbuf = new byte[strPTZ.length()+10];

				System.arraycopy(sendPTZbuf, 0, allbuf, 0, sendPTZbuf.length);

				allbuf[strPTZ.length()]=(byte)0x07;
				allbuf[strPTZ.length()+1]=(byte) 0xd0;
				allbuf[strPTZ.length()+2]=
				(byte) m_CMessageData.n_mid[m_CMessageData.n_nextchannel-1];
				allbuf[strPTZ.length()+3]=(byte) 0x3c;
				allbuf[strPTZ.length()+4]=(byte) 0x4b;
				allbuf[strPTZ.length()+5]=(byte) para1;
				allbuf[strPTZ.length()+6]=(byte) para2;
				sum+=(
					allbuf[strPTZ.length()+1] +
					allbuf[strPTZ.length()+2] +
					allbuf[strPTZ.length()+3] +
					allbuf[strPTZ.length()+4] +
					allbuf[strPTZ.length()+5] +
					allbuf[strPTZ.length()+6]
					);
				allbuf[strPTZ.length()+7]=(byte) sum;
				allbuf[strPTZ.length()+8]=(byte) para3;
				allbuf[strPTZ.length()+9]=(byte) 0x32;
				m_bPTZ=allbuf;
				}// if(m_bV733)
				new PTZ732ESendThread(this).start();
		}
	/**
	 * Re-centres the crosshair and also zeroes njx and njy on the shared ShowImage.
	 */
	public void clear()
	{
		   m_nPointX=0;
           m_nPointY=0;
           m_CSImage.njx=0;
           m_CSImage.njy=0;
	}
}
