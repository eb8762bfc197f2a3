/*
 * A canvas that shows camera frames and sends pan, tilt and zoom style control packets. A run
 * thread takes each frame from the ShowImage buffer and asks for a repaint, then waits until paint
 * signals back through callnotify, so frames are drawn one at a time. paint draws the frame or a
 * notice, a marker and two rows of 21 icons, and highlights the icon at m_nCount. Taps and key
 * presses pick an icon or an image point. Each action builds an HTTP GET to RS485Cmd.cgi followed
 * by ten binary bytes, stores it in m_bPTZ and starts a PTZSendThread.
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
 * Implements Runnable so a separate thread can drive repaints from the frame buffer while the UI
 * thread handles paint and input.
 */
class PTZ extends Canvas implements Runnable {

    /**
     * Icon indices 0 to 20 for the two icon rows. They are the values of m_nCount and the cases of
     * the key handler, and there are as many of them as m_nIconSize.
     */
    private final int CH1 = 0;
    private final int CH2 = 1;
    private final int CH3 = 2;
    private final int CH4 = 3;
    private final int CH5 = 4;
    private final int CH6 = 5;
    private final int CH7 = 6;
    private final int CH8 = 7;
    private final int CH9 = 8;
    private final int CH10 = 9;
    private final int CH11 = 10;
    private final int CH12 = 11;
    private final int CH13 = 12;
    private final int CH14 = 13;
    private final int CH15 = 14;
    private final int CH16 = 15;
    private final int AUTO = 16;
    private final int ZOOMIN = 17;
    private final int ZOOMOUT = 18;
    private final int ZOOMMAXIN = 19;
    private final int ZOOMMAXOUT = 20;
    Image m_graphic_icon;
    Image m_graphic;
	/**
	 * Colour of both the keypad cross-hair and the tap marker.
	 */
	static final int TARGET_COLOUR = 0xFF0000;
	static final int TEXT_COLOUR = 0x000000;
    /**
     * Setting this to true ends the run loop after its current pass.
     */
    public boolean m_bStop = false;
	/**
	 * Marker position. When keys move it, it is an offset from the image centre; when a tap sets
	 * it, it is an absolute screen point.
	 */
	int m_nPointX = 0;
	int m_nPointY = 0;
	/**
	 * m_bPoint shows the tap marker and m_bPaintTarget shows the keypad cross-hair. Both count
	 * down through the shared m_nPaintCount.
	 */
	boolean m_bPoint = false;
	boolean m_bPaintTarget = false;
	int m_nPaintCount = 1;
    /**
     * Length of the ten-byte binary tail that follows each request's text.
     */
    int m_nContentLength = 10;
    /**
     * Number of icons. Keypad navigation wraps modulo this value.
     */
    int m_nIconSize = 21;
    ShowImage m_CSImage = null;
    MessageData m_CMessageData = null;
    /**
     * Index of the selected icon, from 0 to m_nIconSize - 1.
     */
    int m_nCount = 0;
    String m_strSendMessenge = null;
    /**
     * Most recent control packet, stored just before a PTZSendThread is started.
     */
    byte[] m_bPTZ = null;
    /**
     * Channel index used for the CH query parameter and to look up n_sprotocol and n_sid. It stays
     * 0 within this class.
     */
    int m_nCh = 0;
    /**
     * Handshake flag between the run thread and paint. True means the last requested repaint has
     * been drawn.
     */
    boolean m_bRepaint = true;
    
    public PTZ(ShowImage CSImage, MessageData CMessageData) {
        m_CSImage = CSImage;
        m_CMessageData = CMessageData;

        // Built once here. The send methods each build their own local string of the same name,
        // which also appends m_strLoginMessenge3.
        m_strSendMessenge = m_CMessageData.m_strLoginMessenge1 +
                            "Content-Length: " + m_nContentLength + "\r\n" +
                            m_CMessageData.m_strLoginMessenge2;
    }
    
    /**
     * Runs on its own thread until m_bStop is set. Each pass takes the next frame from DBuffer
     * into the ShowImage and asks for a repaint, blocking in callrepaint until the previous
     * repaint has been painted.
     */
    public void run() {
        while(!m_bStop) {
            m_CSImage.m_graphic = m_CSImage.DBuffer.delBuffer();
            callrepaint();
        }
    }
    
    /**
     * If a repaint is still pending, waits for paint's callnotify, then requests another repaint
     * and marks it pending. m_bRepaint starts true, so the first frame does not wait. Both methods
     * are synchronized on this canvas, so the flag and wait/notify share one monitor.
     */
    public synchronized void callrepaint() {
        if(!m_bRepaint) {
            try {
                wait();
            } catch (InterruptedException ie) {
            }
        }
        repaint();
        m_bRepaint = false;
    }
    
    /**
     * Called at the start of paint to release a run thread waiting in callrepaint and to mark the
     * pending repaint as done.
     */
    public synchronized void callnotify() {
        notify();
        m_bRepaint = true;
    }
    
    /**
     * Calls callnotify first so the next frame can be fetched while this one is drawn. When
     * b_downloadmessenge is set, a white screen with a message replaces the video.
     */
    protected void paint(Graphics g) {
        callnotify();
        if(!m_CMessageData.b_downloadmessenge) {
            m_CSImage.paint(g);
        }
        if(m_CMessageData.b_downloadmessenge) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x000000);
            g.drawString("Network backup, m_bStop video!!", getWidth() / 2, getHeight() / 2, Graphics.TOP|Graphics.HCENTER);
        }
        
        {
            // The keypad cross-hair is centred on the image centre plus the offset. It is drawn
            // while m_nPaintCount goes from 1 to 11, so it shows for eleven paints after a key
            // press.
            if(m_bPaintTarget) {
        		g.setColor(TARGET_COLOUR);
        		g.fillRect(m_CSImage.njpgx / 2 + m_nPointX - 7, m_CSImage.njpgy / 2 + m_nPointY - 2, 14, 4);
        		g.fillRect(m_CSImage.njpgx / 2 + m_nPointX - 2, m_CSImage.njpgy / 2 + m_nPointY - 7, 4, 14);
        		if(m_nPaintCount > 10) {
        		    m_bPaintTarget = false;
        		} else {
        		    m_nPaintCount++;
        		}
        	}
            // The tap marker is drawn at absolute coordinates. It shows on three paints, at counts
            // 1, 2 and 3, and is cleared once the count passes 2.
            if(m_bPoint) {
        		g.setColor(TARGET_COLOUR);
        		g.drawRect(m_nPointX - 7, m_nPointY - 2, 14, 4);
        		g.drawRect(m_nPointX - 2, m_nPointY - 7, 4, 14);
        		if(m_nPaintCount > 2) {
        		    m_bPoint = false;
        		} else {
        		    m_nPaintCount++;
        		}
        	}
        }
        
        // The alarm icon is anchored at the bottom-right corner.
        if(m_CSImage.m_bAlarm) {
            m_graphic_icon = includepicture("Alarm.jpg");
            g.drawImage(m_graphic_icon, getWidth(), getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
            m_graphic_icon = null;
        }
        
        // Upper icon row: CH1 to CH10 sit at x = icon width × index, with their bottom edge one
        // icon height above the screen bottom. Every icon is loaded from its resource on each
        // paint, and the _a variant marks the selection.
        if (this.m_nCount == CH1) {
            m_graphic_icon = includepicture("ch1_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch1.jpg");
        }
        g.drawImage(m_graphic_icon, 0, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH2) {
            m_graphic_icon = includepicture("ch2_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch2.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth(), getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH3) {
            m_graphic_icon = includepicture("ch3_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch3.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 2, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH4) {
            m_graphic_icon = includepicture("ch4_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch4.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 3, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH5) {
            m_graphic_icon = includepicture("ch5_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch5.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 4, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH6) {
            m_graphic_icon = includepicture("ch6_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch6.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 5, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH7) {
            m_graphic_icon = includepicture("ch7_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch7.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 6, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH8) {
            m_graphic_icon = includepicture("ch8_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch8.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 7, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH9) {
            m_graphic_icon = includepicture("ch9_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch9.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 8, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH10) {
            m_graphic_icon = includepicture("ch10_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch10.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 9, getHeight() - m_graphic_icon.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH11) {
            m_graphic_icon = includepicture("ch11_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch11.jpg");
        }
        // Lower icon row along the screen bottom: CH11 to CH16, AUTO and the four zoom icons, at x
        // = icon width × 0 to 10.
        g.drawImage(m_graphic_icon, 0, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH12) {
            m_graphic_icon = includepicture("ch12_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch12.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth(), getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH13) {
            m_graphic_icon = includepicture("ch13_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch13.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 2, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH14) {
            m_graphic_icon = includepicture("ch14_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch14.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 3, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH15) {
            m_graphic_icon = includepicture("ch15_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch15.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 4, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == CH16) {
            m_graphic_icon = includepicture("ch16_a.jpg");
        } else {
            m_graphic_icon = includepicture("ch16.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 5, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == AUTO) {
            m_graphic_icon = includepicture("auto_down.jpg");
        } else {
            m_graphic_icon = includepicture("auto.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 6, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == ZOOMIN) {
            m_graphic_icon = includepicture("2Col_focus_in_a.jpg");
        } else {
            m_graphic_icon = includepicture("2Col_focus_in.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 7, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == ZOOMOUT) {
            m_graphic_icon = includepicture("2Col_focus_out_a.jpg");
        } else {
            m_graphic_icon = includepicture("2Col_focus_out.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 8, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == ZOOMMAXIN) {
            m_graphic_icon = includepicture("zoom_in_a.jpg");
        } else {
            m_graphic_icon = includepicture("zoom_in.jpg");
        }
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 9, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        if (this.m_nCount == ZOOMMAXOUT) {
            m_graphic_icon = includepicture("zoom_out_a.jpg");
        } else {
            m_graphic_icon = includepicture("zoom_out.jpg");
        }	
        g.drawImage(m_graphic_icon, m_graphic_icon.getWidth() * 10, getHeight(), Graphics.BOTTOM|Graphics.LEFT);
        m_graphic_icon = null;
        // Clears the field that includepicture fills, so the last icon is not held between paints.
        m_graphic = null;
    }
    
    /**
     * Reads the named resource into a 4096-byte buffer until read returns 0 or less. Once the
     * buffer is full the remaining length is 0, so a resource over 4096 bytes is cut at 4096. The
     * image is stored in m_graphic and returned. On an IOException the current m_graphic is
     * returned unchanged. A missing resource gives a null stream, and the NullPointerException
     * that follows is not caught here.
     */
    protected Image includepicture(String imagestr) {
        byte[]  b1 = new byte[4096];
        InputStream is = getClass().getResourceAsStream(imagestr);
        
        try {
            int l = 0, nRead;
            while ((nRead = is.read(b1, l, b1.length - l)) > 0)
                l += nRead;
            // Copies only the bytes read, so createImage gets an array of exact length.
            byte[] reback = new byte[l];
            System.arraycopy(b1,0,reback,0,l);
            m_graphic = Image.createImage(reback,0,l);
            l = 0;
            b1 = null;
            is.close();
            is = null;
        } catch(IOException ex){}
        return m_graphic;
    }
    
    /**
     * Sends a point-at request for non-PELOCO channels; when n_sprotocol is 1, nothing is sent.
     * The packet is the HTTP text followed by ten bytes at offsets 0 to 9: fixed header bytes, the
     * n_sid device id, a command pair, the grid cell, a checksum, a count of 1 and a closing 0x32.
     */
    protected void coordinate(int PointX, int PointY) {
        if(m_CMessageData.n_sprotocol[m_nCh] != 1) {
            String m_strSendMessenge = m_CMessageData.m_strLoginMessenge1 + "Content-Length: 10\r\n" + m_CMessageData.m_strLoginMessenge2 + m_CMessageData.m_strLoginMessenge3;
            String m_strCommand = "GET /RS485Cmd.cgi?Control=787E&CH=" + m_nCh + "&MASTER=0" + "&Cookie=" + m_CMessageData.m_strCookie + " " + m_strSendMessenge + "\r\n";
            byte[] httpRequest = m_strCommand.getBytes();
            // Offsets use the string's character count, so the layout needs each character to
            // encode to one byte. The extra 10 bytes match the Content-Length: 10 header.
            byte[] m_bZoom = new byte[m_strCommand.length() + 10];
            System.arraycopy(httpRequest, 0, m_bZoom, 0 , httpRequest.length);
            m_bZoom[m_strCommand.length()] = (byte)0x07;
            m_bZoom[m_strCommand.length() + 1] = (byte)0xD0;
            m_bZoom[m_strCommand.length() + 2] = (byte)m_CMessageData.n_sid[m_nCh];
            m_bZoom[m_strCommand.length() + 3] = 0x3C;
            m_bZoom[m_strCommand.length() + 4] = 0x52;
            // the picture is split into a 16 x 12 grid; the touched cell goes into one byte
            int m_ntmpx = m_CSImage.njpgx / 16 + 1;
            int m_ntmpy = m_CSImage.njpgy / 12 + 1;
            // The column goes in the low four bits and the row in the high four. Example with a
            // 176 × 144 picture: the cell size is 12 × 13, so a tap at (60, 50) gives column 5,
            // row 3 and byte 0x35.
            m_bZoom[m_strCommand.length() + 5] = (byte)((PointX / m_ntmpx) | ((PointY / m_ntmpy) << 4));
            m_bZoom[m_strCommand.length() + 6] = 0x00;
            // The checksum is the sum of bytes 1 to 6, kept to its low eight bits. Signed bytes
            // give the same low eight bits as unsigned ones.
            int m_ntmpCheckSum = 0;
            for(int i = 1;i <= 6;i++) {
                m_ntmpCheckSum += m_bZoom[m_strCommand.length() + i];
            }
            m_bZoom[m_strCommand.length() + 7] = (byte)m_ntmpCheckSum;
            m_bZoom[m_strCommand.length() + 8] = 0x01;
            m_bZoom[m_strCommand.length() + 9] = 0x32;
            // Each request is kept in m_bPTZ, and a new PTZSendThread is started with this canvas,
            // so every send starts its own thread.
            m_bPTZ = m_bZoom;
            new PTZSendThread(this).start();
        }
    }
    
    /**
     * Opens a socket to m_strIp:m_strPort, writes the given bytes and flushes, without reading a
     * reply. CloseIO runs after the try block, so the streams and connection are also closed after
     * an IOException.
     */
    final void login(byte[] b_send) {
        SocketConnection sc = null;
        OutputStream out = null;
        InputStream in = null;
		try {
            sc = (SocketConnection)Connector.open("socket://"+m_CMessageData.m_strIp+":"+m_CMessageData.m_strPort);
            out = sc.openOutputStream();
            in = sc.openInputStream();
            
            out.write(b_send);
            out.flush();
            
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        MessageData.CloseIO(in, out, sc);
	}
    
    /**
     * A tap inside the picture area shows the marker and sends a point request at the absolute tap
     * position. A tap in the bottom 14 pixels hits the lower icon row, and one in the 14 pixels
     * above hits the upper row. Cells are 14 pixels wide, which matches paint's layout when icons
     * are 14 by 14. If the picture reaches into the icon rows, one tap can trigger both actions.
     */
    protected void pointerPressed(int x, int y) {
        if(x < m_CSImage.njpgx && y <= m_CSImage.njpgy) {
            m_bPoint = true;
            m_nPaintCount = 1;
            m_nPointX = x;
            m_nPointY = y;
            repaint();
            coordinate(x, y);
            
        }
        if(getHeight() - 14 < y) {
            if(x < 14) {
                m_nCount = CH11;
                // Lower-row channel icons pass their one-based channel number; for example, CH11
                // sends 11, the same value the keypad select key sends.
                ptzch(11);
            }
            else if(14 <= x && x < 28) {
                m_nCount = CH12;
                ptzch(12);
            }
            else if(28 <= x && x < 42) {
                m_nCount = CH13;
                ptzch(13);
            }
            else if(42 <= x && x < 56) {
                m_nCount = CH14;
                ptzch(14);
            }
            else if(56 <= x && x < 70) {
                m_nCount = CH15;
                ptzch(15);
            }
            else if(70 <= x && x < 84) {
                m_nCount = CH16;
                ptzch(16);
            }
            else if(84 <= x && x < 98) {
                m_nCount = AUTO;
                // AUTO is sent only for non-PELOCO channels. When n_sprotocol is 1, the tap only
                // changes the selection.
                if(m_CMessageData.n_sprotocol[m_nCh] != 1)
                    ptzzoomnormal(0xFF, 0xEF, 1);
            }
            else if(98 <= x && x < 112) {
                m_nCount = ZOOMIN;
                if(m_CMessageData.n_sprotocol[m_nCh] == 1)
                    ptzzoompd(0x01, 0x00, 1);
                else
                    ptzzoomnormal(0xF7, 0xFF, 1);
            }
            else if(112 <= x && x < 126) {
                m_nCount = ZOOMOUT;
                if(m_CMessageData.n_sprotocol[m_nCh] == 1) {
                    ptzzoompd(0x00, 0x80, 1);
                } else {
                    ptzzoomnormal(0xFB, 0xFF, 1);
                }
            }
            else if(126 <= x && x < 140) {
                // The two maximum-zoom icons send with a count byte of 20 instead of 1.
                m_nCount = ZOOMMAXIN;
                if(m_CMessageData.n_sprotocol[m_nCh] == 1) {
                    ptzzoompd(0x00, 0x20, 20);
                } else {
                    ptzzoomnormal(0xFE, 0xFF, 20);	//zoom tele
                }
            }
            else if(140 <= x && x < 154) {
                m_nCount = ZOOMMAXOUT;
                if(m_CMessageData.n_sprotocol[m_nCh] == 1) {
                    ptzzoompd(0x00, 0x40, 20);
                } else {
                    ptzzoomnormal(0xFD, 0xFF, 20);	//zoom wide
                }
            }
        } else if(getHeight() - 28 < y) {
            if(x < 14) {
                m_nCount = CH1;
                // Upper-row channel icons pass channel numbers 1 to 10. This row has no cell past
                // x = 140.
                ptzch(0x01);
            }
            else if(14 <= x && x < 28) {     
                m_nCount = CH2;
                ptzch(0x02);
            }
            else if(28 <= x && x < 42) {
                m_nCount = CH3;
                ptzch(0x03);
            }
            else if(42 <= x && x < 56) {
                m_nCount = CH4;
                ptzch(0x04);
            }
            else if(56 <= x && x < 70) {
                m_nCount = CH5;
                ptzch(0x05);
            }
            else if(70 <= x && x < 84) {     
                m_nCount = CH6;
                ptzch(0x06);
            }
            else if(84 <= x && x < 98) {  
                m_nCount = CH7;
                ptzch(0x07);
            }
            else if(98 <= x && x < 112) {     
                m_nCount = CH8;
                ptzch(0x08);
            }
            else if(112 <= x && x < 126) {     
                m_nCount = CH9;
                ptzch(0x09);
            }
            else if(126 <= x && x < 140) {     
                m_nCount = CH10;
                ptzch(0x0A);
            }
        }
        // Repaints to update the icon highlight even when no icon or picture point was hit.
        repaint();
    }
    
    /**
     * Keys 4 and 6 move the selection, 2 and 8 jump between rows, 5 sends the selected icon's
     * command, and 0 sends a point request at the cross-hair. Every other key is mapped to a game
     * action that moves the cross-hair and shows it.
     */
    public void keyPressed(int keyCode) {
        switch(keyCode) {
            case KEY_NUM0: {
                // Turns the centre-relative cross-hair offset back into absolute picture
                // coordinates before sending, then resets the offset to the centre.
                coordinate(m_CSImage.njpgx / 2 + m_nPointX, m_CSImage.njpgy / 2 + m_nPointY);
                clear();
                break;
            }
            
            case KEY_NUM4: {
                // Moving left from icon 0 wraps to the last icon, 20; otherwise the selection
                // steps back by one.
                if(m_nCount - 1 < 0)
                    m_nCount = m_nIconSize - 1;
                else
                    m_nCount = (m_nCount - 1) % m_nIconSize;
                break;
            }
            case KEY_NUM6: {
                // Moving right from 20 wraps to 0.
                m_nCount = (m_nCount + 1) % m_nIconSize;
                break;
            }
            case KEY_NUM8: {
                // With the odd size 21 this takes the else branch. The last icon (20) stays put,
                // icon 10 goes to 0, and other indices move 10 forward; an index past 20 becomes
                // its remainder plus one. Examples: 3 goes to 13, 13 goes to 23 and then 3, and 11
                // goes to 21 and then 1.
                if(m_nIconSize % 2 == 0)
                    m_nCount = (m_nCount + m_nIconSize / 2) % m_nIconSize;
                else {
                    if(m_nCount == m_nIconSize - 1) {
                    } else if(m_nCount == m_nIconSize / 2)
                        m_nCount = 0;
                    else {
                        m_nCount += m_nIconSize / 2;
                        if(m_nCount / m_nIconSize > 0)
                            m_nCount = m_nCount % m_nIconSize + 1;
                    }
                }
                break;
            }
            case KEY_NUM2: {
                // Uses the same row-jump rule as KEY_NUM8, so both keys toggle between the rows in
                // the same way.
                if(m_nIconSize % 2 == 0)
                    m_nCount = (m_nCount + m_nIconSize / 2) % m_nIconSize;
                else {
                    if(m_nCount == m_nIconSize - 1) {
                    } else if(m_nCount == m_nIconSize / 2)
                        m_nCount = 0;
                    else {
                        m_nCount += m_nIconSize / 2;
                        if(m_nCount / m_nIconSize > 0)
                            m_nCount = m_nCount % m_nIconSize + 1;
                    }
                }
                break;
            }
            case KEY_NUM5: {
                // Channel icons send their one-based number through ptzch. The other icons send
                // the same zoom commands as tapping them.
                switch(m_nCount) {
                    case CH1: {
                        ptzch(0x01);
                        break;
                    }
                    case CH2: {
                        ptzch(0x02);
                        break;
                    }
                    case CH3: {
                        ptzch(0x03);
                        break;
                    }
                    case CH4: {
                        ptzch(0x04);
                        break;
                    }
                    case CH5: {
                        ptzch(0x05);
                        break;
                    }
                    case CH6: {
                        ptzch(0x06);
                        break;
                    }
                    case CH7: {
                        ptzch(0x07);
                        break;
                    }
                    case CH8: {
                        ptzch(0x08);
                        break;
                    }
                    case CH9: {
                        ptzch(0x09);
                        break;
                    }
                    case CH10: {
                        ptzch(0x0A);
                        break;
                    }
                    case CH11: {
                        ptzch(0x0B);
                        break;
                    }
                    case CH12: {
                        ptzch(0x0C);
                        break;
                    }
                    case CH13: {
                        ptzch(0x0D);
                        break;
                    }
                    case CH14: {
                        ptzch(0x0E);
                        break;
                    }
                    case CH15: {
                        ptzch(0x0F);
                        break;
                    }
                    case CH16: {
                        ptzch(0x10);
                        break;
                    }
                    case AUTO: {
                        if(m_CMessageData.n_sprotocol[m_nCh] != 1)
                            ptzzoomnormal(0xFF, 0xEF, 1);
                        break;
                    }
                    case ZOOMIN: {
                        if(m_CMessageData.n_sprotocol[m_nCh] == 1)
                            ptzzoompd(0x01, 0x00, 1);
                        else
                            ptzzoomnormal(0xF7, 0xFF, 1);
                        break;
                    }
                    case ZOOMOUT: {
                        if(m_CMessageData.n_sprotocol[m_nCh] == 1) {
                            ptzzoompd(0x00, 0x80, 1);
                        } else {
                            ptzzoomnormal(0xFB, 0xFF, 1);
                        }
                        break;
                    }
                    case ZOOMMAXIN: {
                        if(m_CMessageData.n_sprotocol[m_nCh] == 1) {
                            ptzzoompd(0x00, 0x20, 20);
                        } else {
                            ptzzoomnormal(0xFE, 0xFF, 20);	//zoom tele
                        }
                        break;
                    }
                    case ZOOMMAXOUT: {
                        if(m_CMessageData.n_sprotocol[m_nCh] == 1) {
                            ptzzoompd(0x00, 0x40, 20);
                        } else {
                            ptzzoomnormal(0xFD, 0xFF, 20);	//zoom wide
                        }
                        break;
                    }
                }
                break;
            }
            default: {
                // Up and down move the cross-hair offset by 8 pixels, and left and right by 10,
                // clamped to half the picture size. Example with a picture height of 144: from
                // -68, up would give -76, so it is clamped to -72, and at -72 the range test stops
                // further moves.
                switch(getGameAction(keyCode)) {
        			case UP : {// 上
        			    if(-m_CSImage.njpgy / 2 < m_nPointY & m_nPointY <= m_CSImage.njpgy / 2) {
        					if(m_nPointY - 8 < -m_CSImage.njpgy / 2) {
        						m_nPointY = -m_CSImage.njpgy / 2;
        					} else {
        						m_nPointY -= 8;
        					}
        			    }
        				break;	
        			}			
        			case DOWN : {// 下
        			    if(-m_CSImage.njpgy / 2 <= m_nPointY & m_nPointY < m_CSImage.njpgy / 2) {
        					if(m_nPointY + 8 > m_CSImage.njpgy / 2) {
        						m_nPointY = m_CSImage.njpgy / 2;
        					} else {
        						m_nPointY += 8;
        					}
        				}		
        				break;
                    }			
        			case LEFT :// 左
        			    if(-m_CSImage.njpgx / 2 < m_nPointX & m_nPointX <= m_CSImage.njpgx / 2) {
        					if(m_nPointX - 10 < -m_CSImage.njpgx / 2) {
        						m_nPointX = -m_CSImage.njpgx / 2;
        					} else {
        						m_nPointX -= 10;
                            }
        				}    	
                        break;
                    case RIGHT : {// 右
        			    if(-m_CSImage.njpgx / 2 <= m_nPointX & m_nPointX < m_CSImage.njpgx / 2) {
        					if(m_nPointX + 10 > m_CSImage.njpgx / 2) {
        						m_nPointX = m_CSImage.njpgx / 2;
        					} else {
        						m_nPointX += 10;
                            }
        				}       
                        break;
                    }
                }//for switch(getGameAction(keyCode))
                // Runs for every key that reaches this branch, including keys that match no game
                // action, so the cross-hair shows again.
                m_bPaintTarget = true;
                m_nPaintCount = 1;
                break;
            }
        }//for switch(keyCode)
        repaint();
    }//for keyPressed(int keyCode)
    
    /**
     * Builds a non-PELOCO command packet. Bytes 3 and 4 are fixed, bytes 5 and 6 carry the two
     * arguments, byte 7 is the low eight bits of the sum of bytes 1 to 6, and byte 8 is the
     * m_nThreadCount value. Example: n_sid 1 with 0xF7 and 0xFF gives 0xD0 + 0x01 + 0x3C + 0x4B +
     * 0xF7 + 0xFF = 846, stored as 0x4E.
     */
    public void ptzzoomnormal(int m_nRS485Value, int m_nRS485SpeedValue, int m_nThreadCount)
	{
        String m_strSendMessenge = m_CMessageData.m_strLoginMessenge1 + "Content-Length: 10\r\n" + m_CMessageData.m_strLoginMessenge2 + m_CMessageData.m_strLoginMessenge3;
        String m_strCommand = "GET /RS485Cmd.cgi?Control=787E&CH=" + m_nCh + "&MASTER=0" + "&Cookie=" + m_CMessageData.m_strCookie + " " + m_strSendMessenge + "\r\n"; 
    	byte[] httpRequest = m_strCommand.getBytes();
    	byte[] m_bZoom = new byte[m_strCommand.length() + 10];
    	System.arraycopy(httpRequest, 0, m_bZoom, 0 , httpRequest.length);
	    m_bZoom[m_strCommand.length()] = (byte)0x07;
        m_bZoom[m_strCommand.length() + 1] = (byte)0xD0;
        m_bZoom[m_strCommand.length() + 2] = (byte)m_CMessageData.n_sid[m_nCh];
        m_bZoom[m_strCommand.length() + 3] = 0x3C;
        m_bZoom[m_strCommand.length() + 4] = 0x4B;
        m_bZoom[m_strCommand.length() + 5] = (byte)m_nRS485Value;
        m_bZoom[m_strCommand.length() + 6] = (byte)m_nRS485SpeedValue;
        int m_ntmpCheckSum = 0;
        for(int i = 1;i <= 6;i++) {
            m_ntmpCheckSum += m_bZoom[m_strCommand.length() + i];
        }
        m_bZoom[m_strCommand.length() + 7] = (byte)m_ntmpCheckSum;
        m_bZoom[m_strCommand.length() + 8] = (byte)m_nThreadCount;
        m_bZoom[m_strCommand.length() + 9] = 0x32;
        m_bPTZ = m_bZoom;
        new PTZSendThread(this).start();
	}
	
	/**
	 * Builds the PELOCO form. The query adds the PELOCO parameter, byte 1 is 0xFF, bytes 3 and 4
	 * carry the two arguments, and the checksum sums only bytes 2 to 6. Example: n_sid 1 with 0x00
	 * and 0x20 gives a checksum of 0x21.
	 */
	public void ptzzoompd(int cZoom, int cZoomSpeed, int m_nThreadCount)
	{   
        String m_strSendMessenge = m_CMessageData.m_strLoginMessenge1 + "Content-Length: 10\r\n" + m_CMessageData.m_strLoginMessenge2 + m_CMessageData.m_strLoginMessenge3;
    	String m_strCommand = "GET /RS485Cmd.cgi?Control=787E&CH=" + m_nCh + "&MASTER=0&PELOCO = 1" + "&Cookie=" + m_CMessageData.m_strCookie + " " + m_strSendMessenge + "\r\n"; 
    	byte[] httpRequest = m_strCommand.getBytes();
    	byte[] m_bZoom = new byte[m_strCommand.length() + 10];
    	System.arraycopy(httpRequest, 0, m_bZoom, 0 , httpRequest.length);
	    m_bZoom[m_strCommand.length()] = (byte)0x07;
        m_bZoom[m_strCommand.length() + 1] = (byte)0xFF;
        m_bZoom[m_strCommand.length() + 2] = (byte)m_CMessageData.n_sid[m_nCh];
        m_bZoom[m_strCommand.length() + 3] = (byte)cZoom;
        m_bZoom[m_strCommand.length() + 4] = (byte)cZoomSpeed;
        m_bZoom[m_strCommand.length() + 5] = 0x00;
        m_bZoom[m_strCommand.length() + 6] = 0x00;
        int m_ntmpCheckSum = 0;
        for(int i = 2;i <= 6;i++) {
            m_ntmpCheckSum += m_bZoom[m_strCommand.length() + i];
        }
        m_bZoom[m_strCommand.length() + 7] = (byte)m_ntmpCheckSum;
        m_bZoom[m_strCommand.length() + 8] = (byte)m_nThreadCount;
        m_bZoom[m_strCommand.length() + 9] = 0x32;
        m_bPTZ = m_bZoom;
        new PTZSendThread(this).start();
    }
    
    /**
     * Sends a channel selection, choosing the packet form by n_sprotocol for the current channel.
     * The PELOCO form puts the channel number itself in byte 6 and sums bytes 2 to 6. The other
     * form puts the number minus one in byte 5 and sums bytes 1 to 6, so channel 11 is sent as 10.
     */
    public void ptzch(int m_nRS485Value)
    {
        String m_strSendMessenge = m_CMessageData.m_strLoginMessenge1 + "Content-Length: 10\r\n" + m_CMessageData.m_strLoginMessenge2 + m_CMessageData.m_strLoginMessenge3;
        String m_strCommand = "GET /RS485Cmd.cgi?Control=787E&CH=" + m_nCh + "&MASTER=0" + "&Cookie=" + m_CMessageData.m_strCookie + " " + m_strSendMessenge + "\r\n"; 
        if(m_CMessageData.n_sprotocol[m_nCh] == 1) {
            m_strCommand = "GET /RS485Cmd.cgi?Control=787E&CH=" + m_nCh + "&MASTER=0&PELOCO = 1" + "&Cookie=" + m_CMessageData.m_strCookie + " " + m_strSendMessenge + "\r\n"; 
        }
    	byte[] httpRequest = m_strCommand.getBytes();
    	byte[] m_bZoom = new byte[m_strCommand.length() + 10];
    	System.arraycopy(httpRequest, 0, m_bZoom, 0 , httpRequest.length);
	    m_bZoom[m_strCommand.length()] = (byte)0x07;
        if(m_CMessageData.n_sprotocol[m_nCh] == 1) {
            m_bZoom[m_strCommand.length() + 1] = (byte)0xFF;
            m_bZoom[m_strCommand.length() + 2] = (byte)m_CMessageData.n_sid[m_nCh];
            m_bZoom[m_strCommand.length() + 3] = (byte)0x00;
            m_bZoom[m_strCommand.length() + 4] = (byte)0x07;
            m_bZoom[m_strCommand.length() + 5] = (byte)0x00;
            m_bZoom[m_strCommand.length() + 6] = (byte)m_nRS485Value;
            int m_ntmpCheckSum = 0;
            for(int i = 2;i <= 6;i++) {
                m_ntmpCheckSum += m_bZoom[m_strCommand.length() + i];
            }
            m_bZoom[m_strCommand.length() + 7] = (byte)m_ntmpCheckSum;
        } else {
            m_bZoom[m_strCommand.length() + 1] = (byte)0xD0;
            m_bZoom[m_strCommand.length() + 2] = (byte)m_CMessageData.n_sid[m_nCh];
            m_bZoom[m_strCommand.length() + 3] = 0x3C;
            m_bZoom[m_strCommand.length() + 4] = 0x50;
            m_bZoom[m_strCommand.length() + 5] = (byte)(m_nRS485Value - 1);
            m_bZoom[m_strCommand.length() + 6] = (byte)0x00;
            int m_ntmpCheckSum = 0;
            for(int i = 1;i <= 6;i++) {
                m_ntmpCheckSum += m_bZoom[m_strCommand.length() + i];
            }
            m_bZoom[m_strCommand.length() + 7] = (byte)m_ntmpCheckSum;
        }
        // Both forms end with a count byte of 1 and a closing 0x32.
        m_bZoom[m_strCommand.length() + 8] = 0x01;
        m_bZoom[m_strCommand.length() + 9] = 0x32;
        m_bPTZ = m_bZoom;
        new PTZSendThread(this).start();
    }
    
    /**
     * Returns the keypad cross-hair to the image centre.
     */
    public void clear() {
        m_nPointX = 0;
        m_nPointY = 0;
    }
}
