/*
 * Logs a mobile client in to a networked video recorder through HTTP-style socket requests, picks
 * a viewer screen for the product and device type the server reports, and then reads a continuous
 * stream whose image frames go into a shared RecieveBuffer. run() drives the sequence. FirstLogin
 * obtains a session cookie and product id, a RequestLogin variant reads device info into the
 * shared MessageData, SecondLogin opens the stream, and a RecieveImageString variant parses
 * packets until the connection fails, after which a new thread on this same object repeats the
 * sequence. The fields is, os and sc are shared by these steps and by CloseIO and timestep, so
 * each step replaces the connection of the one before. User commands arrive through commandAction,
 * which switches channels with SetChannel requests and swaps the viewer screens this class owns.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * Implements Runnable so a connection attempt can be repeated with new Thread(this); each pass
 * through run() reuses the flags and stream fields left by the previous one.
 */
public class Login implements Runnable, CommandListener{
	
	  /**
	   * Flag bits of the first byte of each RecieveImageString frame header; each set bit adds a
	   * fixed number of extension bytes, and HEADER_ALARM_TRIGGER_ADD also raises the alarm
	   * indicator.
	   */
	  static int HEADER_SIZE_ADD = 0x01;
	  static int HEADER_HANDLER_USER_ADD = 0x02;
	  static int HEADER_ALARM_ADD = 0x04;
	  static int HEADER_RES_ADD = 0x08;
	  static int HEADER_QUA_ADD = 0x10;
	  static int HEADER_TIMESTAMP_ADD = 0x20;
	  static int HEADER_ONLINE_USER_ADD = 0x40;
	  static int HEADER_ALARM_TRIGGER_ADD = 0x80;
	  
	  /**
	   * Flag bits of the second header byte, tested in the same method; HEADER_RETR_DOWNLOAD_FILE
	   * and HEADER_NO_SIGNAL_ADD add no length and only set state flags.
	   */
	  static int HEADER_MOTION_DETECT_ADD = 0x01;
	  static int HEADER_VIDEO_LOSS_ADD = 0x02;
	  static int HEADER_RETR_DOWNLOAD_FILE = 0x04;
	  static int HEADER_CH_ADD = 0x08;
	  static int HEADER_NO_SIGNAL_ADD = 0x10;
	  static int HEADER_SERVER_TIME_ADD = 0x20;
	  
	
	
	/**
	 * MIDlet that owns the display; the alerts raised here send their commands to it, and Exit
	 * destroys it.
	 */
	private V787MIDlet parent;
	/**
	 * Sink for received frames; both stream readers hand it a byte array and the count of valid
	 * bytes.
	 */
	private RecieveBuffer RBuffer;
	/**
	 * State shared with the viewer screens: the cookie, ports, per-channel SID, STYPE and
	 * SPROTOCOL tables, module types and device id are written here during login.
	 */
	private MessageData m_CMessageData;
	private PTZ ptz;
    /**
     * Viewer screens created on demand; this class stops one by setting its m_bStop and then drops
     * the reference.
     */
    public DVR16CH m_Cdvr16ch;
	public DVR8CH m_Cdvr8ch;
	public DVR4CH m_Cdvr4ch;
	public CAMERA m_Ccamera;
	public DVR1CH m_Cdvr1ch;
	public DVRFULL4CH m_Cdvrfull4ch;
	public DVRBASIC4CH m_Cdvrbasic4ch;
	public DMR4CH m_Cdmr4ch;	
	public DMR9CH m_Cdmr9ch;
	public DMR16CH m_Cdmr16ch;
	public DQR4CH m_Cdqr4ch;
    public PTZ732E m_Cptz732e;
    public MPEG2DVR4CH m_Cmpeg2dvr4ch;
    
    
    
	private StringItem si;
	private Command exitCommand = new Command("Exit", Command.EXIT, 0);
	private Command ptzCommand = new Command("PTZ", Command.HELP, 1);
	private Command dvrCommand = new Command("DVR", Command.HELP, 1);
	private Command okCommand = new Command("OK", Command.HELP, 1);
	private Command ch1Command = new Command("Channel 1", Command.HELP, 1);
	private Command ch2Command = new Command("Channel 2", Command.HELP, 1);
	private Command ch3Command = new Command("Channel 3", Command.HELP, 1);
	private Command ch4Command = new Command("Channel 4", Command.HELP, 1);
	private Command ch5Command = new Command("Channel 5", Command.HELP, 1);
	private Command ch6Command = new Command("Channel 6", Command.HELP, 1);
	private Command ch7Command = new Command("Channel 7", Command.HELP, 1);
	private Command ch8Command = new Command("Channel 8", Command.HELP, 1);
	private Command ch9Command = new Command("Channel 9", Command.HELP, 1);
	private Command ch10Command = new Command("Channel 10", Command.HELP, 1);
	private Command ch11Command = new Command("Channel 11", Command.HELP, 1);
	private Command ch12Command = new Command("Channel 12", Command.HELP, 1);
	private Command ch13Command = new Command("Channel 13", Command.HELP, 1);
	private Command ch14Command = new Command("Channel 14", Command.HELP, 1);
	private Command ch15Command = new Command("Channel 15", Command.HELP, 1);
	private Command ch16Command = new Command("Channel 16", Command.HELP, 1);
	
	private Command doneCommand = new Command("Done", Command.HELP, 1);
	private Command okokCommand = new Command("OK", Command.HELP, 1);
	
	private ChoiceGroup channelChoice = null;
	private Display display;
	
	/**
	 * Controls the 733 header search: RecieveImageString733 calls Header() while this is true,
	 * Header clears it on a recognised marker or a failed header read, and a finished frame sets
	 * it again.
	 */
	private boolean m_bCheck = true;
	/**
	 * Set by Header from the marker after each packet header; completed 733 frames are
	 * byte-swapped and passed to RBuffer only while it is true.
	 */
	private boolean m_bVideo = true;
	/**
	 * Shared stop flag read by timestep, UdpLogin, RecieveImageString733 and the reconnect
	 * handlers; set by Exit and by timestep, and cleared when timestep ends and by the
	 * RequestLogin variants.
	 */
	public boolean m_bStop = false;
	/**
	 * Checked before the 733 stream is opened; false makes run() end the login with no stream.
	 */
	private boolean m_bSecondLogin = true;
	/**
	 * m_bFirstLogin keeps run() calling FirstLogin; m_bLogin and m_bOffLine, together with
	 * m_nCount, decide how many failed connections are retried before the Off-Line alert.
	 */
	private boolean m_bFirstLogin = true;
	private boolean m_bLogin = true;
	private boolean m_bOffLine = false;
	private boolean m_bAlarm = false;
	private boolean m_bPTZ = false;
	/**
	 * Static, so it is readable without an instance; RecieveImageString sets it from each header
	 * and drops frames while it is true.
	 */
	static boolean	m_bHeader_No_Signal = false;
	
	private DataInputStream is;
	private DataOutputStream os;
    private Image m_graphic;
    /**
     * m_nHeaderLength is written by Header() and read by RecieveImageString733 as the header bytes
     * before each packet payload, including the fixed 8; m_nPackageSize is the current packet size
     * and m_nCount counts login retries.
     */
    int m_nPackageSize = 0, m_nHeaderLength = 0, m_nCount = 0;
    ShowImage m_CSImage;
    
    SocketConnection sc;
    /**
     * m_strCookie holds the session id from FirstLogin and goes into every later request;
     * m_strLogin is the complete first request built in the constructor.
     */
    String m_strCookie, m_strIp, m_strPort, m_strLogin, m_strLoginMessenge = null;
    /**
     * Watchdog thread started by RequestLogin; timestep() compares the clock with l_SystemTime,
     * which is reset after every received payload.
     */
    Thread t_timestep;
    long  l_SystemTime = System.currentTimeMillis();
    
    /**
     * Set by RequestLogin from LINKDEVICE; they choose the multi-view screen used by SecondLogin,
     * callpaint and commandAction, always tested in 16, 8, 4 order.
     */
    public boolean m_b16ch = false, m_b8ch = false, m_b4ch = false;
    int m_nLinkDevice = 0, m_nDevice = 0;
    /**
     * DVR16CH, DVR8CH and DVR4CH are LINKDEVICE codes read by RequestLogin; the other constants
     * are module or device type codes passed to SelectDevice, CloseDevice and callpaint.
     */
    static final int DVR16CH = 14;
    static final int DVR8CH = 20;
    static final int DVR4CH = 21;
    static final int CAMERADEVICE =	0;
    static final int DVR1CHDEVICE = 1;	
    static final int DVR4CHFULL = 2;
    static final int DVR4CHBASIC = 3;
    static final int DMR4CH = 4;
    static final int DMR9CH = 5;
    static final int DMR16CH = 6;
    static final int DQR4CHDEVICE = 7;
    static final int PTZNORMAL = 8;
    static final int DVR4CHMPEG2 = 9;
    static final int DMR16CHW = 24;
    static final int PTZPD = 18;
    /**
     * Product flags set by FirstLogin from Product-ID; run() picks its login path from them, and
     * 777W also sets m_bV732E so it takes that path with a single module.
     */
    boolean m_bMultiCh = false, m_bV732E = false, m_bV787 = false, m_bV733 = false, m_bV777W = false;
    /**
     * Text of the server time last decoded by RecieveImageString; month to second are zero-padded
     * to two digits.
     */
    String m_strServerTime_Year, m_strServerTime_Month, m_strServerTime_Day, m_strServerTime_Hour, m_strServerTime_Min, m_strServerTime_Sec;
    /**
     * Holds the 733 keep-alive thread so that a later run() can reach it.
     */
    Thread t_UdpLogin;
    private DatagramConnection dc;
 
    /**
     * Builds the first request once from the credentials and the two login message parts; host and
     * port are copied from CMessageData here, so requests built from m_strIp and m_strPort use the
     * values at construction.
     */
    public Login(V787MIDlet parent, String str_username, String str_pwd, RecieveBuffer RBuffer, ShowImage CSImage, MessageData CMessageData) {
    	this.parent = parent;
    	m_CMessageData = CMessageData;
    	m_strLoginMessenge = m_CMessageData.m_strLoginMessenge1 + m_CMessageData.m_strLoginMessenge2;
    	display = Display.getDisplay(this.parent);
    	m_strIp = m_CMessageData.m_strIp;
    	m_strPort = m_CMessageData.m_strPort;
    	m_strLogin = "Get /Login.cgi?Username=" + str_username + "&Password=" + str_pwd + " " + m_strLoginMessenge + "\r\n";
        si = new StringItem("Stat:", "");
        m_CSImage = CSImage;
        this.RBuffer = RBuffer;
    }
    
    /**
     * Performs one full connection cycle on the calling thread; the stream readers restart it with
     * new Thread(this) after a failure, and FirstLogin is skipped then because it clears
     * m_bFirstLogin when it completes.
     */
    public void run() {
    	// a reconnection waits a second, so that a DVR that is down is not called in a tight loop
    	if(!m_bFirstLogin)
    		try { Thread.sleep(1000); } catch(InterruptedException e) {}
    	// Repeats until FirstLogin clears m_bFirstLogin: after a success, after a rejected login,
    	// or once the retry limit is reached.
    	while(m_bFirstLogin)
    		FirstLogin();
    	// m_bLogin stays true after a successful login; if no product flag matched, none of the
    	// branches runs and the thread ends.
    	if(m_bLogin)
    	{
	    	if(m_bV787)
	    	{
	    		// Resets the retry counter shared with FirstLogin.
	    		m_nCount = 0;
	    		// Order matters: RequestLogin creates the screen and fills the channel tables,
	    		// SecondLogin shows that screen and opens the stream, and the reader starts the
	    		// screen's thread and blocks on the stream.
	    		RequestLogin();
	    		SecondLogin();
	    		RecieveImageString();
	    	}
	    	else if(m_bV732E)
	    	{
	    		m_nCount = 0;
	    		RequestLoginV732E();
	    		SecondLogin();
	    		RecieveImageString();
	    	}
	    	else if(m_bV733)
	    	{
	    		// RequestLogin733 stores the stream port and device id that SecondLogin733 and the
	    		// keep-alive use.
	    		RequestLogin733();
	    		if(m_bSecondLogin)
	    		{
	    			SecondLogin733();
	    			// the keep-alive of an earlier connection ends, so that one runs at a time
	    			if(t_UdpLogin != null)
	    				t_UdpLogin.interrupt();
	    			t_UdpLogin = new UdpLoginThread(this);
	    			t_UdpLogin.start();
	    			RecieveImageString733();
	    		}
	    		else
	    		{
	    			// Without a second login both flags are cleared, so the run ends with no
	    			// stream.
	    			m_bFirstLogin = false;
	    			m_bLogin = false;
	    		}
	    	}
    	}
    }
    
    /**
     * Sends the login request and parses the reply: a fixed 143-byte header block, then a body
     * whose length is the three characters after "Length: ". On success it records the cookie and
     * product flags and shows the Connecting alert; failures raise an alert or count a retry.
     */
    public void FirstLogin()
	{
		System.out.println("FirstLogin");
		int	 bytesRead = 0, nContentLength = 0, nLen=0;
		boolean error = false;
		// The reply header is read as exactly 143 bytes; a shorter reply stops at end of stream
		// and leaves the rest of the buffer zero.
		byte[] strBuf = new byte[143];
		try {
			sc = (SocketConnection) Connector.open("socket://" + m_strIp + ":" + m_strPort);
    		is = sc.openDataInputStream();
			os = sc.openDataOutputStream();
			os.write(m_strLogin.getBytes());	
			os.flush();
			do
			{
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
				{
					break;
				}
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			StringBuffer strMessenge = new StringBuffer();
			for(int m=0;m<strBuf.length; m++)
				  strMessenge.append((char)strBuf[m]);
			// Characters 9 to 11 are the status code of a status line such as "HTTP/1.1 200 OK";
			// any code other than 200 is an error.
			if (!strMessenge.toString().substring(9,12).equals("200"))
				error = true;
			if (error)
			{
					// Codes 201 to 209 pick a specific text; any other non-200 code keeps this
					// generic message.
					String str_messenge_error = "Login procedure failed";
			  if (strMessenge.toString().substring(9,12).equals("201"))
			  		str_messenge_error = "Too many user login";
			  if (strMessenge.toString().substring(9,12).equals("202"))
			  		str_messenge_error = "Illegal user";
			  if (strMessenge.toString().substring(9,12).equals("203"))
			  		str_messenge_error = "No 'Option' argument for system config";
			  if (strMessenge.toString().substring(9,12).equals("204"))
			  		str_messenge_error = "Rs485 command error.";
			  if (strMessenge.toString().substring(9,12).equals("205"))
			  		str_messenge_error = "Upgrade firmware m_bChecksum error";
			  if (strMessenge.toString().substring(9,12).equals("206"))
			  		str_messenge_error = "None firmware Content Length";
			  if (strMessenge.toString().substring(9,12).equals("207"))
			  		str_messenge_error = "None firmware buffer";
			  if (strMessenge.toString().substring(9,12).equals("208"))
					str_messenge_error = "Burnning firmware now";
			  if (strMessenge.toString().substring(9,12).equals("209"))
			  		str_messenge_error = "User level too low";
			  Alert alert = new Alert("Client", str_messenge_error, null, AlertType.ERROR);
			  alert.setTimeout(Alert.FOREVER);
			  alert.setCommandListener(parent);
			  display.setCurrent(alert);
			  // m_bFirstLogin is still cleared below, so run() does not retry a rejected login.
			  CloseIO();
		    }
		  else
		  {
		  		// Exactly three characters are parsed, so the body length must have three digits;
		  		// "Length: 512" gives 512.
		  		nContentLength = Integer.parseInt(strMessenge.toString().substring(strMessenge.toString().indexOf("Length: ") + 8, strMessenge.toString().indexOf("Length: ") + 11),10);
				bytesRead = 0;	
		    strBuf = new byte[nContentLength];
		    do 
			{
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
					throw new IOException("Can't read the Login data b");
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			for(int m=0;m<strBuf.length; m++)
			  	strMessenge.append((char)strBuf[m]);	  
			// The cookie is the 30 characters after "Session-ID="; the body was appended to the
			// same buffer, so the search covers header and body together.
			m_strCookie = strMessenge.toString().substring(strMessenge.toString().indexOf("Session-ID=") + 11, strMessenge.toString().indexOf("Session-ID=") + 41);
			m_CMessageData.m_strCookie = m_strCookie;
			// Four characters after "Product-ID="; the three-character product 733 is matched
			// together with the ";" that follows it.
			String strMsg = strMessenge.toString().substring(strMessenge.toString().indexOf("Product-ID=") + 11, strMessenge.toString().indexOf("Product-ID=") + 15);
			if (strMsg.equals("732E"))
			{
				System.out.println("732E");
				m_bV732E = true;
				m_CMessageData.m_bV732E = true;
				m_bLogin = true;
			}
			else if (strMsg.equals("787E") || strMsg.equals("785E") || strMsg.equals("783E"))
			{
				System.out.println("787");
				m_bV787 = true;
				m_CMessageData.m_bV787 = true;
				m_bLogin = true;
			}
			else if(strMsg.equals("733;"))
			{
				System.out.println("733");
				m_CSImage.m_bV733 = true;
				m_CMessageData.m_bV733 = true;
				m_bV733 = true;
				m_bLogin = true;
				
			}
			else if(strMsg.equals("777W"))
			{
				System.out.println("777W");
				m_bV777W = true;
				m_bV732E = true;
				m_CMessageData.m_bV732E = true;
				m_bLogin = true;
			}
			strBuf = null;
			// Shown after every successful login, before device info is requested; its command
			// goes to parent.
			Alert alert = new Alert("Client", "Connecting.....", null, AlertType.ERROR);
			alert.addCommand(okokCommand);
			alert.setTimeout(Alert.FOREVER);
			alert.setCommandListener(parent);
			display.setCurrent(alert);
			// The login connection is closed here; each later request opens its own socket.
			CloseIO();
		  }
		  m_bFirstLogin = false;
		}
		catch(ConnectionNotFoundException e)
		{
			// Host unreachable. While m_bLogin is true, failures at m_nCount 0, 1 and 2 only count
			// up; at 3 m_bLogin is cleared and m_bOffLine set, and the next failure lands in the
			// m_bOffLine branch, which ends the loop with the Off-Line alert. With both m_bLogin
			// and m_bOffLine false, the alert is shown but m_bFirstLogin stays true, so run()
			// keeps calling FirstLogin.
			if(!m_bLogin)
			{
				if(m_bOffLine)
		    	{
		    		m_bFirstLogin = false;
		    		m_bLogin = false;
					Alert alert = new Alert("Client", "Off-Line", null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					alert.setCommandListener(parent);
					display.setCurrent(alert);
		    	}
		    	else
		    	{
		    		Alert alert = new Alert("Client", "Off-Line", null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					alert.setCommandListener(parent);
					display.setCurrent(alert);
		    	}
			}
			else
			{
				// m_bStop is set and cleared again inside the retry branch, so only the final
				// failure leaves it true.
				m_bStop = true;
				if(m_nCount < 3)
				{
					System.out.println(m_nCount);
					m_nCount++;
					m_bStop = false;
				}
				else
				{
					System.out.println(m_nCount);
					m_bLogin = false;
					m_bOffLine = true;
				}
			}
		}
		catch (IOException e)
		{
			// error is set only for a non-200 status, which raised its own alert; other I/O
			// failures close the shared streams and retry until m_nCount reaches 3, then end the
			// loop with the Off-Line alert.
			if(!error)
			{
				System.out.println("relogin");
					CloseIO();
					e.printStackTrace();
				if(m_nCount < 3)
					m_nCount++;
				else
				{
					m_bFirstLogin = false;
					m_bLogin = false;
					Alert alert = new Alert("Client", "Off-Line", null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					alert.setCommandListener(parent);
					display.setCurrent(alert);
				}
			}
	  	}
	}
    
    /**
     * Reads device info for the 787 models: the LINKDEVICE code picks the 4, 8 or 16 channel
     * screen, MULTICH chooses between per-channel commands and the PTZ command, and the
     * per-channel SID, STYPE and SPROTOCOL values fill the MessageData tables.
     */
    public void RequestLogin()
    {
		int	 nLen = 0, bytesRead = 0, nContentLength = 0;
		// The watchdog measures idle time from here until the first payload arrives.
		l_SystemTime = System.currentTimeMillis();
		// A new watchdog starts only when none was created or the last one has ended, so at most
		// one runs from here.
		if(t_timestep == null || !t_timestep.isAlive())
		{
			t_timestep = new TimestepThread(this);
			t_timestep.start();
		}
		m_bStop = false;
		// 256 header bytes are read first, and the body length is taken from that block.
		byte[] strBuf = new byte[256];															
		String strRequestMsg = "GET /Getdeviceinfo.cgi?Cookie=" + m_strCookie + "&RES=2&QUA=2 " + m_strLoginMessenge + "\r\n";
		try {
			sc = (SocketConnection) Connector.open("socket://" + m_strIp + ":" + m_strPort);
			os = sc.openDataOutputStream();
			is = sc.openDataInputStream();
			os.write(strRequestMsg.getBytes());	
			os.flush();
			do 
			{
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
				{
					break;
				}
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			StringBuffer strMessenge = new StringBuffer();
			for(int m=0;m<strBuf.length; m++)
				  strMessenge.append((char)strBuf[m]);		 	  
		 	// The number runs from after "Length: " to one character before "Content-type", so
		 	// exactly one separator character is expected between them; "Length:
		 	// 512\nContent-type" gives 512.
		 	nContentLength = Integer.parseInt(strMessenge.toString().substring(strMessenge.toString().indexOf("Length: ") + 8, strMessenge.toString().indexOf("Content-type") - 1),10);
		 	bytesRead = 0;	  
		 	strBuf = new byte[nContentLength];
		 	do {
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
				{
					  break;
				}
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			for(int m=0;m<strBuf.length; m++)
				  strMessenge.append((char)strBuf[m]);
			int nIndex = 0;
		 	nIndex = strMessenge.toString().indexOf("LINKDEVICE=", nIndex);
			nIndex += 11;
			// Two decimal digits after "LINKDEVICE="; 14, 20 and 21 select the 16, 8 and 4 channel
			// screens, and any other value creates no screen and leaves nDevice at 0.
			m_nLinkDevice = Integer.parseInt(strMessenge.toString().substring(nIndex,nIndex + 2),10);
			// Searched only after the LINKDEVICE digits, with the spaces around "=" exactly as
			// written.
			if(strMessenge.toString().indexOf("MULTICH = 1", nIndex + 2) != -1)
			{
				System.out.println("MULTICH");
				m_bMultiCh = true;
			}
			int nDevice = 0;
			if(m_nLinkDevice == DVR16CH)
			{
				System.out.println("m_b16ch");
				m_b16ch = true;
				m_Cdvr16ch = new DVR16CH(m_CSImage, m_CMessageData);
				m_Cdvr16ch.setCommandListener(this);
				m_Cdvr16ch.addCommand(exitCommand);
				// In multi-channel mode the screen gets a command per channel plus DVR; otherwise
				// it gets the single PTZ command that opens the channel picker.
				if(m_bMultiCh)
				{
					m_Cdvr16ch.addCommand(dvrCommand);
					m_Cdvr16ch.addCommand(ch1Command);
					m_Cdvr16ch.addCommand(ch2Command);
					m_Cdvr16ch.addCommand(ch3Command);
					m_Cdvr16ch.addCommand(ch4Command);
					m_Cdvr16ch.addCommand(ch5Command);
					m_Cdvr16ch.addCommand(ch6Command);
					m_Cdvr16ch.addCommand(ch7Command);
					m_Cdvr16ch.addCommand(ch8Command);
					m_Cdvr16ch.addCommand(ch9Command);
					m_Cdvr16ch.addCommand(ch10Command);
					m_Cdvr16ch.addCommand(ch11Command);
					m_Cdvr16ch.addCommand(ch12Command);
					m_Cdvr16ch.addCommand(ch13Command);
					m_Cdvr16ch.addCommand(ch14Command);
					m_Cdvr16ch.addCommand(ch15Command);
					m_Cdvr16ch.addCommand(ch16Command);
				}
				else
				{
					m_Cdvr16ch.addCommand(ptzCommand);
				}
				nDevice = 16;
			}
			else if(m_nLinkDevice == DVR8CH)
			{
				m_b8ch = true;	
				m_Cdvr8ch = new DVR8CH(m_CSImage, m_CMessageData);
				m_Cdvr8ch.setCommandListener(this);
				m_Cdvr8ch.addCommand(exitCommand);
				if(m_bMultiCh)
				{
					m_Cdvr8ch.addCommand(dvrCommand);
					m_Cdvr8ch.addCommand(ch1Command);
					m_Cdvr8ch.addCommand(ch2Command);
					m_Cdvr8ch.addCommand(ch3Command);
					m_Cdvr8ch.addCommand(ch4Command);
					m_Cdvr8ch.addCommand(ch5Command);
					m_Cdvr8ch.addCommand(ch6Command);
					m_Cdvr8ch.addCommand(ch7Command);
					m_Cdvr8ch.addCommand(ch8Command);
				}
				else
				{
					m_Cdvr8ch.addCommand(ptzCommand);
				}
				nDevice = 8;
			}
			else if(m_nLinkDevice == DVR4CH)
			{
				m_b4ch =true;
				m_Cdvr4ch = new DVR4CH(m_CSImage, m_CMessageData);
				m_Cdvr4ch.setCommandListener(this);
				m_Cdvr4ch.addCommand(exitCommand);
				if(m_bMultiCh)
				{
					m_Cdvr4ch.addCommand(dvrCommand);
					m_Cdvr4ch.addCommand(ch1Command);
					m_Cdvr4ch.addCommand(ch2Command);
					m_Cdvr4ch.addCommand(ch3Command);
					m_Cdvr4ch.addCommand(ch4Command);
				}
				else
				{
					m_Cdvr4ch.addCommand(ptzCommand);
				}
				nDevice = 4;
			}
			int nCh = 0;
			// One SID, STYPE and SPROTOCOL triple is read per channel, each search starting where
			// the previous one ended, so entries must appear in channel order. SID is hexadecimal
			// and the others decimal: "SID=1A;STYPE=1;SPROTOCOL=0;" stores 26, 1 and 0.
			for(;nCh<nDevice;nCh++)
			{
				int nSIDLen = strMessenge.toString().indexOf("SID=", nIndex) + 4;
				m_CMessageData.n_sid[nCh] = Integer.parseInt(strMessenge.toString().substring(nSIDLen,strMessenge.toString().indexOf(";STYPE=", nSIDLen)),16);
				nSIDLen = strMessenge.toString().indexOf(";STYPE=", nSIDLen) + 7;
				m_CMessageData.n_stype[nCh] = Integer.parseInt(strMessenge.toString().substring(nSIDLen,strMessenge.toString().indexOf(";SPROTOCOL=", nSIDLen)),10);
				nIndex = strMessenge.toString().indexOf(";SPROTOCOL=", nSIDLen) + 11;
				m_CMessageData.n_sprotocol[nCh] = Integer.parseInt(strMessenge.toString().substring(nIndex,strMessenge.toString().indexOf(";", nIndex)),10);
			}
			strRequestMsg = null;
		 	strBuf = null;
		 	CloseIO();
	  } catch (IOException e) {
			// Failures are only printed; screen flags may already be set, and run() goes on to
			// SecondLogin either way.
			e.printStackTrace();
		}
		strRequestMsg = null;
    }
    
    /**
     * Device info for 732E and 777W: reads a 142-byte header block and the body, then the MID and
     * MTYPE of up to two modules into n_mid and n_mtype, and builds the screen for the first
     * module's type through SelectDevice.
     */
    public void RequestLoginV732E()
    {
    	int	 nLen = 0, bytesRead = 0, nContentLength = 0;
		m_bStop = false;
		byte[] strBuf = new byte[142];															
		String strRequestMsg = "GET /Getdeviceinfo.cgi?Cookie=" + m_strCookie + "&RES=2&QUA=2&CH=1 " + m_strLoginMessenge + "\r\n";
		try {
			sc = (SocketConnection) Connector.open("socket://" + m_strIp + ":" + m_strPort);
			os = sc.openDataOutputStream();
			is = sc.openDataInputStream();
			os.write(strRequestMsg.getBytes());	
			os.flush();
			do 
			{
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
				{
					throw new IOException("Can't read the Login data");
				}
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			StringBuffer strMessenge = new StringBuffer();
			for(int m=0;m<strBuf.length; m++)
				strMessenge.append((char)strBuf[m]);		 	  
		 	nContentLength = Integer.parseInt(strMessenge.toString().substring(strMessenge.toString().indexOf("Length: ") + 8, strMessenge.toString().indexOf("Content-type") - 1),10);
		 	bytesRead = 0;	  
		 	strBuf = new byte[nContentLength];
		 	do {
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
					throw new IOException("Can't read the Login data");
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			for(int m=0;m<strBuf.length; m++)
			 	  strMessenge.append((char)strBuf[m]);
			int nIndex = 0;
		 	// Each MID value ends at ";MTYPE=" and each MTYPE at the next ";"; "MID=3;MTYPE=2;"
		 	// stores 3 and 2.
		 	int nMIDLen = strMessenge.toString().indexOf("MID=", nIndex) + 4;
			m_CMessageData.n_mid[0] = Integer.parseInt(strMessenge.toString().substring(nMIDLen,strMessenge.toString().indexOf(";MTYPE=", nMIDLen)),10);
			int nnMIDLen = strMessenge.toString().indexOf(";MTYPE=", nMIDLen) + 7;
			m_CMessageData.n_mtype[0] = Integer.parseInt(strMessenge.toString().substring(nnMIDLen,strMessenge.toString().indexOf(";", nnMIDLen)),10); 
			m_nDevice = m_CMessageData.n_mtype[0];
			// Only non-777W devices have a second module entry; its type is kept for the channel 2
			// switch in nextchannel.
			if(!m_bV777W)
			{
				nMIDLen = strMessenge.toString().indexOf("MID=", nnMIDLen) + 4;
				m_CMessageData.n_mid[1] = Integer.parseInt(strMessenge.toString().substring(nMIDLen,strMessenge.toString().indexOf(";MTYPE=", nMIDLen)),10);
				nnMIDLen = strMessenge.toString().indexOf(";MTYPE=", nMIDLen) + 7;
				m_CMessageData.n_mtype[1] = Integer.parseInt(strMessenge.toString().substring(nnMIDLen,strMessenge.toString().indexOf(";", nnMIDLen)),10); 
				m_nDevice = m_CMessageData.n_mtype[1];
			}
			// The first screen is always built for the first module, whatever the second entry
			// holds.
			m_nDevice = m_CMessageData.n_mtype[0];
			SelectDevice(m_nDevice);

			strRequestMsg = null;
		 	strBuf = null;
		 	CloseIO();
	  } catch (IOException e) {
			e.printStackTrace();
		}
		strRequestMsg = null;
    }
    
	/**
	 * Asks for the 733 stream parameters on a connection of its own; the Content-Length value must
	 * be three digits, the stream port is four characters, and the device id and type are decimal
	 * numbers ending at the next field name.
	 */
	public void RequestLogin733()
    {
		System.out.println("Request 733");
    	int	 nLen = 0, bytesRead = 0, nContentLength = 0;
		byte[] strBuf = new byte[147];															
		String strRequestMsg = "GET /RequestStream.cgi?SessionID=" + m_strCookie + "&MobilePhone=On " + " " + m_strLoginMessenge + "\r\n";
		SocketConnection sc = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			sc = (SocketConnection) Connector.open("socket://" + m_strIp + ":" + m_strPort);
			os = sc.openOutputStream();
			is = sc.openInputStream();
			os.write(strRequestMsg.getBytes());
			os.flush();
			do 
			{
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
				{
					throw new IOException("Can't read the RequestLogin data");
				}
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			StringBuffer strMessenge = new StringBuffer();
			for(int m=0;m<strBuf.length; m++)
				  strMessenge.append((char)strBuf[m]);	 
			bytesRead = 0;
			nContentLength = 0;
			nContentLength = Integer.parseInt(strMessenge.toString().substring(strMessenge.toString().indexOf("Content-Length: ") + 16, strMessenge.toString().indexOf("Content-Length: ") + 19),10);
			strBuf = new byte[nContentLength];
			do {
					nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
					if (nLen == -1)
						throw new IOException("Can't read the RequestLogin data");
					bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			strMessenge = null;
			strMessenge = new StringBuffer();
			for(int m=0;m<strBuf.length; m++)
				strMessenge.append((char)strBuf[m]);	  
			// Exactly four characters are taken after "Stream-Port=".
			m_CMessageData.str_TcpPort = strMessenge.toString().substring(strMessenge.toString().indexOf("Stream-Port=") + 12, strMessenge.toString().indexOf("Stream-Port=") + 16);
			m_CMessageData.n_DeviceId = Integer.parseInt(strMessenge.toString().substring(strMessenge.toString().indexOf("Device-ID0=") + 11,strMessenge.toString().indexOf(";Device-Type0=")),10);
			m_CMessageData.n_DeviceType = Integer.parseInt(strMessenge.toString().substring(strMessenge.toString().indexOf("Device-Type0=") + 13,strMessenge.toString().indexOf(";Baud-Rate0=")),10);
			// The id is stored as a byte, keeping its low eight bits (300 becomes 44), in two
			// arrays of MessageData.
			m_CMessageData.n_dvrData[3] = (byte)m_CMessageData.n_DeviceId;
			m_CMessageData.PTZNORMALData[2] = (byte)m_CMessageData.n_DeviceId;
			m_nDevice = m_CMessageData.n_DeviceType;
			SelectDevice(m_nDevice);

			strRequestMsg = null;
		 	strBuf = null;
		 	strMessenge = null;
	  } catch (IOException e) {
			e.printStackTrace();
		}
		// sc, os and is here are locals that shadow the fields, and they are closed whether or not
		// parsing succeeded.
		MessageData.CloseIO(is, os, sc);
		strRequestMsg = null;
    }
	
	/**
	 * Shows the multi-channel screen, if one was created, and sends the stream request whose reply
	 * RecieveImageString reads; the connection stays open in the shared fields.
	 */
	public void SecondLogin()
    {
    	if (m_b16ch)
	    	display.setCurrent(m_Cdvr16ch);
		else if (m_b8ch)
	    	display.setCurrent(m_Cdvr8ch);
		else if (m_b4ch)
	    	display.setCurrent(m_Cdvr4ch);
		String strIni = "GET /Getvideo.cgi?Cookie=" + m_strCookie + "&Mobile=1" + " " + m_strLoginMessenge + "\r\n";
		// If opening fails, is is set to null, so RecieveImageString skips callpaint and its first
		// read fails into its reconnect handler.
		try {
			sc = (SocketConnection) Connector.open("socket://" + m_strIp + ":" + m_strPort);
			os = sc.openDataOutputStream();
			is = sc.openDataInputStream();
			os.write(strIni.getBytes());	
			os.flush();
		  } catch (IOException e) {
			is = null;
			e.printStackTrace();
		  }
		strIni = null;
    }
	
	/**
	 * Opens the 733 stream on the port from RequestLogin733 and sends a JPEG play request whose
	 * length header counts only the body lines; with a 30-character cookie the body is 9 + 30 + 2
	 * + 13 + 2 + 21 = 77 characters.
	 */
	public void SecondLogin733()
    {
    	int nlenth = ("Session: " + m_strCookie + "\r\n" + "Command: Jpeg" + "\r\n" + "Command: Start Play\r\n").length();
		String request = "GET / " + m_strLoginMessenge + "Content-Lentght: " + nlenth + "\r\n\r\n" + "Session: " + m_strCookie + "\r\n" + "Command: Jpeg" + "\r\n" + "Command: Start Play\r\n";
		try {
			sc = (SocketConnection) Connector.open("socket://" + m_strIp + ":" + m_CMessageData.str_TcpPort);
			os = sc.openDataOutputStream();
			is = sc.openDataInputStream();
			os.write(request.getBytes());	
			os.flush();
		  } catch (IOException e) {
			is = null;
			e.printStackTrace();
		  }
		request = null;
		System.gc();
    }
	
	/**
	 * Stops and drops the screen for a module type before another is selected; that screen must
	 * exist, because its m_bStop is set without a null check. Both PTZ codes share m_Cptz732e, and
	 * codes without a case, including DMR16CHW, do nothing.
	 */
	public void CloseDevice(int nDevice)
	{
		switch(nDevice)
		{
			case CAMERADEVICE : 
				m_Ccamera.m_bStop = true;
				m_Ccamera = null;
			break;	
			case DVR1CHDEVICE : 
				m_Cdvr1ch.m_bStop = true;
				m_Cdvr1ch = null;
			break;	
			case DVR4CHFULL : 
				m_Cdvrfull4ch.m_bStop = true;
				m_Cdvrfull4ch = null;
			break;	
			case DVR4CHBASIC : 
				m_Cdvrbasic4ch.m_bStop = true;
				m_Cdvrbasic4ch = null;
			break;	
			case DMR4CH : 
				m_Cdmr4ch.m_bStop = true;
				m_Cdmr4ch = null;
			break;	
			case DMR9CH : 
				m_Cdmr9ch.m_bStop = true;
				m_Cdmr9ch = null;
			break;	
			case DMR16CH : 
				m_Cdmr16ch.m_bStop = true;
				m_Cdmr16ch = null;
			break;	
			case DQR4CHDEVICE : 
				m_Cdqr4ch.m_bStop = true;
				m_Cdqr4ch = null;
			break;	
			case PTZNORMAL : 
				m_Cptz732e.m_bStop = true;
				m_Cptz732e = null;
			break;	
			case DVR4CHMPEG2 : 
				m_Cmpeg2dvr4ch.m_bStop = true;
				m_Cmpeg2dvr4ch = null;
			break;		
			case PTZPD : 
				m_Cptz732e.m_bStop = true;
				m_Cptz732e = null;
			break;
			default:
		}
	}
	
	/**
	 * Records the type in MessageData, creates the screen with this class as listener, and shows
	 * it; commands for channels 1 and 2 are added only on the 732E path, where they switch between
	 * the two modules. Unknown types only update n_DeviceType.
	 */
	public void SelectDevice(int nDevice)
	{
		m_CMessageData.n_DeviceType = nDevice;
		switch(nDevice)
		{
			case CAMERADEVICE : 
				System.out.println("m_Ccamera");
				m_Ccamera = new CAMERA(m_CSImage, m_CMessageData);
				m_Ccamera.setCommandListener(this);
				if(m_bV732E)
				{
					m_Ccamera.addCommand(ch1Command);
					m_Ccamera.addCommand(ch2Command);
				}
				m_Ccamera.addCommand(exitCommand);
				display.setCurrent(m_Ccamera);
			break;	
			case DVR1CHDEVICE : 
				m_Cdvr1ch = new DVR1CH(m_CSImage, m_CMessageData);
				m_Cdvr1ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cdvr1ch.addCommand(ch1Command);
					m_Cdvr1ch.addCommand(ch2Command);
				}
				m_Cdvr1ch.addCommand(exitCommand);
				display.setCurrent(m_Cdvr1ch);
			break;	
			case DVR4CHFULL :
				m_Cdvrfull4ch = new DVRFULL4CH(m_CSImage, m_CMessageData);
				m_Cdvrfull4ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cdvrfull4ch.addCommand(ch1Command);
					m_Cdvrfull4ch.addCommand(ch2Command);
				}
				m_Cdvrfull4ch.addCommand(exitCommand);
				display.setCurrent(m_Cdvrfull4ch);
			break;	
			case DVR4CHBASIC : 
				m_Cdvrbasic4ch = new DVRBASIC4CH(m_CSImage, m_CMessageData);
				m_Cdvrbasic4ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cdvrbasic4ch.addCommand(ch1Command);
					m_Cdvrbasic4ch.addCommand(ch2Command);
				}
				
				m_Cdvrbasic4ch.addCommand(exitCommand);
				display.setCurrent(m_Cdvrbasic4ch);
			break;	
			case DMR4CH : 
				m_Cdmr4ch = new DMR4CH(m_CSImage, m_CMessageData);
				m_Cdmr4ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cdmr4ch.addCommand(ch1Command);
					m_Cdmr4ch.addCommand(ch2Command);
				}
				m_Cdmr4ch.addCommand(exitCommand);
				display.setCurrent(m_Cdmr4ch);
			break;	
			case DMR9CH : 
				m_Cdmr9ch = new DMR9CH(m_CSImage, m_CMessageData);
				m_Cdmr9ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cdmr9ch.addCommand(ch1Command);
					m_Cdmr9ch.addCommand(ch2Command);
				}
				m_Cdmr9ch.addCommand(exitCommand);
				display.setCurrent(m_Cdmr9ch);
			break;	
			case DMR16CH : 
				m_Cdmr16ch = new DMR16CH(m_CSImage, m_CMessageData);
				m_Cdmr16ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cdmr16ch.addCommand(ch1Command);
					m_Cdmr16ch.addCommand(ch2Command);
				}
				m_Cdmr16ch.addCommand(exitCommand);
				display.setCurrent(m_Cdmr16ch);
			break;			
			// DMR16CHW uses the same DMR16CH screen and field as DMR16CH.
			case DMR16CHW : 
				m_Cdmr16ch = new DMR16CH(m_CSImage, m_CMessageData);
				m_Cdmr16ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cdmr16ch.addCommand(ch1Command);
					m_Cdmr16ch.addCommand(ch2Command);
				}
				m_Cdmr16ch.addCommand(exitCommand);
				display.setCurrent(m_Cdmr16ch);
			break;	
			case DQR4CHDEVICE : 
				m_Cdqr4ch = new DQR4CH(m_CSImage, m_CMessageData);
				m_Cdqr4ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cdqr4ch.addCommand(ch1Command);
					m_Cdqr4ch.addCommand(ch2Command);
				}
				m_Cdqr4ch.addCommand(exitCommand);
				display.setCurrent(m_Cdqr4ch);
			break;	
			case PTZNORMAL : 
				m_Cptz732e = new PTZ732E(m_CSImage, m_CMessageData);
				m_Cptz732e.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cptz732e.addCommand(ch1Command);
					m_Cptz732e.addCommand(ch2Command);
				}
				m_Cptz732e.addCommand(exitCommand);
				display.setCurrent(m_Cptz732e);
			break;	
			case DVR4CHMPEG2 : 
				m_Cmpeg2dvr4ch = new MPEG2DVR4CH(m_CSImage, m_CMessageData);
				m_Cmpeg2dvr4ch.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cmpeg2dvr4ch.addCommand(ch1Command);
					m_Cmpeg2dvr4ch.addCommand(ch2Command);
				}
				m_Cmpeg2dvr4ch.addCommand(exitCommand);
				display.setCurrent(m_Cmpeg2dvr4ch);
			break;		
			case PTZPD : 
				m_Cptz732e = new PTZ732E(m_CSImage, m_CMessageData);
				m_Cptz732e.setCommandListener(this);
				if(m_bV732E)
				{
					m_Cptz732e.addCommand(ch1Command);
					m_Cptz732e.addCommand(ch2Command);
				}
				m_Cptz732e.addCommand(exitCommand);
				display.setCurrent(m_Cptz732e);
			break;	
			default:
		}
	}
	
	/**
	 * Sends the same keep-alive datagram to the login port every ten seconds for the 733 stream;
	 * the loop ends on m_bStop or on any exception, and the datagram connection is closed
	 * afterwards.
	 */
	protected void UdpLogin()
	{
		String str_URL   = "datagram://" + m_strIp + ":" + m_CMessageData.m_strPort;
    	// The length header counts the body lines only, computed as in SecondLogin733.
    	int nlenth = ("Session: " + m_strCookie + "\r\n" + "LosePercent: 0" + "\r\n").length();
		String strSend = "GET / " + m_strLoginMessenge + "Content-Lentght: " + nlenth + "\r\n\r\n" + "Session: " + m_strCookie + "\r\n" + "LosePercent: 0" + "\r\n";
		DatagramConnection dc = null;
		try
	     {
	     	dc = (DatagramConnection)Connector.open( str_URL );
	        Datagram  dgram    = null;
	        dgram = dc.newDatagram(strSend.getBytes(), strSend.length());
	        // keep-alive for the UDP session until the stream is stopped
	        while(!m_bStop)
	        {
	        	dc.send( dgram );
	        	// An interrupt of this thread during the sleep throws InterruptedException, which
	        	// the catch absorbs, ending the loop.
	        	Thread.sleep(10000);
	        }
	     }
	     catch( Exception e )
	     {
	     }
		MessageData.CloseIO(null, null, dc);
	}
	
	/**
	 * Sends one close datagram to str_RTcpPort after a 733 stream failure, before the reconnect
	 * thread starts; it uses the dc field, and errors are only printed.
	 */
	protected void UdpClose()
	{
		String str_URL   = "datagram://" + m_strIp + ":" + m_CMessageData.str_RTcpPort; 
    	int nlenth = ("Session: " + m_strCookie + "\r\n" + "LosePercent: 0" + "\r\n").length();
		String strSend = "GET / " + m_strLoginMessenge + "Content-Lentght: " + nlenth + "\r\n\r\n" + "Session: " + m_strCookie + "\r\n" + "Connection: Close" + "\r\n";
		try
	     {
	     	dc = (DatagramConnection)Connector.open( str_URL );
	        Datagram  dgram    = null;
	        dgram = dc.newDatagram(strSend.getBytes(), strSend.length());
        	dc.send( dgram );  
        	dc.close();
	        dc = null;
	     }
	     catch( Exception e )
	     {
	     		e.printStackTrace();  
	     }
	}
    
	
    /**
     * Idle watchdog: when more than 30 seconds pass since l_SystemTime and no download is flagged,
     * it closes the shared streams and stops; otherwise it checks every 20 seconds. With the last
     * payload at t=0, a check at 31000 ms closes the stream, and a check at 25000 ms sleeps again.
     */
    public void timestep()
    {
    	while(!m_bStop)
    	{
    		if(System.currentTimeMillis() - l_SystemTime > 30000)
	        {
    			// A download flagged in the frame header holds off the timeout, since
    			// RecieveImageString does not refresh l_SystemTime while it only repaints.
    			if(!m_CMessageData.b_downloadmessenge)
		        {
    				System.out.println("timestep-start");
    				m_bCheck = true;
		        	// Closing the streams makes a read blocked in RecieveImageString fail; its
		        	// catch reconnects only while m_bStop is still false.
		        	CloseIO();
		        	m_bStop = true;
		        }
	        }
	        else
	        {
	        	try
	        		{
	        			Thread.sleep(20000);
	        		}
	        		catch(Exception e){}
	        }
    	}
    	// Cleared on exit so the flag does not block the next stream or watchdog.
    	m_bStop = false;
    }
    
    /**
     * Reads frames of the 787 and 732E stream until an error: a 4-byte flag block, the extension
     * bytes those flags call for, then a payload whose size is the first two extension bytes. JPEG
     * payloads go to RBuffer, and rate figures go to m_CSImage every five seconds.
     */
    public void RecieveImageString()
    {
    	int nLen, nSpaceLen, bytesRead = 0;
		byte[] headerb = new byte[50];
		int FrameSizeLength = 0;
		long nCheckFrameLength = 0l, nRateStartTime = System.currentTimeMillis();
		int n_ch = 0, n_ServerTime = 0;
		nLen = nSpaceLen = 0;
		// The viewer thread starts only when SecondLogin opened the stream.
		if(is != null)
			callpaint();
      	try
      	{
    		do
			{
				nLen = nSpaceLen = 0;
				bytesRead=0; 	
				// Of the first four bytes, bytes 0 and 1 carry the flags; the other two are not
				// used.
				int nReadLength = 4;
            	do 
            	{
            		nSpaceLen = is.read(headerb, bytesRead, nReadLength - bytesRead);
            		if (nSpaceLen == -1)
            			throw new IOException("Can't read the Login data !!");
            		bytesRead += nSpaceLen;
            	} while (bytesRead < nReadLength);
            	nCheckFrameLength += bytesRead;
            	// The header length is the sum of the flagged fields: headerb[0]=0x29 (size,
            	// resolution, timestamp) gives 4+1+4 = 9, and headerb[1]=0x08 adds the channel
            	// byte for 10.
            	int nHeaderLength = 0;
				if((headerb[0] & HEADER_SIZE_ADD) != 0)
					nHeaderLength += 4;
				if((headerb[0] & HEADER_HANDLER_USER_ADD) != 0)
					nHeaderLength += 16;
				if((headerb[0] & HEADER_ALARM_ADD) != 0)
					nHeaderLength += 2;
				if((headerb[0] & HEADER_RES_ADD) != 0)
					nHeaderLength += 1;
				if((headerb[0] & HEADER_QUA_ADD) != 0)
					nHeaderLength += 1;
				if((headerb[0] & HEADER_TIMESTAMP_ADD) != 0)
					nHeaderLength += 4;
				if((headerb[0] & HEADER_ONLINE_USER_ADD) != 0) 
					nHeaderLength += 1;
				// The alarm indicator follows the trigger flag of each header, and motion
				// detection below can raise it too.
				if((headerb[0] & HEADER_ALARM_TRIGGER_ADD) != 0) 
				{
					nHeaderLength += 2;
					m_CSImage.m_bAlarm = true;
				}
				else
					m_CSImage.m_bAlarm = false;
				if((headerb[1] & HEADER_MOTION_DETECT_ADD) != 0) 
				{
					nHeaderLength += 2;
					m_CSImage.m_bAlarm = true;
				}
				if((headerb[1] & HEADER_VIDEO_LOSS_ADD) != 0) 
					nHeaderLength += 2;
				if((headerb[1] & HEADER_RETR_DOWNLOAD_FILE) != 0) 
					m_CMessageData.b_downloadmessenge = true;
				else
					m_CMessageData.b_downloadmessenge = false;
				if((headerb[1] & HEADER_CH_ADD) != 0) 
					nHeaderLength += 1;
				if((headerb[1] & HEADER_NO_SIGNAL_ADD) != 0) 
					m_bHeader_No_Signal = true;
				else
					m_bHeader_No_Signal = false;
				// The server time field is tested last, so its offset n_ch equals the length of
				// all fields before it; with the 10 above it starts at byte 10 and the header
				// grows to 14.
				if((headerb[1] & HEADER_SERVER_TIME_ADD) != 0)
				{
					n_ServerTime = 1;
					n_ch = nHeaderLength;
					nHeaderLength += 4;
				}
				nSpaceLen = nLen = 0;
				do 
            	{
            		// The extension bytes are read over the start of headerb, so the flag bytes
            		// are gone from here on.
            		nSpaceLen = is.read(headerb, nLen, nHeaderLength - nLen);
            		if (nSpaceLen == -1)
            		{
            			throw new IOException("Can't read a image data  b");
            		}
            		nLen += nSpaceLen;
            	} while (nLen != nHeaderLength );
				bytesRead=0;
				nCheckFrameLength += nLen;
				// The frame size is little-endian in the first two extension bytes: 0x10 then 0x27
				// gives 0x2710, 10000 bytes.
				FrameSizeLength = (headerb[1] & 0xff) << 8;
				FrameSizeLength += (headerb[0] & 0xff);
            	if(n_ServerTime == 1)
            	{
            		// server time is bit-packed into 4 bytes: year offset, month, day, hour, minute, second
            		m_strServerTime_Year = Integer.toString(2000 + ((headerb[n_ch + 3] & 0xfc) >> 2));
            		// Month joins the low two bits of the top byte with the top two bits of the
            		// next; minutes join the low nibble of byte 1 with the top two bits of byte 0,
            		// so 0x3 and binary 10 give 14. Single digits get a leading zero.
            		m_strServerTime_Month = Integer.toString((((headerb[n_ch + 3] & 0x03) << 2) + ((headerb[n_ch + 2] & 0xc0) >> 6)));
            		if(m_strServerTime_Month.length() == 1)
            			m_strServerTime_Month = "0" + m_strServerTime_Month;
	        		m_strServerTime_Day = Integer.toString(((headerb[n_ch + 2] & 0x3e) >> 1));
	        		if(m_strServerTime_Day.length() == 1)
            			m_strServerTime_Day = "0" + m_strServerTime_Day;
	                m_strServerTime_Hour = Integer.toString((((headerb[n_ch + 2] & 0x01) << 4) + ((headerb[n_ch + 1] & 0xf0) >> 4)));
	                if(m_strServerTime_Hour.length() == 1)
            			m_strServerTime_Hour = "0" + m_strServerTime_Hour;
	                m_strServerTime_Min = Integer.toString((((headerb[n_ch + 1] & 0xf) << 2) + ((headerb[n_ch] & 0xc0) >> 6)));
	                if(m_strServerTime_Min.length() == 1)
            			m_strServerTime_Min = "0" + m_strServerTime_Min;
	                m_strServerTime_Sec = Integer.toString((headerb[n_ch] & 0x3f));
            		if(m_strServerTime_Sec.length() == 1)
            			m_strServerTime_Sec = "0" + m_strServerTime_Sec;
            	}
				nLen = nSpaceLen = 0;
				// While a download is flagged no payload is read; the multi-channel screen is only
				// repainted.
				if(m_CMessageData.b_downloadmessenge)
				{
					if(m_b16ch)
	    				m_Cdvr16ch.repaint();
					else if(m_b8ch)
	    				m_Cdvr8ch.repaint();
					else if(m_b4ch)
	    				m_Cdvr4ch.repaint();
				}
				else
				{
					byte[] strBuf = new byte[FrameSizeLength];
					do 
            		{
            			nSpaceLen = is.read(strBuf, nLen, strBuf.length - nLen);
            			if (nSpaceLen == -1)
            			{
            				throw new IOException("Can't read a image data  c");
            			}
            			nLen += nSpaceLen;
            		} while (nLen < strBuf.length); 
            		nCheckFrameLength += nLen;
            		// Only payloads starting with the JPEG start-of-image bytes FF D8 are kept,
            		// and not while no signal is flagged; others set a status text on ShowImage.
            		if (strBuf[0] == (byte)0xFF && strBuf[1] == (byte)0xD8) 
            		{
            			if(!m_bHeader_No_Signal)
            				RBuffer.addBuffer(strBuf, strBuf.length);
            			strBuf = null;
            		}
            		else
            			ShowImage.str_Messenge = "not FF D8";
            		// Each received payload refreshes the activity time checked by timestep.
            		l_SystemTime = System.currentTimeMillis();
                	if(System.currentTimeMillis() - nRateStartTime >5000)
            		{
                		// Rates are scaled integers over the window: 50 frames in 5000 ms give
                		// 50*1000000/5000 = 10000, frames per second times 1000, and 250000 bytes
                		// give 250000*1000/5000 = 50000 bytes per second. The counters then
                		// restart for the next window.
                		m_CSImage.m_lframerate = m_CSImage.m_lframe * 1000000 / (System.currentTimeMillis() - nRateStartTime);
                		m_CSImage.m_lbitrate = (nCheckFrameLength * 1000) / (System.currentTimeMillis() - nRateStartTime);
                		m_CSImage.m_lframeratesource = m_CSImage.m_lframesource * 1000000 / (System.currentTimeMillis() - nRateStartTime);
                		System.out.println(m_CSImage.m_lframeratesource);
                		System.out.println(m_CSImage.m_lframerate);
                		System.out.println(m_CSImage.m_lbitrate);
                		nRateStartTime = System.currentTimeMillis();
                		m_CSImage.m_lframe = 0;
                		m_CSImage.m_lframesource = 0;
                		nCheckFrameLength = 0;
                    }
				}
			} while(true);
	    }
        catch (InterruptedIOException e) 
        {
    		// All three handlers do the same unless m_bStop is set: close the shared streams and
    		// start run() on a new thread, which goes straight to the device request because
    		// FirstLogin is done.
    		if(!m_bStop)
    		{
    			e.printStackTrace();
				m_bCheck = true;
				CloseIO();
				new Thread(this).start();
    		}
    	}
        catch (IOException e) {
        	if(!m_bStop)
    		{
	        	e.printStackTrace();
				m_bCheck = true;
				CloseIO();
				new Thread(this).start();
    		}
		}
        catch (Exception e) {
        	if(!m_bStop)
    		{
	        	e.printStackTrace();
				m_bCheck = true;
				CloseIO();
				new Thread(this).start();
    		}	
		}
    }
    
    /**
     * Reads the packetised 733 stream: Header() is called until it finds a recognised marker, a
     * 28-byte frame header gives the total frame size, and packet payloads are gathered into one
     * buffer until that size is reached. m_bStop ends the loop between frames.
     */
    public void RecieveImageString733()
    {
    	if(is != null)
    		callpaint();
    	int[] part = new int[3];
    	byte[] headerb = new byte[100];
    	int nFrameRead = 0, nLen = 0, bytesRead = 0;
    	try
    	{
    		while(!m_bStop)
			{
    			nFrameRead = nLen = bytesRead = 0;
    			do 
    			{
    				// Header skips packets whose marker does not start 00 00, so this repeats
    				// until m_bCheck is cleared by a recognised marker or a failed header read.
    				m_nPackageSize = Header();
    			}
				while(m_bCheck);
    			bytesRead = 0;
            	do  
            	{ 
            		// 28 bytes of frame header; bytes 20, 21 and 23 carry the frame size, and byte
            		// 17 marks an extra 72-byte block.
            		nLen = is.read(headerb, bytesRead, 28 - bytesRead);
    				if (nLen == -1)
    					throw new IOException(" Can't read a image data !!! f!!1");
    				bytesRead += nLen;
            	}while (bytesRead != 28);
            	// Bytes become 0 to 255 before they are packed.
            	part[2] = headerb[21];
				if (part[2] < 0) 
					part[2] += 256;
				part[1] = headerb[20];
				if (part[1] < 0) 
					part[1] += 256;
				part[0] = headerb[23];
				if (part[0] < 0) 
					part[0] += 256;
				// total frame size remaining across all packets
				int nFrameSize = ((part[2] & 0x7f) << 15) | ((part[1] & 0xf0) << 7) | ((part[1] & 0x07) << 8) | (part[0]);
				// The size includes the 4 marker bytes and this 28-byte header, both already read:
				// part values 0x01, 0x12 and 0x34 pack to 32768+2048+512+52 = 35380, leaving 35348
				// payload bytes.
				nFrameSize -= 4;
				nFrameSize -= 28;
				byte[] strBuf = new byte[nFrameSize];
				// When the low seven bits of byte 17 are "S", 72 more bytes follow; they count
				// against both the packet and the frame.
				if((headerb[28 - 11] & 0x7f) == 'S')
				{
					bytesRead = 0;
				    do  
				    { 
				    	nLen = is.read(headerb, bytesRead, 72 - bytesRead);
				    	if (nLen == -1)
				    		throw new IOException(" Can't read a image data !!! f!!1");
				    	bytesRead += nLen;
	            	}while (bytesRead != 72);
				    m_nPackageSize -= 72;
				    nFrameSize -= 72;
				}
				nLen = 0;
				nFrameRead = 0;
				int nIndex = 0;
				// Scratch space for the header of each continuation packet, read with the length
				// Header measured for the first packet.
				byte[] buff_Data = new byte[m_nHeaderLength];
				// The 32 bytes already read (4 marker and 28 header) leave m_nPackageSize -
				// m_nHeaderLength payload bytes here: 1296 - 32 = 1264, less a 15-byte header,
				// gives 1249.
				m_nPackageSize -= 32;
				do 
            	{ 
					// Payload goes into strBuf after the bytes of earlier packets; nLen counts
					// only within the current packet.
					nIndex = is.read(strBuf, nFrameRead + nLen, m_nPackageSize - m_nHeaderLength - nLen);
		    		if (nIndex == -1)
		    			throw new IOException("Can't read a image data!! e!!");
		    		nLen += nIndex;
		    		// A packet is complete when its count reaches the packet size less the header
		    		// bytes; its bytes are then added to the frame totals.
		    		if(nLen >= m_nPackageSize - m_nHeaderLength)
		    		{
		    			nFrameSize -= nLen;
		    			nFrameRead += nLen;
		            	if(nFrameSize > 0)
		    			{
		            		// the frame continues in the next packet: read its header for the new packet size
		    				bytesRead = 0;
		    				do  
		    				{ 
		    					nIndex = is.read(buff_Data, bytesRead,  m_nHeaderLength - bytesRead);
		    					if (nIndex == -1)
		    							throw new IOException("Can't read a image data!! d!!");
		    					bytesRead += nIndex;
		    				}while (bytesRead < m_nHeaderLength);
		    				nLen = 0;
		    				// Only the low six bits of byte 3 count, as in Header: 0x02 and 0x00
		    				// give 512.
		    				m_nPackageSize = buff_Data[3] & 0x3f;
		    				m_nPackageSize <<= 8;
		    				m_nPackageSize += buff_Data[2] & 0xff;
		    			}
		    			if(nFrameSize <= 0)
		    			{
		    				byte byt_revers;
		    	    		// Frames are stored only when the last marker read by Header was the
		    	    		// video one; m_bCheck is then set so the next frame starts with a
		    	    		// header search.
		    	    		if(m_bVideo)
		    	    		{
		    	    			// swap each byte pair of the received frame
		    	    			for(int nCount = 0; nCount + 1 < nFrameRead; nCount += 2)
		    	    			{
		    	    				byt_revers = strBuf[nCount];
		    	    				strBuf[nCount] = strBuf[nCount + 1];
		    	    				strBuf[nCount + 1] = byt_revers;
		    	    			}
		    	    			RBuffer.addBuffer(strBuf, nFrameRead);
		    	    		}
		    	    		m_bCheck =true;
		    	    		strBuf = null;
		    	    		break;
		    			}
		    		}
	            }while(true);
			}
    	}
    	catch (InterruptedIOException e) {
    		// Same reconnect as the other reader, but UdpClose also sends the close datagram
    		// before run() starts again.
    		if(!m_bStop)
    		{
	    		e.printStackTrace();
				m_bCheck = true;
				CloseIO();
				UdpClose();
				new Thread(this).start();
    		}
		}
    	catch (IOException e) {
    		if(!m_bStop)
    		{
    			e.printStackTrace();
				m_bCheck = true;
				CloseIO();
				UdpClose();
				new Thread(this).start();
    		}
		}
        catch (Exception e) {
        	if(!m_bStop)
    		{
	        	e.printStackTrace();
				m_bCheck = true;
				CloseIO();
				UdpClose();
				new Thread(this).start();
    		}
		}
    }
    /**
     * Reads and discards nPackageSize bytes so the stream stays aligned on the next packet; a size
     * of zero reads nothing, and a read failure is only printed.
     */
    private void SkipPackage(int nPackageSize)
    {
    	int nSkipped = 0;
    	byte[] strBuf = new byte[nPackageSize];
    	try {
	    	do  { 
	    		int nLen = is.read(strBuf, nSkipped, nPackageSize - nSkipped);
	    		if (nLen == -1)
	    			throw new IOException("Can't skip the package");
	    		nSkipped += nLen;
			} while (nSkipped != nPackageSize);
			strBuf = null;
    	}catch (IOException e) {
    		e.printStackTrace();}
    }
    
    /**
     * Starts the display thread of the current screen: in PTZ mode it first stops the
     * multi-channel screen; otherwise the 16, 8 and 4 channel flags, then the module type in
     * m_nDevice, decide which screen runs.
     */
    public void callpaint() 
    {
    	if(m_bPTZ)
    	{
    		if(m_Cdvr16ch != null)
    		{
    			m_Cdvr16ch.m_bStop = true;
    			m_Cdvr16ch = null;
    		}
    		else if(m_Cdvr8ch != null)
    		{
    			m_Cdvr8ch.m_bStop = true;
    			m_Cdvr8ch = null;
    		}
    		else if(m_Cdvr4ch != null)
    		{
    			m_Cdvr4ch.m_bStop = true;
    			m_Cdvr4ch = null;
    		}
    		new Thread(ptz).start();
    	}
    	else if(m_b16ch)
    		new Thread(m_Cdvr16ch).start();
    	else if(m_b8ch)
    		new Thread(m_Cdvr8ch).start();
    	else if(m_b4ch)
    		new Thread(m_Cdvr4ch).start();
    	else if(m_bV732E || m_bV733)
    	{
    		switch(m_nDevice)
			{
	    		case CAMERADEVICE : 
	    			new Thread(m_Ccamera).start();
	    		break; 
	    		case DVR1CHDEVICE : 
	    			new Thread(m_Cdvr1ch).start();
	    		break; 
	    		case DVR4CHFULL : 
	    			new Thread(m_Cdvrfull4ch).start();
	    		break; 
	    		case DVR4CHBASIC : 
	    			new Thread(m_Cdvrbasic4ch).start();
	    		break;
	    		case DMR4CH : 
	    			new Thread(m_Cdmr4ch).start();
	    		break;  
	    		case DMR9CH : 
	    			new Thread(m_Cdmr9ch).start();
	    		break;  
	    		case DMR16CH : 
	    			new Thread(m_Cdmr16ch).start();
	    		break;  
	    		case DQR4CHDEVICE : 
	    			new Thread(m_Cdqr4ch).start();
	    		break;  
	    		case PTZNORMAL : 
	    			new Thread(m_Cptz732e).start();
	    		break;  
	    		case DVR4CHMPEG2 : 
	    			new Thread(m_Cmpeg2dvr4ch).start();
	    		break;  	
	    		case PTZPD : 
	    			new Thread(m_Cptz732e).start();
	    		break;  
	    		case DMR16CHW : 
	    			new Thread(m_Cdmr16ch).start();
	    		break;  	
			}
    	}
    }
    
    /**
     * Switches the 732E view between its two modules: sends SetChannel with strChannel and, on
     * status 200, replaces the screen with one for module 1 or 2 and restarts its display thread.
     * strChannel must be exactly "&CH = 1 " or "&CH = 2 " to switch, and it carries the space
     * before the login message.
     */
    public void nextchannel(String strChannel)
    {
    	int	 nLen = 0, bytesRead = 0, nContentLength = 0;
		byte[] strBuf = new byte[143];															
		String strSend = "GET /SetChannel.cgi?Cookie=" + m_strCookie + strChannel + m_strLoginMessenge + "\r\n";
		SocketConnection sc = null;
		DataOutputStream os = null;
		DataInputStream is = null;
		try {
			sc = (SocketConnection) Connector.open("socket://" + m_strIp + ":" + m_strPort);
			os = sc.openDataOutputStream();
			is = sc.openDataInputStream();
			os.write(strSend.getBytes());	
			os.flush();
			do 
			{
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
				{
					break;
				}
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			StringBuffer strMessenge = new StringBuffer();
			for(int m=0;m<strBuf.length; m++)
				strMessenge.append((char)strBuf[m]);   
			nContentLength = Integer.parseInt(strMessenge.toString().substring(strMessenge.toString().indexOf("Length: ") + 8, strMessenge.toString().indexOf("Content-type") - 1),10);
			bytesRead = 0;
			strBuf = null;
			strBuf = new byte[nContentLength];
			do 
			{
				nLen = is.read(strBuf, bytesRead, strBuf.length - bytesRead);
				if (nLen == -1)
				{
					break;
				}
				bytesRead += nLen;
			} while (bytesRead < strBuf.length);
			for(int m=0;m<strBuf.length; m++)
				  strMessenge.append((char)strBuf[m]);
			// The status is read as in FirstLogin; any other code leaves the current screen in
			// place.
			if(strMessenge.toString().substring(9,12).equals("200"))
			{
				if(strChannel.equals("&CH = 2 "))
				{
					System.out.println("CHCH2");
					CloseDevice(m_nDevice);
					m_nDevice = m_CMessageData.n_mtype[1];
					SelectDevice(m_nDevice);
					// n_nextchannel is 1-based while m_nCh is 0-based.
					m_CMessageData.n_nextchannel = 2;
					m_CMessageData.m_nCh = 1;
					callpaint();
				}
				else if(strChannel.equals("&CH = 1 "))
				{
					System.out.println("CHCH1");
					CloseDevice(m_nDevice);
					m_nDevice = m_CMessageData.n_mtype[0];
					SelectDevice(m_nDevice);
					m_CMessageData.n_nextchannel = 1;
					m_CMessageData.m_nCh = 0;
					callpaint();
				}
				
			}
	  } catch (Exception e) {
    	}
		// Errors are ignored above, and the local connection is closed here in every case.
		MessageData.CloseIO(is, os, sc);
    }
    
    // reads a stream packet header and its optional extensions; returns the packet size
    private int Header() throws IOException
    {
    	// The fixed part is 8 bytes; its bytes 2 and 3 give the packet size, and bytes 6 and 7
    	// flag optional fields.
    	int nLen = 0, bytesRead = 0, nPackageSize = 0,  bytesHaveRead = 8;
		byte[] headerb = new byte[50];
    	// m_nHeaderLength collects every header byte consumed, so RecieveImageString733 can
    	// subtract it from the packet size.
    	m_nHeaderLength = 0;
    	try {
    		do
			{
				do 
				{
					nLen = is.read(headerb, bytesRead, bytesHaveRead - bytesRead);
					if (nLen == -1) 
						throw new IOException("Can't read a image data!!  b!!");
					bytesRead += nLen;
				} while(bytesRead != bytesHaveRead);

				if((headerb[6] & 0x01) != 0)
				{	
				}	
				// Each flag adds a fixed field length: headerb[6]=0x22 and headerb[7]=0x01 give
				// 2+4+1 = 7 bytes.
				if((headerb[6] & 0x02) != 0)
					m_nHeaderLength += 2;
				if((headerb[6] & 0x04) != 0)
				{
					m_nHeaderLength += 2;
					m_CSImage.m_bAlarm = true;
				}
				else
					m_CSImage.m_bAlarm = false;
				if((headerb[6] & 0x08) != 0)
					m_nHeaderLength += 2;
				if((headerb[6] & 0x10) != 0)
					m_nHeaderLength += 2;
				if((headerb[6] & 0x20) != 0)
					m_nHeaderLength += 4;
				if((headerb[6] & 0x40) != 0)
					m_nHeaderLength += 4;
				if((headerb[6] & 0x80) != 0)
					m_nHeaderLength += 16;
				if((headerb[7] & 0x01) != 0)
					m_nHeaderLength += 1;
				if((headerb[7] & 0x02) != 0)
					m_nHeaderLength += 2;
				if((headerb[7] & 0x04) != 0)
					m_nHeaderLength += 2;
				if((headerb[7] & 0x08) != 0)
				{	
				}
				if((headerb[7] & 0x10) != 0)
				{	
				}
				boolean b_StickerMsg = false;
				if((headerb[7] & 0x20) != 0)
					b_StickerMsg = true;
				boolean b_PrivicyMsg = false;
				if((headerb[7] & 0x40) != 0)
					b_PrivicyMsg = true;
				boolean b_TvOSD = false;
				if((headerb[7] & 0x80) != 0)
					b_TvOSD = true;
				 
				// Only the low six bits of byte 3 count: 0x45 and 0x10 give 0x0510, 1296 bytes.
				nPackageSize = (headerb[3] & 0x3f) << 8;
				nPackageSize += (headerb[2] & 0xff);
				bytesRead = 0;
				do 
				{
					nLen = is.read(headerb, bytesRead, m_nHeaderLength - bytesRead);
					if (nLen == -1) 
						throw new IOException("Can't read a image data!! a!!");
					bytesRead += nLen;
				} while(bytesRead != m_nHeaderLength);
				// A sticker block is a 4-byte sub-header whose second byte gives the message
				// length, followed by the message.
				if(b_StickerMsg)
				{
					bytesRead = 0;
					do  
					{ 
						nLen = is.read(headerb, bytesRead, 4 - bytesRead);
						if (nLen == -1)
							throw new IOException("Can't read a image data!! a!!");
						bytesRead += nLen;
					}while (bytesRead != 4);
					m_nHeaderLength += 4;
					bytesRead = 0;
					int nMsgLength =headerb[1] & 0xff;
					do  
					{ 
						nLen = is.read(headerb, bytesRead, nMsgLength - bytesRead);
						if (nLen == -1)
							throw new IOException("Can't read a image data!! a!!");
						bytesRead += nLen;
					}while (bytesRead != nMsgLength);
					m_nHeaderLength += nMsgLength;
				}
				if(b_PrivicyMsg)
				{
					bytesRead = 0;
					do  
					{ 
						nLen = is.read(headerb, bytesRead, 4 - bytesRead);
						if (nLen == -1)
							throw new IOException("Can't read a image data!! a!!");
						bytesRead += nLen;
					}while (bytesRead != 4);
					m_nHeaderLength += 4;
					bytesRead = 0;
					int nMsgLength =headerb[1] & 0xff;
					do  
					{ 
						nLen = is.read(headerb, bytesRead, nMsgLength - bytesRead);
						if (nLen == -1)
							throw new IOException("Can't read a image data!! a!!");
						bytesRead += nLen;
					}while (bytesRead != nMsgLength);
					m_nHeaderLength += nMsgLength;
					// This length is read from bytes 2 and 3 of headerb as they stand after the
					// message read, little-endian, and sizes the data that follows.
					int nLength = ((headerb[3] & 0xff) << 8) + (headerb[2] & 0xff);
					bytesRead = 0;
					do  
					{ 
						nLen = is.read(headerb, bytesRead, nLength - bytesRead);
						if (nLen == -1)
							throw new IOException("Can't read a image data!! a!!");
						bytesRead += nLen;
					}while (bytesRead != nLength);
					m_nHeaderLength += nLength;
				}
				// A TV OSD block is one length byte followed by that many bytes.
				if(b_TvOSD)
				{
					if (is.read(headerb, 0, 1) == -1)
						throw new IOException("Can't read a image data!! a!!");
					m_nHeaderLength += 1;
					int nMsgLength =headerb[0] & 0xff;
					bytesRead = 0;
					do  
					{ 
						nLen = is.read(headerb, bytesRead, nMsgLength - bytesRead);
						if (nLen == -1)
							throw new IOException("Can't read a image data!! a!!");
						bytesRead += nLen;
					}while (bytesRead != nMsgLength);
					m_nHeaderLength += nMsgLength;
				}
	  		}while(false);
			} 
		catch (InterruptedIOException e) {
			// A failed header read clears m_bCheck, which ends the caller's search loop; the
			// marker read below still runs.
			m_bCheck = false;
			e.printStackTrace();
		}
		catch (IOException e) {
			m_bCheck = false;
			e.printStackTrace();
		}
    	// Four marker bytes follow the header: 00 00 D1 01 selects video, 00 00 C0 with any last
    	// byte stops storing frames, and both end the search. 00 00 followed by anything else
    	// changes nothing, and a marker not starting 00 00 has the rest of its packet skipped.
    	bytesRead = 0;
    	while (bytesRead != 4)
        {
    		try {
    		nLen = is.read(headerb, bytesRead, 4-bytesRead);
    		}catch(Exception e){nLen = -1;}
    		if (nLen == -1)
    			throw new IOException("Can't read a image data!! g!!");
    		bytesRead += nLen;
        }
        if(headerb[0] == 0x00)
        {
        	if(headerb[1] == 0x00)
        	{
        		if(headerb[2] ==(byte)0xD1)
        		{
        			if(headerb[3] == 0x01)
        			{
        				m_bVideo = true; 
        				m_bCheck = false;
        			}
        		}
        		else if(headerb[2] ==(byte)0xc0)
        		{
        				m_bVideo = false; 
        				m_bCheck = false;
        		}
        	}
        	else
        	{
        		System.out.println("skip");
        		// Bytes left after the 8-byte fixed part, the fields and the 4 marker bytes: 1296
        		// - 7 - 8 - 4 = 1277.
        		SkipPackage(nPackageSize - m_nHeaderLength - bytesHaveRead - 4);
        	}
        }
        else
        {
        	System.out.println("skip");
        	SkipPackage(nPackageSize - m_nHeaderLength - bytesHaveRead - 4);
        }
        // From here m_nHeaderLength includes the fixed 8 bytes.
        m_nHeaderLength += bytesHaveRead;
        bytesRead = 0;
        return nPackageSize;
    }
    
    /**
     * Switches a multi-channel DVR to one channel, or back to the full view for 0: sends
     * SetChannel without reading the reply, then picks the screen. A channel whose n_stype is 1
     * gets the PTZ screen and any other the camera screen; an existing PTZ or camera screen is
     * kept.
     */
    public void setmultich(int nCh)
    {
    	// This request ends with the third login message part after an extra line break, unlike
    	// the other requests here.
    	String str_open = m_CMessageData.m_strLoginMessenge1 + m_CMessageData.m_strLoginMessenge2  + "\r\n" + m_CMessageData.m_strLoginMessenge3;
    	str_open = "GET /SetChannel.cgi?Cookie=" + m_strCookie + "&CH=" + Integer.toString(nCh) + " " + str_open + "\r\n";
    	SocketConnection sc = null;
    	DataInputStream is = null;
    	DataOutputStream os = null;
    	try{
        	sc = (SocketConnection) Connector.open("socket://" + m_strIp + ":" + m_strPort);
        	is = sc.openDataInputStream();
        	os = sc.openDataOutputStream();
        	os.write(str_open.getBytes());	
        	os.flush();
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
    	MessageData.CloseIO(is, os, sc);
    	// Channel 0 rebuilds the multi-view screen with every channel command, stops any PTZ or
    	// camera screen and restarts the display thread through callpaint.
    	if(nCh == 0)
    	{
    		m_bPTZ = false;
    		if(m_b16ch)
    		{
    			m_Cdvr16ch = new DVR16CH(m_CSImage, m_CMessageData);
    			m_Cdvr16ch.addCommand(dvrCommand);
    			m_Cdvr16ch.addCommand(ch1Command);
    			m_Cdvr16ch.addCommand(ch2Command);
    			m_Cdvr16ch.addCommand(ch3Command);
    			m_Cdvr16ch.addCommand(ch4Command);
    			m_Cdvr16ch.addCommand(ch5Command);
    			m_Cdvr16ch.addCommand(ch6Command);
    			m_Cdvr16ch.addCommand(ch7Command);
    			m_Cdvr16ch.addCommand(ch8Command);
    			m_Cdvr16ch.addCommand(ch9Command);
    			m_Cdvr16ch.addCommand(ch10Command);
    			m_Cdvr16ch.addCommand(ch11Command);
    			m_Cdvr16ch.addCommand(ch12Command);
    			m_Cdvr16ch.addCommand(ch13Command);
    			m_Cdvr16ch.addCommand(ch14Command);
    			m_Cdvr16ch.addCommand(ch15Command);
    			m_Cdvr16ch.addCommand(ch16Command);
    			m_Cdvr16ch.addCommand(exitCommand);
    			m_Cdvr16ch.setCommandListener(this);
    			display.setCurrent(m_Cdvr16ch);
    		}
    		else if(m_b8ch)
    		{
    			m_Cdvr8ch= new DVR8CH(m_CSImage, m_CMessageData);
    			m_Cdvr8ch.addCommand(dvrCommand);
    			m_Cdvr8ch.addCommand(ch1Command);
    			m_Cdvr8ch.addCommand(ch2Command);
    			m_Cdvr8ch.addCommand(ch3Command);
    			m_Cdvr8ch.addCommand(ch4Command);
    			m_Cdvr8ch.addCommand(ch5Command);
    			m_Cdvr8ch.addCommand(ch6Command);
    			m_Cdvr8ch.addCommand(ch7Command);
    			m_Cdvr8ch.addCommand(ch8Command);
    			m_Cdvr8ch.setCommandListener(this);
    			m_Cdvr8ch.addCommand(exitCommand);
    			m_Cdvr8ch.addCommand(ptzCommand);
    			display.setCurrent(m_Cdvr8ch);
    		}
    		else if(m_b4ch)
    		{
    			m_Cdvr4ch= new DVR4CH(m_CSImage, m_CMessageData);
    			m_Cdvr4ch.addCommand(dvrCommand);
    			m_Cdvr4ch.addCommand(ch1Command);
    			m_Cdvr4ch.addCommand(ch2Command);
    			m_Cdvr4ch.addCommand(ch3Command);
    			m_Cdvr4ch.addCommand(ch4Command);
    			m_Cdvr4ch.setCommandListener(this);
    			m_Cdvr4ch.addCommand(exitCommand);
    			m_Cdvr4ch.addCommand(ptzCommand);
    			display.setCurrent(m_Cdvr4ch);
    		}
    		if(ptz != null)
    		{
    			ptz.m_bStop = true;
    			ptz = null;
    		}
    		if(m_Ccamera != null)
    		{
    			m_Ccamera.m_bStop = true;
    			m_Ccamera = null;
    		}
    		callpaint();
    	}
    	else if(m_CMessageData.n_stype[nCh-1] == 1)
    	{
    		// nCh is 1-based here, so channel 5 checks n_stype[4].
    		System.out.println("ptz");
    		if(ptz == null)
    		{
	    		System.out.println("ptz = null");
    			// Only the first non-null screen is stopped, checked in 4, 8, 16 channel order and
    			// then the camera.
    			if(m_Cdvr4ch != null)
	    		{
	    			m_Cdvr4ch.m_bStop = true;
	    			m_Cdvr4ch = null;
	    		}
	    		else if(m_Cdvr8ch != null)
	    		{
	    			m_Cdvr8ch.m_bStop = true;
	    			m_Cdvr8ch = null;
	    		}
	    		else if(m_Cdvr16ch != null)
	    		{
	    			m_Cdvr16ch.m_bStop = true;
	    			m_Cdvr16ch = null;
	    		}
	    		else if(m_Ccamera != null)
	    		{
	    			m_Ccamera.m_bStop = true;
	    			m_Ccamera = null;
	    		}
	    		ptz = new PTZ(m_CSImage, m_CMessageData);
	    		ptz.setCommandListener(this);
	    		ptz.addCommand(exitCommand);
	    		ptz.addCommand(dvrCommand);
	    		ptz.addCommand(dvrCommand);
	    		ptz.addCommand(ch1Command);
	    		ptz.addCommand(ch2Command);
	    		ptz.addCommand(ch3Command);
	    		ptz.addCommand(ch4Command);
	    		if(m_b8ch || m_b16ch)
	    		{
		    		ptz.addCommand(ch5Command);
		    		ptz.addCommand(ch6Command);
		    		ptz.addCommand(ch7Command);
		    		ptz.addCommand(ch8Command);
	    		}
	    		if(m_b16ch)
	    		{
	    			ptz.addCommand(ch9Command);
		    		ptz.addCommand(ch10Command);
		    		ptz.addCommand(ch11Command);
		    		ptz.addCommand(ch12Command);
		    		ptz.addCommand(ch13Command);
		    		ptz.addCommand(ch14Command);
		    		ptz.addCommand(ch15Command);
		    		ptz.addCommand(ch16Command);
	    		}
	    		display.setCurrent(ptz);
	    		m_bPTZ = true;
	    		callpaint();
    		}
    		// An existing PTZ screen is reused, and only its 0-based channel index changes.
    		ptz.m_nCh = nCh-1;
    	}
    	else
    	{
    		System.out.println("m_Ccamera");
    		m_bPTZ = false;
    		if(m_Ccamera == null)
    		{
	    		System.out.println("m_Ccamera = null");
    			if(m_Cdvr4ch != null)
	    		{
	    			m_Cdvr4ch.m_bStop = true;
	    			m_Cdvr4ch = null;
	    		}
	    		else if(m_Cdvr8ch != null)
	    		{
	    			m_Cdvr8ch.m_bStop = true;
	    			m_Cdvr8ch = null;
	    		}
	    		else if(m_Cdvr16ch != null)
	    		{
	    			m_Cdvr16ch.m_bStop = true;
	    			m_Cdvr16ch = null;
	    		}
	    		else if(ptz != null)
	    		{
	    			ptz.m_bStop = true;
	    			ptz = null;
	    		}
	    		m_Ccamera= new CAMERA(m_CSImage, m_CMessageData);
	    		m_Ccamera.setCommandListener(this);
	    		m_Ccamera.addCommand(exitCommand);
	    		m_Ccamera.addCommand(dvrCommand);
	    		m_Ccamera.addCommand(dvrCommand);
	    		m_Ccamera.addCommand(ch1Command);
	    		m_Ccamera.addCommand(ch2Command);
	    		m_Ccamera.addCommand(ch3Command);
	    		m_Ccamera.addCommand(ch4Command);
	    		if(m_b8ch || m_b16ch)
	    		{
		    		m_Ccamera.addCommand(ch5Command);
		    		m_Ccamera.addCommand(ch6Command);
		    		m_Ccamera.addCommand(ch7Command);
		    		m_Ccamera.addCommand(ch8Command);
	    		}
	    		if(m_b16ch)
	    		{
	    			m_Ccamera.addCommand(ch9Command);
		    		m_Ccamera.addCommand(ch10Command);
		    		m_Ccamera.addCommand(ch11Command);
		    		m_Ccamera.addCommand(ch12Command);
		    		m_Ccamera.addCommand(ch13Command);
		    		m_Ccamera.addCommand(ch14Command);
		    		m_Ccamera.addCommand(ch15Command);
		    		m_Ccamera.addCommand(ch16Command);
	    		}
	    		display.setCurrent(m_Ccamera);
	    		// The camera thread is started directly; callpaint would follow the multi-channel
	    		// flags and pick the multi-view screen instead.
	    		new Thread(m_Ccamera).start();
    		}
    	}
    }
    
    /**
     * Handles commands from every screen this class creates, each tested with a separate if;
     * several screens share the same Command objects, so the command alone decides the action.
     */
    public void commandAction(Command c, Displayable s) {
    	// Done returns from the PTZ error alert to whichever multi-view screen still exists.
    	if (c == doneCommand) {	
			  if(m_Cdvr16ch != null)
				    display.setCurrent(m_Cdvr16ch);
			  else if(m_Cdvr8ch != null)
				    display.setCurrent(m_Cdvr8ch);
			  else if(m_Cdvr4ch != null)
				    display.setCurrent(m_Cdvr4ch);
    	}
    	// Exit stops the running screens and the stream before the MIDlet is destroyed.
    	if (c == exitCommand)
		{
			if(ptz != null)
    			ptz.m_bStop = true;
			if(m_Cdvr16ch != null)
    			m_Cdvr16ch.m_bStop = true;
			if(m_Cdvr8ch != null)
    			m_Cdvr8ch.m_bStop = true;
			if(m_Cdvr4ch != null)
    			m_Cdvr4ch.m_bStop = true;
			m_bStop = true;
	        parent.destroyApp(true);
			parent.notifyDestroyed();
		}
    	// PTZ opens a channel picker sized to the model: 16, 8 or 4 entries.
    	if (c == ptzCommand)
		{
	    	  String[] tempMember;
	    	  if(m_b16ch)
	    	  {
		    	  tempMember = new String[16];
		    	  tempMember[0] = "Ch1";tempMember[1] = "Ch2";tempMember[2] = "Ch3";tempMember[3] = "Ch4";tempMember[4] = "Ch5";tempMember[5] = "Ch6";tempMember[6] = "Ch7";tempMember[7] = "Ch8";
		    	  tempMember[8] = "Ch9";tempMember[9] = "Ch10";tempMember[10] = "Ch11";tempMember[11] = "Ch12";tempMember[12] = "Ch13";tempMember[13] = "Ch14";tempMember[14] = "Ch15";tempMember[15] = "Ch16";
		    	  channelChoice = new ChoiceGroup("Type", Choice.EXCLUSIVE, tempMember, null);
	    	  }
	    	  else if(m_b8ch)
	    	  {
		    	  tempMember = new String[8];
		    	  tempMember[0] = "Ch1";tempMember[1] = "Ch2";tempMember[2] = "Ch3";tempMember[3] = "Ch4";tempMember[4] = "Ch5";tempMember[5] = "Ch6";tempMember[6] = "Ch7";tempMember[7] = "Ch8";
		    	  channelChoice = new ChoiceGroup("Type", Choice.EXCLUSIVE, tempMember, null);
	    	  }
	    	  else if(m_b4ch)
	    	  {
		    	  tempMember = new String[4];
		    	  tempMember[0] = "Ch1";tempMember[1] = "Ch2";tempMember[2] = "Ch3";tempMember[3] = "Ch4";
		    	  channelChoice = new ChoiceGroup("Type", Choice.EXCLUSIVE, tempMember, null);
	    	  }
	    	  
	    	  
			  
			  Form form = new Form("Set Channal");
			  form.addCommand(okCommand);
			  form.addCommand(exitCommand);
			  form.append(channelChoice);
			  form.setCommandListener(this);
			  
			  display.setCurrent(form);
		}
    	// The picker index is 0-based: choosing Ch3 checks n_stype[2], selects channel 3 on the
    	// multi-view screen and sets the PTZ channel to 2.
    	if (c == okCommand) {	
			  if(m_CMessageData.n_stype[channelChoice.getSelectedIndex()] == 1)
			  {
		    		ptz = new PTZ(m_CSImage, m_CMessageData);
		    		if(m_b16ch)
		    		{
		    			m_Cdvr16ch.channalselect(channelChoice.getSelectedIndex() + 1);
		    			ptz.m_nCh = channelChoice.getSelectedIndex();
		    		}
		    		else if(m_b8ch)
		    		{
		    			m_Cdvr8ch.channalselect(channelChoice.getSelectedIndex() + 1);
		    			ptz.m_nCh = channelChoice.getSelectedIndex();
		    		}
		    		else if(m_b4ch)
		    		{
		    			m_Cdvr4ch.channalselect(channelChoice.getSelectedIndex() + 1);
		    			ptz.m_nCh = channelChoice.getSelectedIndex();
		    		}
		    		ptz.setCommandListener(this);
		    		ptz.addCommand(exitCommand);
		    		ptz.addCommand(dvrCommand);
		    		display.setCurrent(ptz);
		    		m_bPTZ = true;
		    		// callpaint runs with m_bPTZ true, so it stops the first multi-view screen and
		    		// starts the PTZ thread before the checks below.
		    		callpaint();
		    		if(m_Cdvr16ch != null)
		    		{
		    			m_Cdvr16ch.m_bStop = true;
		    			m_Cdvr16ch = null;
		    		}
		    		else if(m_Cdvr8ch != null)
		    		{
		    			m_Cdvr8ch.m_bStop = true;
		    			m_Cdvr8ch = null;
		    		}
		    		else if(m_Cdvr4ch != null)
		    		{
		    			m_Cdvr4ch.m_bStop = true;
		    			m_Cdvr4ch = null;
		    		}
		    		System.gc();
			  }
			  else
			  {
				  Alert alert = new Alert("Client", "PTZ number is not valid", null, AlertType.ERROR);
				  alert.setTimeout(2000);
				  alert.setCommandListener(this);
				  alert.addCommand(doneCommand);
				  display.setCurrent(alert);
			  }
		  }
    	// Outside multi-channel mode, channels 1 and 2 start Channel1Thread or Channel2Thread on
    	// this instance; channels 3 to 16 act only in multi-channel mode.
    	if (c == ch1Command) 
    	{
    		if(m_bMultiCh)
    		{
    			setmultich(1);
    		}
    		else
    		{
    			System.out.println("ch1");
    			new Channel1Thread(this).start();
    		}
		}
    	if (c == ch2Command){
    		if(m_bMultiCh)
    		{
    			setmultich(2);
    		}
    		else
    		{
    			System.out.println("ch2");
    			new Channel2Thread(this).start();
    		}
		}
   	if (c == ch3Command)
		{
		  if(m_bMultiCh)
		  {
		  	setmultich(3);
		  }
		}
	if (c == ch4Command)
		{
		  if(m_bMultiCh)
		  {
			  setmultich(4);
		  }
		}
		    	if (c == ch5Command){
		    		if(m_bMultiCh)
					  {setmultich(5);
					}
				}
		    	if (c == ch6Command){
		    		if(m_bMultiCh)
					  {setmultich(6);
					}
				}
		    	if (c == ch7Command){
		    		if(m_bMultiCh)
					  {setmultich(7);
					}
				}
		    	if (c == ch8Command){
		    		if(m_bMultiCh)
					  {setmultich(8);
					}
				}
		    	if (c == ch9Command){
		    		if(m_bMultiCh)
					  {setmultich(9);
					}
				}
		    	if (c == ch10Command){
		    		if(m_bMultiCh)
					  {setmultich(10);
					}
				}
		    	if (c == ch11Command){
		    		if(m_bMultiCh)
					  {setmultich(11);
					}
				}
		    	if (c == ch12Command){
		    		if(m_bMultiCh)
					  {setmultich(12);
					}
				}
		    	if (c == ch13Command){
		    		if(m_bMultiCh)
					  {setmultich(13);
					}
				}
		    	if (c == ch14Command){
		    		if(m_bMultiCh)
					  {setmultich(14);
					}
				}
		    	if (c == ch15Command){
		    		if(m_bMultiCh)
					  {setmultich(15);
					}
				}
		    	if (c == ch16Command){
		    		if(m_bMultiCh)
					  {setmultich(16);
					}
				}
		    	// Without multi-channel mode, DVR rebuilds the multi-view screen with only Exit
		    	// and PTZ, stops the PTZ screen and restarts the display thread.
		    	if (c == dvrCommand){
		    		if(m_bMultiCh)
					  {setmultich(0);
					}
				     else
					  {
					  	m_bPTZ = false;
					  	if(m_b16ch)
					  	{
					  		m_Cdvr16ch = new DVR16CH(m_CSImage, m_CMessageData);
					  		m_Cdvr16ch.cut(16);
							m_Cdvr16ch.setCommandListener(this);
							m_Cdvr16ch.addCommand(exitCommand);
							m_Cdvr16ch.addCommand(ptzCommand);
							display.setCurrent(m_Cdvr16ch);
					  	}
					  	else if(m_b8ch)
					  	{
					  		m_Cdvr8ch = new DVR8CH(m_CSImage, m_CMessageData);
					  		m_Cdvr8ch.cut(16);
							m_Cdvr8ch.setCommandListener(this);
							m_Cdvr8ch.addCommand(exitCommand);
							m_Cdvr8ch.addCommand(ptzCommand);
							display.setCurrent(m_Cdvr8ch);
					  	}
					  	else if(m_b4ch)
					  	{
					  		m_Cdvr4ch = new DVR4CH(m_CSImage, m_CMessageData);
					  		m_Cdvr4ch.cut(26);
							m_Cdvr4ch.setCommandListener(this);
							m_Cdvr4ch.addCommand(exitCommand);
							m_Cdvr4ch.addCommand(ptzCommand);
							display.setCurrent(m_Cdvr4ch);
					  	}
					  	
					  	if(ptz != null)
						{
							ptz.m_bStop = true;
							ptz = null;
						}
					  	callpaint();
						System.gc();
						
					}
					
				}
	}
    
	/**
	 * Closes the shared stream and socket fields in order; an exception from one close skips the
	 * rest, and the fields keep their references.
	 */
	public void CloseIO()
	{
		try {
			if (is != null)
				is.close();
			
			if (os != null)
				os.close();
			
			if (sc != null) {
				sc.close();
			}
			System.gc();
		} catch (IOException e) {
		}
	}
}
