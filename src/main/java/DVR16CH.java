/*
 * Shows a 16-channel DVR video screen on an MIDP canvas with a strip of channel and split-view
 * icons, and sends control commands to the DVR when the user picks one. A thread running run()
 * takes each frame from the ShowImage buffer into m_CSImage.m_graphic and asks for a repaint,
 * while callrepaint and callnotify keep at most one repaint pending. paint draws the frame or a
 * backup notice, the alarm icon and nineteen icons, highlighting the one at index m_nCount. Taps
 * and keypad keys move m_nCount and call channalselect or cut, which build a request and hand it
 * to login on a fresh thread for a socket send.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class DVR16CH extends Canvas implements Runnable {   //sub class of canvas 
    /**
     * Indices 0 to 18 of the nineteen icons; CH1 to CH9 form the upper row and CH10 to CUT16 the
     * lower row, and m_nCount always holds one of these values.
     */
    private final int CH1=0;
    private final int CH2=1;
    private final int CH3=2;
    private final int CH4=3;
    private final int CH5=4;
    private final int CH6=5;
    private final int CH7=6;
    private final int CH8=7;
    private final int CH9=8;
    private final int CH10=9;
    private final int CH11=10;
    private final int CH12=11;
    private final int CH13=12;
    private final int CH14=13;
    private final int CH15=14;
    private final int CH16=15;
    private final int CUT4=16;
    private final int CUT9=17;
    private final int CUT16=18;
    // define colours
    static final int ERASE_COLOUR = 0xffffff;
    static final int TEXT_COLOUR = 0x000000;
    
    Image m_graphic, m_graphic_icon;
    String m_strLoginMessenge, m_strSendMessenge;
    ShowImage m_CSImage=null;   //declear class parent
    MessageData m_CMessageData=null;    //declear class parent
    
    /**
     * m_nCount is the highlighted icon index shared by paint, the input handlers and
     * channalselect; m_nIconSize is the icon count, 19, that key navigation wraps around; m_nChNum
     * records the last single-channel index.
     */
    int m_nCount=0, m_nChNum=0, m_nIconSize=19;
    /**
     * Holds the last command bytes built by cut or channalselect.
     */
    byte[] b_dvr=null;
    /**
     * m_bStop ends the loop in run once set true; m_bRepaint is true when the last requested
     * repaint has reached paint, and it starts true so the first frame does not wait.
     */
    boolean m_bStop=false;
    boolean m_bRepaint=true;
    
    /**
     * Keeps the shared ShowImage and MessageData, and builds m_strLoginMessenge from the two login
     * fragments around a fixed Content-Length: 8 header.
     */
    public DVR16CH(ShowImage m_CSImage, MessageData m_CMessageData) {
        this.m_CSImage=m_CSImage;
        this.m_CMessageData=m_CMessageData;
        
        m_strLoginMessenge=m_CMessageData.m_strLoginMessenge1+"Content-Length: 8\r\n"+m_CMessageData.m_strLoginMessenge2;
    }
    
    /**
     * Each pass moves the next frame from DBuffer into m_CSImage.m_graphic, counts it in
     * m_lframesource (paint counts drawn frames in m_lframe), then calls callrepaint, which can
     * block until the previous repaint has run.
     */
    public void run(){
        while(!m_bStop) {
            m_CSImage.m_graphic=m_CSImage.DBuffer.delBuffer();
            m_CSImage.m_lframesource++;     //display fps
            callrepaint();
        }
    }

    /**
     * If the last repaint request has not yet reached paint, waits on this canvas until callnotify
     * wakes it, then queues a new repaint and clears the flag, so the frame thread stays at most
     * one repaint ahead of painting. An InterruptedException is ignored and the repaint still goes
     * ahead.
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

    /**
     * Called first by paint: marks the pending repaint as served and wakes a thread blocked in
     * callrepaint; both methods lock this canvas, so the flag and the wait/notify change together.
     */
    public synchronized void callnotify() {
        this.notify();
        m_bRepaint=true;
    }
    
    /**
     * Draws in this order: the video frame through ShowImage or, while MessageData reports a
     * download, a white screen with a centred message; the alarm icon if ShowImage has raised it;
     * then all nineteen icons, loading the _a variant for the icon whose index equals m_nCount.
     */
    public void paint(Graphics g) { //canvas paint 
        // Releases callrepaint before drawing so the frame thread can go on fetching the next
        // frame.
        callnotify();
            m_CSImage.m_lframe++;   //display
            if(m_CMessageData.b_downloadmessenge==false){
                m_CSImage.paint(g);     //canvas paint
            }
            // When this flag is true the white fill covers the whole canvas, so no video shows
            // under the notice.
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
            
            // Upper row: icon i (CH1 to CH9) goes at x = i times its own width and is
            // bottom-anchored at getHeight() minus its height, so it sits one icon height above
            // the screen bottom; a 14-pixel-wide CH3 lands at x 28.
            if(m_nCount==CH1){   //1
                m_graphic_icon = includepicture("ch1_a.jpg");
                g.drawImage(m_graphic_icon, 0+m_graphic_icon.getWidth()*0, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch1.jpg");
                g.drawImage(m_graphic_icon, 0+m_graphic_icon.getWidth()*0, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH2){   //2
                m_graphic_icon = includepicture("ch2_a.jpg");
                g.drawImage(m_graphic_icon, 0+m_graphic_icon.getWidth()*1, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch2.jpg");
                g.drawImage(m_graphic_icon, 0+m_graphic_icon.getWidth()*1, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH3){   //3
                m_graphic_icon = includepicture("ch3_a.jpg");
                g.drawImage(m_graphic_icon, 0+m_graphic_icon.getWidth()*2, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch3.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*2, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH4){   //4
                m_graphic_icon = includepicture("ch4_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*3, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch4.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*3, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH5){   //5
                m_graphic_icon = includepicture("ch5_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*4, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch5.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*4, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH6){   //6
                m_graphic_icon = includepicture("ch6_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*5, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch6.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*5, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH7){   //7
                m_graphic_icon = includepicture("ch7_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*6, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch7.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*6, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH8){   //8
                m_graphic_icon = includepicture("ch8_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*7, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch8.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*7, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH9){   //9
                m_graphic_icon = includepicture("ch9_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*8, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch9.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*8, getHeight()-m_graphic_icon.getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
        //---------------------------------------------------------------------
            if(m_nCount==CH10){   //10
                m_graphic_icon = includepicture("ch10_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*0, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch10.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*0, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH11){    //11
                m_graphic_icon = includepicture("ch11_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*1, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch11.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*1, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH12){   //12
                m_graphic_icon = includepicture("ch12_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*2, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch12.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*2, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH13){   //13
                m_graphic_icon = includepicture("ch13_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*3, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch13.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*3, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH14){   //14
                m_graphic_icon = includepicture("ch14_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*4, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch14.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*4, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH15){   //15
                m_graphic_icon = includepicture("ch15_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*5, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch15.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*5, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CH16){   //16
                m_graphic_icon = includepicture("ch16_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*6, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("ch16.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*6, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            // The three split-view icons follow the channels in the lower row at slots 7, 8 and 9.
            if(m_nCount==CUT4){   //cut4
                m_graphic_icon = includepicture("cut4_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*7, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("cut4.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*7, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CUT9){   //cut9
                m_graphic_icon = includepicture("cut9_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*8, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("cut9.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*8, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
            if(m_nCount==CUT16){   //cut16
                m_graphic_icon = includepicture("cut16_a.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*9, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            else{
                m_graphic_icon = includepicture("cut16.jpg");
                g.drawImage(m_graphic_icon, m_graphic_icon.getWidth()*9, getHeight(), (Graphics.BOTTOM|Graphics.LEFT));
            }
            m_graphic_icon=null; //clear buffer
    }
    
    /**
     * Sends a split-view command: the text request carries the session cookie and the login
     * fragments, declares Content-Length: 4 and is followed by four raw bytes 1, code, 1, 50. Taps
     * and keys pass 26 for CUT4, 25 for CUT9 and 16 for CUT16.
     */
    public void cut(int code) {
        String sendMessenge="GET /RS485Cmd.cgi?Control=787E&MASTER=1&Cookie="+m_CMessageData.m_strCookie+" "+m_CMessageData.m_strLoginMessenge1+"Content-Length: 4\r\n"+m_CMessageData.m_strLoginMessenge2+m_CMessageData.m_strLoginMessenge3+"\r\n";
        byte[] send = sendMessenge.getBytes();
        // Sized from the request's char count plus four; the copied text fills the front and the
        // four payload bytes go at the next four indices.
        byte[] newSend=new byte[sendMessenge.length()+4];

        System.arraycopy(send, 0, newSend, 0	, send.length);
        newSend[sendMessenge.length()]=1;
        newSend[sendMessenge.length()+1]=(byte)code;
        newSend[sendMessenge.length()+2]=1;
        newSend[sendMessenge.length()+3]=(byte)50;
        // b_dvr keeps the command; the final copy b_send is what the anonymous thread captures,
        // since an inner class may only use final locals.
        b_dvr=newSend;
        final byte[] b_send = b_dvr;
        // login runs on its own thread so the socket connect and write do not hold up the key or
        // pointer event that called cut.
        new Thread(){
            public void run() {
                login(b_send);
            }
        }.start();
        // Drops the local references and requests garbage collection; the sending thread still
        // reaches the bytes through b_send.
        newSend=null;
        send=null;
        System.gc();
    }
    
    /**
     * Sends a single-channel command built like cut's, with a Content-Length: 5 header and
     * trailing bytes 1, channel+54, 1, 50; channel 1 gives byte 55 and channel 16 gives 70. Every
     * caller here sets m_nCount first and passes its index plus one.
     */
    public void channalselect(int channel) {//continue channal selection
        String sendMessenge="GET /RS485Cmd.cgi?Control=787E&MASTER=1&Cookie="+m_CMessageData.m_strCookie+" "+m_CMessageData.m_strLoginMessenge1+"Content-Length: 5\r\n"+m_CMessageData.m_strLoginMessenge2+m_CMessageData.m_strLoginMessenge3+"\r\n";
        byte[] send = sendMessenge.getBytes();
        byte[] newSend=new byte[sendMessenge.length()+4];

        System.arraycopy(send, 0, newSend, 0	, send.length);
        // Copies m_nCount to m_nChNum only for a single-channel index 0 to 15; the split-view
        // indices 16 to 18 leave the last channel in place.
        if(m_nCount==CH1 || m_nCount==CH2 || m_nCount==CH3 || m_nCount==CH4 || m_nCount==CH5 || m_nCount==CH6 || m_nCount==CH7 || m_nCount==CH8 || m_nCount==CH9 || m_nCount==CH10 || m_nCount==CH11 || m_nCount==CH12 || m_nCount==CH13 || m_nCount==CH14 || m_nCount==CH15 || m_nCount==CH16)m_nChNum=m_nCount;
        newSend[sendMessenge.length()]=1;
        newSend[sendMessenge.length()+1]=(byte)(channel+54);
        newSend[sendMessenge.length()+2]=1;
        newSend[sendMessenge.length()+3]=(byte)50;
        b_dvr=newSend;
        final byte[] b_send = b_dvr;
        new Thread(){
            public void run() {
                login(b_send);
            }
        }.start();
        newSend=null;
        send=null;
        System.gc();
    }
    
    /**
     * Hit-tests a tap against fixed 14-pixel cells from the left edge: y greater than
     * getHeight()-14 picks from the lower row, and the next 14 pixels up pick from the upper row.
     * For example, x 30 in the bottom band gives CH12 and channalselect(12); taps above both
     * bands, or past the last cell, only repaint.
     */
    protected void pointerPressed(int x, int y) {
        if(getHeight()-14<y) { //bottom row
            // Lower-row cells run CH10 at x 0 to 13 through CUT16 at x 126 to 139.
            if(x<14) {  //channal 10
                m_nCount=CH10;
                channalselect(10);
            }
            else if(x<28) { //channal 11
                m_nCount=CH11;
                channalselect(11);
            }
            else if(x<42) { //channal 12
                m_nCount=CH12;
                channalselect(12);
            }
            else if(x<56) {
                m_nCount=CH13;
                channalselect(13);
            }
            else if(x<70) {
                m_nCount=CH14;
                channalselect(14);
            }
            else if(x<84) {
                m_nCount=CH15;
                channalselect(15);
            }
            else if(x<98) {
                m_nCount=CH16;
                channalselect(16);
            }
            else if(x<112) { // cut video 4
                m_nCount=CUT4;
                cut(26);
            }
            else if(x<126) { //cut video 9
                m_nCount=CUT9;
                cut(25);
            }
            else if(x<140) { // cut video 16
                m_nCount=CUT16;
                cut(16);
            }
        }
        else if(getHeight()-28<y) {  //upper row
            // Upper-row cells run CH1 at x 0 to 13 through CH9 at x 112 to 125.
            if(x<14) {  //channal 1
                m_nCount=CH1;
                channalselect(1);
            }
            else if(x<28) { //channal 2
                m_nCount=CH2;
                channalselect(2);
            }
            else if(x<42) {
                m_nCount=CH3;
                channalselect(3);
            }
            else if(x<56) {
                m_nCount=CH4;
                channalselect(4);
            }
            else if(x<70) {
                m_nCount=CH5;
                channalselect(5);
            }
            else if(x<84) {
                m_nCount=CH6;
                channalselect(6);
            }
            else if(x<98) {
                m_nCount=CH7;
                channalselect(7);
            }
            else if(x<112) {
                m_nCount=CH8;
                channalselect(8);
            }
            else if(x<126) { //channal 9
                m_nCount=CH9;
                channalselect(9);
            }
        }
        // Repaints to show the new highlight; the command itself goes out on the thread that
        // channalselect or cut started.
        repaint();
    }
    
    /**
     * Keypad navigation over the nineteen indices: 2 and 8 jump between rows, 4 and 6 step with
     * wrap-around, and 5 sends the command for the highlighted icon.
     */
    protected void keyPressed(int keyCode) { //canvas process key
        switch(keyCode) {
            case KEY_NUM2: //up, then continues into left
                // With m_nIconSize 19 the odd branch runs: index 18 stays put and 9 goes to 0,
                // each ending the key; otherwise 9 is added and results of 19 or more become value
                // mod 19 plus 1, so 3 becomes 12 and 12 becomes 21, then 3. With no break, the
                // left step below then runs too, so 3 ends at 11.
                if(m_nIconSize%2==0)m_nCount=(m_nCount+(m_nIconSize/2))%(m_nIconSize);
                else {
                    if(m_nCount==m_nIconSize-1) break;
                    else if(m_nCount==m_nIconSize/2){ m_nCount=0; break; }
                    else {
                        m_nCount= m_nCount + (m_nIconSize/2);
                        if(m_nCount/m_nIconSize > 0)m_nCount= (m_nCount%m_nIconSize)+1 ;
                    }
                }
            case KEY_NUM4://left
                // Index 0 wraps to 18; any other index steps down by one, the modulo leaving
                // results 0 to 17 unchanged.
                if((m_nCount-1) < 0)m_nCount=m_nIconSize-1;
                else m_nCount=(m_nCount-1)%(m_nIconSize);
                break;
            case KEY_NUM6://right
                // Index 18 wraps to 0.
                m_nCount=(m_nCount+1)%(m_nIconSize);
                break;
            case KEY_NUM8:  //down, then continues into enter
                // Same row jump as key 2, after which execution continues into the enter case, so
                // the reached icon is sent at once: from 3 the jump gives 12 and channalselect(13)
                // is called.
                if(m_nIconSize%2==0)m_nCount=(m_nCount+(m_nIconSize/2))%(m_nIconSize);
                else {
                    if(m_nCount==m_nIconSize-1) break;
                    else if(m_nCount==m_nIconSize/2){ m_nCount=0; break; }
                    else {
                        m_nCount= m_nCount + (m_nIconSize/2);
                        if(m_nCount/m_nIconSize > 0)m_nCount= (m_nCount%m_nIconSize)+1 ;
                    }
                }
            case KEY_NUM5://enter
                // Maps the highlighted index to its command: channel indices send index plus one,
                // and the split-view indices send cut codes 26, 25 and 16; control then falls into
                // default.
                switch(m_nCount){
                    case CH1:
                        channalselect(1);
                    break;
                    case CH2:
                        channalselect(2);
                    break;
                    case CH3:
                        channalselect(3);
                    break;
                    case CH4:
                        channalselect(4);
                    break;
                    case CH5:
                        channalselect(5);
                    break;
                    case CH6:
                        channalselect(6);
                    break;
                    case CH7:
                        channalselect(7);
                    break;
                    case CH8:
                        channalselect(8);
                    break;
                    case CH9:
                        channalselect(9);
                    break;
                    case CH10:
                        channalselect(10);
                    break;
                    case CH11:
                        channalselect(11);
                    break;
                    case CH12:
                        channalselect(12);
                    break;
                    case CH13:
                        channalselect(13);
                    break;
                    case CH14:
                        channalselect(14);
                    break;
                    case CH15:
                        channalselect(15);
                    break;
                    case CH16:
                        channalselect(16);
                    break;
                    case CUT4: // cut video 4
                        cut(26);
                    break;
                    case CUT9: // cut video 9
                        cut(25);
                    break;
                    case CUT16: // cut video 16
                        cut(16);
                    break;
                }

            default:
            break;
        }
      
        // Repaints after every key, including keys that match no case.
        repaint();
    }
    
    // reads the resource, of up to 4096 bytes
    protected Image includepicture(String file)
    {
        // Loads a bundled image by reading the resource stream into a 4096-byte buffer and
        // decoding the bytes read, storing the result in m_graphic as well as returning it.
        InputStream in;
        int length = 0;
        byte[] data = null;
        byte b_P[] = new byte[4096];
        in = getClass().getResourceAsStream(file);
        try {
            int nRead;
            length = 0;
            // Each read asks only for the space left in b_P; once b_P is full, a zero-length read
            // returns 0 and the loop ends, as it does at end of stream when read returns -1.
            while ((nRead = in.read(b_P, length, b_P.length - length)) > 0)
                length += nRead;
              data= new byte[length];
              System.arraycopy(b_P, 0, data, 0 ,length);
              // Decodes exactly the bytes read; on an IOException nothing is assigned and the
              // image already in m_graphic is returned.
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
    
    /**
     * Opens a socket to the address and port held in MessageData, writes the whole command and
     * flushes; no reply is read. An IOException is printed, and CloseIO runs after the try either
     * way, receiving whichever handles were opened, the rest still null.
     */
    final void login(byte[] b_send){
        SocketConnection conn=null;
        OutputStream os=null;
        InputStream is=null;
        try {
            conn=(SocketConnection)Connector.open("socket://"+m_CMessageData.m_strIp+":"+m_CMessageData.m_strPort);
            os=conn.openOutputStream();
            is=conn.openInputStream();
            os.write(b_send);
            os.flush();
        }catch(IOException e){
            e.printStackTrace();
        }
        MessageData.CloseIO(is, os, conn);
    }
}
