/*
 * Shows a single DVR video stream on an MIDP canvas, with no channel controls. A thread running
 * run() moves each frame from the ShowImage buffer into m_CSImage.m_graphic and requests a
 * repaint, and callrepaint waits until paint has called callnotify, so at most one repaint is
 * pending. paint draws the frame, or a white notice while MessageData reports a download, and adds
 * the alarm icon when ShowImage raises it.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DVR1CH extends Canvas implements Runnable {   //sub class of canvas 
    // define colours
    static final int ERASE_COLOUR = 0xffffff;
    static final int TEXT_COLOUR = 0x000000;
    
    Image m_graphic, m_graphic_icon;
    ShowImage m_CSImage=null;   //declear class parent vidio 
    MessageData m_CMessageData=null;    //declear class parent message
    
    boolean m_bStop=false;
    boolean m_bRepaint=true;
    
    public DVR1CH(ShowImage m_CSImage, MessageData m_CMessageData) {
        this.m_CSImage=m_CSImage;
        this.m_CMessageData=m_CMessageData;
    }
    
    public void run(){
        while(!m_bStop) {
            m_CSImage.m_graphic=m_CSImage.DBuffer.delBuffer();
            callrepaint();
        }
    }

    /**
     * Blocks the frame thread while the previous repaint has not yet reached paint; an interrupt
     * is ignored and the repaint goes ahead.
     */
    public synchronized void callrepaint(){
        if(m_bRepaint==false) {
            try {
                this.wait();
            }catch(InterruptedException e) {}
        }
        repaint();
        m_bRepaint=false;
    }

    public synchronized void callnotify() {
        this.notify();
        m_bRepaint=true;
    }
    
    public void paint(Graphics g) { //canvas paint 
        callnotify();
            if(m_CMessageData.b_downloadmessenge==false){
                m_CSImage.paint(g);     //canvas paint
            }
            if(m_CMessageData.b_downloadmessenge==true){
                g.setColor(ERASE_COLOUR);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(TEXT_COLOUR);
                g.drawString("Network backup, m_bStop video!!", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            }
            //alert icon
            if(m_CSImage.m_bAlarm){
                // Loaded from the resources on every paint and anchored by its bottom-right corner
                // at the canvas's bottom-right.
                m_graphic_icon = includepicture("Alarm.jpg");
                g.drawImage(m_graphic_icon, getWidth(), getHeight(), (Graphics.RIGHT|Graphics.BOTTOM));
                m_graphic_icon=null; //clear buffer
            }
    }
    
    // reads the resource, of up to 4096 bytes
    protected Image includepicture(String file)
    {
        InputStream in;
        int length = 0;
        byte[] data = null;
        // The read loop stops at end of stream or once this buffer is full, since a zero-length
        // read returns 0; on an IOException the previous m_graphic is returned.
        byte b_P[] = new byte[4096];
        in = getClass().getResourceAsStream(file);
        try {
            int nRead;
            length = 0;
            while ((nRead = in.read(b_P, length, b_P.length - length)) > 0)
                length += nRead;
              data= new byte[length];
              System.arraycopy(b_P, 0, data, 0 ,length);
              m_graphic = Image.createImage(data, 0, length);
            in.close();
            b_P=null;
            in = null;
            data = null;
        } catch (IOException ioe) {
    
        }
        b_P=null;
        in = null;
        data = null;
        return m_graphic;
    }
}
