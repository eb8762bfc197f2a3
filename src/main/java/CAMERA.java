/*
 * Full-screen video canvas. A background thread takes each frame from the shared ShowImage's
 * DBuffer, stores it in ShowImage.m_graphic and asks for a repaint. paint then draws that frame
 * through ShowImage.paint, or a notice on a white screen while MessageData.b_downloadmessenge is
 * set. callrepaint and callnotify form a handshake on m_bRepaint so the thread pulls at most one
 * frame per completed paint. An alarm icon is added in the bottom-right corner whenever
 * ShowImage.m_bAlarm is set.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CAMERA extends Canvas implements Runnable {  
  final static int ERASE_COLOUR = 0xffffff;
  final static int TEXT_COLOUR  = 0x000000;

  ShowImage  m_CSImage     = null;
  MessageData m_CMessageData = null;

  Image      m_graphic;
  Image      m_graphic_icon;


  byte[] b_dvr = null;

  boolean m_bStop   = false;
  boolean m_bRepaint =true;  



  public CAMERA(ShowImage sCSImage, MessageData m_CMessageData)
  {    
    this.m_CSImage = sCSImage;
    this.m_CMessageData = m_CMessageData;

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
 * Only the wait depends on the flag; repaint and the reset always run. The first call finds
 * m_bRepaint true and returns at once. Each later call blocks until paint has run callnotify.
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


  public void paint(Graphics g)
  {
    
    // Notifying first releases the frame thread, so it can fetch the next frame while this one is
    // drawn.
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

  }

    // Loads a bundled image resource of at most 4096 bytes
    protected Image includepicture(String src)
        {
            byte b[] = new byte[4096];

            InputStream is = null;
            is = getClass().getResourceAsStream(src);

            try {
                int intImageSize = 0, nRead;
                // The loop ends when read returns -1 at end of stream, or 0 once the 4096-byte
                // buffer is full. On IOException the image loaded by the previous call is
                // returned.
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
