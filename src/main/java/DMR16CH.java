/*
 * Video canvas for a 16-channel unit that also lets the user pick a channel, a split view or PIP,
 * by touch or keypad. Frames arrive through the same handshake as the plain camera canvas: run
 * pulls a frame, callrepaint waits for paint, and paint releases it through callnotify. paint
 * overlays two rows of button icons, highlighting the one whose index equals m_nCount. Choosing a
 * button makes DVR build an HTTP GET carrying an 8-byte binary command. A short-lived thread then
 * writes it to the server at MessageData's m_strIp and m_strPort.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DMR16CH extends Canvas implements Runnable {
  final static int ERASE_COLOUR = 0xffffff;
  final static int TEXT_COLOUR  = 0x000000;

  ShowImage  m_CSImage      = null;
  MessageData m_CMessageData = null;

  Image      m_graphic;
  Image      m_graphic_icon;

  /**
   * These constants are both selection indices and layout slots. Index i sits in column i % 10 and
   * row i / 10 of the icon grid, so CH1–CH10 fill the upper row, and CH11–CH16, CUT4, CUT9, CUT16
   * and PIP fill the lower row.
   */
  final private int    CH1     = 0;
  final private int    CH2     = 1;
  final private int    CH3     = 2;
  final private int    CH4     = 3;
  final private int    CH5     = 4;
  final private int    CH6     = 5;
  final private int    CH7     = 6;
  final private int    CH8     = 7;
  final private int    CH9     = 8;
  final private int    CH10    = 9;
  final private int    CH11    = 10;
  final private int    CH12    = 11;
  final private int    CH13    = 12;
  final private int    CH14    = 13;
  final private int    CH15    = 14;
  final private int    CH16    = 15;
  final private int    PIP     = 19;
  final private int    CUT4    = 16;
  final private int    CUT9    = 17;
  final private int    CUT16   = 18;

  String m_strLoginMessenge;
  String m_strSendMessenge;
  

  /**
   * Index of the highlighted button, in the range 0 to 19. It is kept in range by keyPressed and
   * set directly by pointerPressed.
   */
  int m_nCount             = 0;
  int m_nChNum             = 0;

  int m_nContentLength     = 8; 
  /**
   * Number of selectable buttons. Half of it, 10, is the row width used for up and down moves.
   */
  int m_nIconSize          = 20;
 
  /**
   * Holds the most recently built request, that is, header text followed by the 8 raw command
   * bytes.
   */
  byte[] b_dvr             = null;
  boolean m_bStop          = false;
  boolean m_bRepaint       = true;

  public DMR16CH(ShowImage sCSImage, MessageData m_CMessageData)
  {

    this.m_CSImage = sCSImage;
    this.m_CMessageData = m_CMessageData;  

    m_strLoginMessenge  = this.m_CMessageData.m_strLoginMessenge1 +
                          "Content-Length: 8\r\n" +
                          this.m_CMessageData.m_strLoginMessenge2;
  }

  public void run()
  {
    while(!m_bStop)
    {
      m_CSImage.m_graphic = m_CSImage.DBuffer.delBuffer();
        callrepaint();
    }
  }

    /**
     * The first call returns at once. After that the thread blocks until paint calls callnotify,
     * which throttles frame fetching to the display rate.
     */
    synchronized public void callrepaint()
    {
     if (!m_bRepaint)
         try
         {
              wait();
         }
         catch(InterruptedException e)
         {
         }
         repaint();
         m_bRepaint=false;
    }

    synchronized public void callnotify()
   {
    notify();
    m_bRepaint=true;
   }



  /**
   * Touch targets are fixed 14-pixel cells on a 10-column grid. For example, a tap at x=50 in the
   * bottom 14 pixels lands in the fourth cell, 42 to 55, selecting CH14 and sending 0x45. Taps at
   * x of 140 or more, or above the two rows, send nothing but still repaint.
   */
  protected void pointerPressed(int x, int y)
  {
    // This is the bottom strip: CH11–CH16 followed by CUT4, CUT9, CUT16 and PIP.
    if(getHeight() - 14 < y)
    {
        if(x < 14)
        {
            m_nCount = CH11;
            DVR(0x42);
        }
        else if(x < 28)
        {
            m_nCount = CH12;
            DVR(0x43);
        }
        else if(x < 42)
        {
            m_nCount = CH13;
            DVR(0x44);
        }
        else if(x < 56)
        {
            m_nCount = CH14;
            DVR(0x45);
        }
        else if(x < 70)
        {
            m_nCount = CH15;
            DVR(0x46);
        }
        else if(x < 84)
        {
            m_nCount = CH16;
            DVR(0x47);
        }
        else if(x < 98)
        {
            m_nCount = CUT4;
            DVR(0x61);
        }
        else if(x < 112)
        {
            m_nCount = CUT9;
            DVR(0x62);
        }
        else if(x < 126)
        {
            m_nCount = CUT16;
            DVR(0x63);
        }
        else if(x < 140)
        {
            m_nCount = PIP;
            DVR(0x70);
        }
    }
    else if(getHeight() - 28 < y)
    {
        // This is the strip from 28 to 14 pixels above the bottom: CH1–CH10. The codes run
        // 0x31–0x39, then 0x41 for CH10.
        if(x < 14)
        {
            m_nCount = CH1;
            DVR(0x31);
        }
        else if(x < 28)
        {
            m_nCount = CH2;
            DVR(0x32);
        }
        else if(x < 42)
        {
            m_nCount = CH3;
            DVR(0x33);
        }
        else if(x < 56)
        {
            m_nCount = CH4;
            DVR(0x34);
        }
        else if(x < 70)
        {
            m_nCount = CH5;
            DVR(0x35);
        }
        else if(x < 84)
        {
            m_nCount = CH6;
            DVR(0x36);
        }
        else if(x < 98)
        {
            m_nCount = CH7;
            DVR(0x37);
        }
        else if(x < 112)
        {
            m_nCount = CH8;
            DVR(0x38);
        }
        else if(x < 126)
        {
            m_nCount = CH9;
            DVR(0x39);
        }
        else if(x < 140)
        {
            m_nCount = CH10;
            DVR(0x41);
        }
    }


    repaint();

  }

  /**
   * Keys 4 and 6 only move the highlight, and key 5 sends the command for the highlighted button.
   */
  protected void keyPressed(int keyCode)
  {
    switch(keyCode) 
        {
          case Canvas.KEY_NUM2:
            // Adding 20 - 10 = 10 modulo 20 moves to the same column in the other row. For
            // example, 3 becomes 13. So key 2 and key 8 act the same.
            m_nCount = (m_nCount + m_nIconSize - m_nIconSize/2) % m_nIconSize;
            break;
          case Canvas.KEY_NUM8:
            m_nCount = (m_nCount + m_nIconSize/2) % m_nIconSize;
            break;
          case Canvas.KEY_NUM4:
            // Moving left from 0 wraps to 19 (PIP). Otherwise the index drops by one.
            m_nCount = (m_nCount - 1 < 0) ? (m_nIconSize-1) : (m_nCount-1) % m_nIconSize;
            break;
          case Canvas.KEY_NUM6:
            // Moving right from 19 wraps to 0 (CH1).
            m_nCount = (m_nCount + 1) % m_nIconSize;
            break;
          case Canvas.KEY_NUM5:
          {
            // Each index sends the same code that pointerPressed sends for that button.
            switch(m_nCount)
            {
              case CH1:
                    DVR(0x31);
                    break;
              case CH2:
                    DVR(0x32);
                    break;
              case CH3:
                    DVR(0x33);
                    break;
              case CH4:
                    DVR(0x34);
                    break;
              case CH5:
                    DVR(0x35);
                    break;
              case CH6:
                    DVR(0x36);
                    break;
              case CH7:
                    DVR(0x37);
                    break;
              case CH8:
                    DVR(0x38);
                    break;
              case CH9:
                    DVR(0x39);
                    break;
              case CH10:
                    DVR(0x41);
                    break;
              case CH11:
                    DVR(0x42);
                    break;
              case CH12:
                    DVR(0x43);
                    break;
              case CH13:
                    DVR(0x44);
                    break;
              case CH14:
                    DVR(0x45);
                    break;
              case CH15:
                    DVR(0x46);
                    break;
              case CH16:
                    DVR(0x47);
                    break;
              case CUT4:
                    DVR(0x61);
                    break;
              case CUT9:
                    DVR(0x62);
                    break;
              case CUT16:
                    DVR(0x63);
                    break;
              case PIP:
                    DVR(0x70);
				  break;
            }
          }
          break;
        }
  }

  public void paint(Graphics g)
  {
    // Each repaint loads all 21 icons again from resources through includepicture.
    callnotify();
    if(!m_CMessageData.b_downloadmessenge)
        m_CSImage.paint(g);

    if(m_CMessageData.b_downloadmessenge)
    {
        g.setColor(ERASE_COLOUR);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(TEXT_COLOUR);
        g.drawString("Network backup, m_bStop video!!",getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.TOP);
    }

    if(m_CSImage.m_bAlarm)
    {
        m_graphic_icon = includepicture("Alarm.jpg");
        g.drawImage(m_graphic_icon, getWidth(), getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
        m_graphic_icon = null;
    }

    // The upper-row icons are bottom-anchored one icon height above the screen bottom, at x =
    // column * icon width. The "_a" variant marks the selected index.
    if(m_nCount == CH1)
        m_graphic_icon = includepicture("ch1_a.jpg");
    else
        m_graphic_icon = includepicture("ch1.jpg");
    g.drawImage(m_graphic_icon, 0, getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH2)
        m_graphic_icon = includepicture("ch2_a.jpg");
    else
        m_graphic_icon = includepicture("ch2.jpg");
    g.drawImage(m_graphic_icon, m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH3)
        m_graphic_icon = includepicture("ch3_a.jpg");
    else
        m_graphic_icon = includepicture("ch3.jpg");
    g.drawImage(m_graphic_icon, 2*m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH4)
        m_graphic_icon = includepicture("ch4_a.jpg");
    else
        m_graphic_icon = includepicture("ch4.jpg");
    g.drawImage(m_graphic_icon, 3*m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH5)
        m_graphic_icon = includepicture("ch5_a.jpg");
    else
        m_graphic_icon = includepicture("ch5.jpg");
    g.drawImage(m_graphic_icon, 4*m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH6)
        m_graphic_icon = includepicture("ch6_a.jpg");
    else
        m_graphic_icon = includepicture("ch6.jpg");
    g.drawImage(m_graphic_icon, 5*m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH7)
        m_graphic_icon = includepicture("ch7_a.jpg");
    else
        m_graphic_icon = includepicture("ch7.jpg");
    g.drawImage(m_graphic_icon, 6*m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH8)
        m_graphic_icon = includepicture("ch8_a.jpg");
    else
        m_graphic_icon = includepicture("ch8.jpg");
    g.drawImage(m_graphic_icon, 7*m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH9)
        m_graphic_icon = includepicture("ch9_a.jpg");
    else
        m_graphic_icon = includepicture("ch9.jpg");
    g.drawImage(m_graphic_icon, 8*m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH10)
        m_graphic_icon = includepicture("ch10_a.jpg");
    else
        m_graphic_icon = includepicture("ch10.jpg");
    g.drawImage(m_graphic_icon, 9*m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;


    if(m_nCount == CH11)
        m_graphic_icon = includepicture("ch11_a.jpg");
    else
        m_graphic_icon = includepicture("ch11.jpg");
    // The lower-row icons are bottom-anchored at the screen bottom. CH11 starts at column 0.
    g.drawImage(m_graphic_icon, 0*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH12)
        m_graphic_icon = includepicture("ch12_a.jpg");
    else
        m_graphic_icon = includepicture("ch12.jpg");
    g.drawImage(m_graphic_icon, 1*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH13)
        m_graphic_icon = includepicture("ch13_a.jpg");
    else
        m_graphic_icon = includepicture("ch13.jpg");
    g.drawImage(m_graphic_icon, 2*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH14)
        m_graphic_icon = includepicture("ch14_a.jpg");
    else
        m_graphic_icon = includepicture("ch14.jpg");
    g.drawImage(m_graphic_icon, 3*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH15)
        m_graphic_icon = includepicture("ch15_a.jpg");
    else
        m_graphic_icon = includepicture("ch15.jpg");
    g.drawImage(m_graphic_icon, 4*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CH16)
        m_graphic_icon = includepicture("ch16_a.jpg");
    else
        m_graphic_icon = includepicture("ch16.jpg");
    g.drawImage(m_graphic_icon, 5*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == PIP)
        m_graphic_icon = includepicture("13a.jpg");
    else
        m_graphic_icon = includepicture("13.jpg");
    // PIP is drawn in column 9, matching its index 19.
    g.drawImage(m_graphic_icon, 9*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;


    if(m_nCount == CUT4)
        m_graphic_icon = includepicture("cut4_a.jpg");
    else
        m_graphic_icon = includepicture("cut4.jpg");
    // CUT4, CUT9 and CUT16 take columns 6 to 8, matching indices 16 to 18.
    g.drawImage(m_graphic_icon, 6*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CUT9)
        m_graphic_icon = includepicture("cut9_a.jpg");
    else
        m_graphic_icon = includepicture("cut9.jpg");
    g.drawImage(m_graphic_icon, 7*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

    if(m_nCount == CUT16)
        m_graphic_icon = includepicture("cut16_a.jpg");
    else
        m_graphic_icon = includepicture("cut16.jpg");
    g.drawImage(m_graphic_icon, 8*m_graphic_icon.getWidth(), getHeight(), Graphics.LEFT | Graphics.BOTTOM);
    m_graphic_icon = null;

  }

    /**
     * Opens one socket, writes the whole request and flushes it. No reply is read.
     * MessageData.CloseIO runs whether or not an IOException was thrown, so the connection is
     * released on both paths.
     */
    final void login(byte[] b_send)
    {
        SocketConnection c = null;
        OutputStream os    = null;
        InputStream is     = null;
        try
        {
            c = (SocketConnection)
                Connector.open("socket://" + m_CMessageData.m_strIp + ":" + m_CMessageData.m_strPort);
            os = c.openOutputStream();
            is = c.openInputStream();

            os.write(b_send);
            os.flush();

        }catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
        MessageData.CloseIO(is, os, c);

    }

  public void DVR(int buttonid)
  {
    String sendHeader;
    String a_DVR;

// Both branches append the same 8-byte block after a header declaring Content-Length 8, but they
// differ in URL and in byte 3. The m_bV733 branch uses n_DeviceId. The other uses the n_mid entry
// for the 1-based n_nextchannel.
if(m_CMessageData.m_bV733)
{
    byte[] tmp = null, b_dvrtmp = null;
    // 8-byte RS485 command, sent hex-encoded in the URL and raw after the header
    int[] command = {5, 255, 192, (byte)m_CMessageData.n_DeviceId & 0xff, buttonid, 127, 1, 50};

    // The cast binds before the mask, so the device id is truncated to a byte and then masked to
    // the range 0 to 255.
    a_DVR = "GET /RS485Cmd.cgi?Command=";
    sendHeader = this.m_CMessageData.m_strLoginMessenge1 +
                          "Content-Length: 8\r\n" +
                          this.m_CMessageData.m_strLoginMessenge2 + this.m_CMessageData.m_strLoginMessenge3;

    // Each value is written as two lowercase hex digits, zero-padded below 16. For example, 5
    // gives "05", 192 gives "c0" and button 0x31 gives "31".
    for(int i = 0; i < command.length; i++)
    {
        if(command[i] < 16)
            a_DVR += "0" + Integer.toString(command[i], 16);
        else
            a_DVR += Integer.toString(command[i], 16);
    }

    a_DVR += "&SessionID=" + m_CMessageData.m_strCookie + " " + sendHeader + "\r\n";

    tmp = a_DVR.getBytes();
    // Sizing from a_DVR.length() matches tmp.length only when every character encodes to one byte.
    // The 8 extra slots take the raw command.
    b_dvrtmp = new byte[a_DVR.length() + 8];

    System.arraycopy(tmp, 0, b_dvrtmp, 0, tmp.length);

    // The same eight values follow the header as raw bytes.
    for(int i = 0; i < command.length; i++)
        b_dvrtmp[a_DVR.length() + i] = (byte)command[i];

    b_dvr = b_dvrtmp;

    tmp = null;
    b_dvrtmp = null;
}
else
{
    sendHeader = this.m_CMessageData.m_strLoginMessenge1 +
                          "Content-Length: 8\r\n" +
                          this.m_CMessageData.m_strLoginMessenge2 + this.m_CMessageData.m_strLoginMessenge3;

    // The query carries fixed Control and MASTER values plus the channel number and the cookie.
    // The command itself travels only as the raw trailing bytes.
    a_DVR = "GET /RS485Cmd.cgi?"+
                    "Control=787E&CH="+ m_CMessageData.m_nCh+"&MASTER=1"+
                    "&Cookie="+m_CMessageData.m_strCookie+" "+
                    sendHeader + "\r\n";

    byte[] tmp = a_DVR.getBytes();
    byte[] b_dvrtmp = new byte[a_DVR.length() + 8 ];

    System.arraycopy(tmp, 0, b_dvrtmp, 0, tmp.length);

    b_dvrtmp[a_DVR.length() + 0] = (byte)(0x05);
    b_dvrtmp[a_DVR.length() + 1] = (byte)(0xff);
    b_dvrtmp[a_DVR.length() + 2] = (byte)(0xc0);
    // n_nextchannel is treated as 1-based, so the value 1 reads n_mid[0].
    b_dvrtmp[a_DVR.length() + 3] = (byte)(m_CMessageData.n_mid[(m_CMessageData.n_nextchannel) -1]);
    b_dvrtmp[a_DVR.length() + 4] = (byte)buttonid;
    b_dvrtmp[a_DVR.length() + 5] = (byte)0x7f;
    b_dvrtmp[a_DVR.length() + 6] = (byte)(0x01);
    b_dvrtmp[a_DVR.length() + 7] = (byte)(0x32);

    b_dvr = b_dvrtmp;

    tmp = null;
    b_dvrtmp = null;
}

      // The request is copied to a final local for the anonymous thread. The socket work then runs
      // off the calling UI event thread, and DVR returns right away.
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

    // Loads a bundled image resource of at most 4096 bytes
    protected Image includepicture(String src)
        {
            byte b[] = new byte[4096];

            InputStream is = null;
            is = getClass().getResourceAsStream(src);

            try {
                int intImageSize = 0, nRead;
                // The read stops at end of stream, or when read returns 0 once all 4096 bytes are
                // filled. On IOException the previous m_graphic is returned.
                while ((nRead = is.read(b, intImageSize, b.length - intImageSize)) > 0)
                    intImageSize += nRead;
                byte buff[] = new byte[intImageSize];
                System.arraycopy(b, 0, buff, 0, intImageSize);

                m_graphic = Image.createImage(buff, 0, buff.length);
                is.close();
                is = null;
                b = null;
            } catch (IOException ioe) {
            }

            is = null;
            b = null;
            return m_graphic;

        }

}
