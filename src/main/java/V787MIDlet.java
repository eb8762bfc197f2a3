/*
 * Stores server login details and an address book of saved servers in the RMS record store
 * "Data787", and on Connect starts the login, decode and display threads. Records 1 to 5 hold the
 * entry count, then the main form's IP, port, user name and password. Address-book entry k
 * (counted from 1) occupies records 5k+1 to 5k+5, holding its comment, IP, port, user name and
 * password. database() loads one such group into the shared string fields, and forms are built
 * from those fields, so a load must come before building a form. The tf_ text fields are shared by
 * the main form and the add/edit dialogs, so each dialog replaces them, and going back to the main
 * form rebuilds it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * @brief		主类
 * @details		管理服务器连接信息和地址簿，并启动登录、解码与显示线程
 */
public class V787MIDlet extends MIDlet implements CommandListener {
	private Decode			F_Decode;		/**<	视频解码类	*/
	private RecieveBuffer	RBuffer;		/**<	接收缓冲区类	*/
	private ShowImage		m_CSImage;		/**<	视频显示类	*/
	private DecodeBuffer	DBuffer;		/**<	解码缓冲区类	*/
	/**
	 * Receives the IP and port on Connect and is handed to Login.
	 */
	private MessageData		m_CMessageData;
	/**
	 * Comment field of the add and edit dialogs; it is only created there, so savebase() and the
	 * OkCommand branch need one of those dialogs to have been shown first.
	 */
	private TextField 		tf_si;
	private StringItem 		si;
	private Login			F_Login;		/**<	认证类	*/
	private TextField	 	tf_Ip;			/**<	IP地址文本框	*/
	private TextField	 	tf_Port;		/**<	端口号文本框	*/
	private TextField	 	tf_UserName;	/**<	用户名文本框	*/
	private TextField	 	tf_PassWord;	/**<	密码文本框		*/
	/*RecordStore*/
	int	n_data_count=0;
	/**
	 * Comment of the last entry loaded by database(k) with k > 0; for k = 0, record 1 goes to
	 * n_data_count instead.
	 */
	String str_state=" ";
	/**
	 * These defaults stay in place whenever the matching record is empty or the store is new.
	 */
	String m_strIp="0.0.0.0";
	String m_strPort="80";
	String str_UserName="admin";
	String str_PassWord="admin";

	/*Command*/
	Command exitCommand = new Command("Exit", Command.EXIT, 0);
	Command connectCommand = new Command("Connect", Command.ITEM, 0);
	Command addressCommand = new Command("Address", Command.ITEM, 0);
	/**
	 * Used on the address book form and returns to the main form; Cancel_Command below is a
	 * different object, used on the add/edit dialogs, and returns to the address book.
	 */
	Command CancelCommand = new Command("Cancel", Command.EXIT, 0);
	Command EditCommand = new Command("Edit", Command.ITEM, 0);
	Command SelectCommand = new Command("Select", Command.ITEM, 0);
	Command SaveCommand = new Command("Save", Command.ITEM, 0);
	Command AddCommand = new Command("Add", Command.ITEM, 0);
	/**
	 * Labelled "Save" like SaveCommand, but handlers compare Command objects by identity, so this
	 * one adds a new entry while SaveCommand overwrites the selected one.
	 */
	Command OkCommand = new Command("Save", Command.ITEM, 0);
	Command DeleteCommand = new Command("Del", Command.ITEM, 0);
	Command Cancel_Command = new Command("Cancel", Command.ITEM, 0);
	/**
	 * Choice index i shows entry i+1, which is why the handlers add 1 to getSelectedIndex().
	 */
	private ChoiceGroup addressChoice=null;
	
	/**
	* 定义显示MIDLet应用的类
	*/
	Display display;

	/*数据存储类对象*/
	RecordStore anRMS;
	
	/*主窗口*/
	Form	mainForm;
	/**
	 * Address book form; Save, Add's Save and Cancel_Command all return here.
	 */
	Form	f_temp;
	
	/*版本号*/
	final String str_release = "(005)";
	
	/**
	 * @brief     主类构造函数
	 * @param     无
	 */
	public V787MIDlet(){
		// If opening fails, the exception is ignored and anRMS stays null.
		try {
			/**<打开名称为Data787的数据存储库*/
			anRMS = RecordStore.openRecordStore("Data787",true);
		} catch (Exception e) {
		}
		// Loads records 1 to 5 before the text fields are created, so the main form starts with
		// the stored values.
		database(0);
		// RBuffer is shared by Login and Decode, and DBuffer by Decode and ShowImage.
		RBuffer = new RecieveBuffer();
		DBuffer = new DecodeBuffer();
		F_Decode = new Decode(RBuffer,DBuffer);
		m_CSImage = new ShowImage( DBuffer );
		m_CMessageData = new MessageData();
		
		display = Display.getDisplay(this);
		/**
		 * Form是主界面所用到的主要组件。
		 */
		mainForm = new Form("Version:" + str_release);
		
		/*StringItem*/
		si = new StringItem("Status:", "Login");
		
		/*TextField*/
		tf_Ip = new TextField("IP", m_strIp, 36, TextField.ANY);
		// A port field of 5 characters is enough for values up to 65535.
		tf_Port = new TextField("PORT", m_strPort, 5, TextField.ANY);
		tf_UserName = new TextField("UserName",str_UserName, 10, TextField.ANY);
		tf_PassWord = new TextField("PassWord",str_PassWord, 10, TextField.PASSWORD);
		
		/**
		 * append()向表单容器中添加表单组件。
		 * addCommand()向窗口容器添加软键功能。
		 */
		mainForm.append(si);
		mainForm.append(tf_Ip);
		mainForm.append(tf_Port);
		mainForm.append(tf_UserName);
		mainForm.append(tf_PassWord);

		mainForm.addCommand(exitCommand);
		mainForm.addCommand(connectCommand);
		mainForm.addCommand(addressCommand);
		
		/**
		 * 事件监听
		 * setCommandListener()将特定的命令事件跟响应类联系起来。
		 */  
		mainForm.setCommandListener(this);

		/**
		 * setCurrent()MIDlet 要显示用户界面时，
		 * 是通过 Display 类对当前显示进行登记的。
		 */
		display.setCurrent(mainForm);
	}

	/*数据存储*/
	public void savebase(int k){
		
		/*write*/
		try{
			// Writes entry k over records 5k+1 to 5k+5 (for example, k = 2 gives records 11 to
			// 15), using the first length() bytes of each encoded string.
			anRMS.setRecord(k*5+1, tf_si.getString().getBytes(), 0,tf_si.getString().length());
			
			anRMS.setRecord(k*5+2, tf_Ip.getString().getBytes(), 0,tf_Ip.getString().length());
			
			anRMS.setRecord(k*5+3, tf_Port.getString().getBytes(), 0,tf_Port.getString().length());
			
			anRMS.setRecord(k*5+4, tf_UserName.getString().getBytes(), 0,tf_UserName.getString().length());
			
			anRMS.setRecord(k*5+5, tf_PassWord.getString().getBytes(), 0,tf_PassWord.getString().length());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		// Relabels the selected item in the same "ip(comment)" form that addressbook() builds.
		addressChoice.set(addressChoice.getSelectedIndex() ,tf_Ip.getString() + "(" + tf_si.getString()+")", null);
		f_temp.setCommandListener(this);
		display.setCurrent(f_temp);
	}
	
	/**
	 * Reads record group k into the shared string fields: k = 0 is the header group, and k > 0 is
	 * address-book entry k.
	 */
	public void database(int k){
		/*read*/
		try
		{
			byte[] j=null;
			int b = 0;
			// RecordStore.getRecord returns null for a record with no data, so the null check
			// keeps the field's current value.
			j = anRMS.getRecord(k*5+1);
			StringBuffer stringJ = new StringBuffer();
			
			if (j != null) {
				for (b = 0; b < j.length; b++) {
					// Each byte becomes one char, matching how the strings are written.
					stringJ.append((char)j[b]);
				}
				// For the header group the first record is the entry count, parsed as decimal; for
				// an entry it is the comment.
				if(k==0){
					n_data_count=Integer.parseInt(stringJ.toString(), 10);
				}else{
					str_state=stringJ.toString();
				}	
			}
			
			b=0;
			j=null;
			j = anRMS.getRecord(k*5+2);
			stringJ = new StringBuffer();
			
			if (j != null) {
				for (b = 0; b < j.length; b++) {
					stringJ.append((char)j[b]);
				}
				m_strIp=stringJ.toString();
			}
			
			b=0;
			j=null;
			j = anRMS.getRecord(k*5+3);
			stringJ = new StringBuffer();
			
			if (j != null) {
				for (b = 0; b < j.length; b++) {
					stringJ.append((char)j[b]);
				}
				m_strPort=stringJ.toString();
			}
			
			b=0;
			j=null;
			j = anRMS.getRecord(k*5+4);
			stringJ = new StringBuffer();
			
			if (j != null) {
				for (b = 0; b < j.length; b++) {
					stringJ.append((char)j[b]);
				}
				str_UserName=stringJ.toString();
			}
			
			b=0;
			j=null;
			j = anRMS.getRecord(k*5+5);
			stringJ = new StringBuffer();
			
			if (j != null) {
				for (b = 0; b < j.length; b++) {
					stringJ.append((char)j[b]);
				}
				str_PassWord=stringJ.toString();
			}
			
			b=0;
			j=null;
			
		}catch(InvalidRecordIDException ex){
			
			ex.printStackTrace();
			// A new store has no record 1, so the read lands here; empty records are added until
			// addRecord returns id 5. This creates header records 1 to 5, which the
			// setRecord(1..5) calls elsewhere need.
			byte[] buffer = ("").getBytes();
			try {
				while (anRMS.addRecord(buffer, 0, buffer.length) < 5) {
				}
			} catch (Exception ex2) {
				System.out.println("ddddddddddf");
				ex2.printStackTrace();
			}		
		}catch(RecordStoreException ex){
			ex.printStackTrace();
		}	
	}
	
	/**
	* MIDLet应用程序开始时调用此方法
	*/
	public void startApp() {}

	/**
	* MIDLet应用程序暂时停止时调用此方法
	*/
	public void pauseApp() {}

	/**
	* MIDLet应用程序将结束时调用此方法
	* MIDlet 的结束是通过调用操作环境的 destroyApp 方法来实现的。
	*/
	public void destroyApp(boolean unconditional) {
		
		// Sets the stop flag on each worker and closes the login connection before the references
		// are dropped.
		if (F_Login != null){
			F_Login.m_bStop=true;
			F_Login.CloseIO();
		}
		if (F_Decode != null)
			F_Decode.m_bStop=true;
		if (m_CSImage != null)
			m_CSImage.m_bStop=true;
		m_CSImage = null;
		RBuffer = null;
		F_Login = null;
	}
	
	/*通讯录*/
	public void addressbook(){
		
		/*read*/
		int k=0;
				
		 try
		 {
			 byte[] j=null;
			 int b = 0;
			 StringBuffer stringJ = new StringBuffer();
			 // k is still 0 here, so the choice group starts empty and is filled by the loop.
			 String[] addresses = new String[k]; 
			 addressChoice=new ChoiceGroup("IP Address", Choice.EXCLUSIVE, addresses,null);
			 // k runs from 1 to n_data_count; with a count of 2 it reads records 6 and 7, then 11
			 // and 12.
			 while(k<n_data_count){
				 k++;
				 b = 0;
				 stringJ = new StringBuffer();
				 j = anRMS.getRecord(k*5+1);
				 for (b = 0; b < j.length; b++) {
					 stringJ.append((char)j[b]);
				 }
				 String state_temp =stringJ.toString();
				 stringJ = new StringBuffer();
				 j = anRMS.getRecord(k*5+2);
				 for (b = 0; b < j.length; b++) {
					 stringJ.append((char)j[b]);
				 }
				 // Entry k is inserted at index k-1, keeping the index-to-entry offset of one.
				 addressChoice.insert(k-1, stringJ.toString() + "(" +  state_temp + ")", null);
			 }
		 }catch(InvalidRecordIDException ex){
			 ex.printStackTrace();
		 }catch(RecordStoreException ex){
			 ex.printStackTrace();
		 }
		 
		 Form f_addressbook = new Form("Address Book");
			
		 f_addressbook.addCommand(AddCommand);
		 f_addressbook.addCommand(DeleteCommand);
		 f_addressbook.addCommand(EditCommand);
		 f_addressbook.addCommand(SelectCommand);
		 f_addressbook.addCommand(CancelCommand);
		 
		 f_addressbook.append(addressChoice);
		 
		 f_addressbook.setCommandListener(this);

		 display.setCurrent(f_addressbook);
		 
		 // Kept so that the dialogs can come back to this form.
		 f_temp = f_addressbook;
	}
	/**
	* 当被单击时调用此方法
	*/     
	public void commandAction(Command c, Displayable s) {
		
		// Saves the main form's fields and the count to records 1 to 5 before ending the MIDlet.
		if ((c == exitCommand) || (c == Alert.DISMISS_COMMAND)) {
			
			/*write*/
			try{
				anRMS.setRecord(1, Integer.toString(n_data_count).getBytes(), 0,Integer.toString(n_data_count).length());
				
				anRMS.setRecord(2, tf_Ip.getString().getBytes(), 0,tf_Ip.getString().length());
				
				anRMS.setRecord(3, tf_Port.getString().getBytes(), 0,tf_Port.getString().length());
				
				anRMS.setRecord(4, tf_UserName.getString().getBytes(), 0,tf_UserName.getString().length());
				
				anRMS.setRecord(5, tf_PassWord.getString().getBytes(), 0,tf_PassWord.getString().length());
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
			destroyApp(true);
			notifyDestroyed();
		}
		
		
		/*addressbook*/
		if (c == AddCommand) {
			
			// These locals shadow the fields of the same names, so the defaults do not overwrite
			// the loaded values.
			String strIp = "0.0.0.0";
			String strPort = "80";
			String str_UserName = "admin";
			String str_PassWord = "admin";
			String str_state="null";
			
			Form io_parment = new Form("Add IP");
			
			/*TextField*/
			tf_si = new TextField("Comment", str_state, 10, TextField.ANY);
			// Replaces the shared tf_ fields; the main form's own fields are no longer referenced
			// after this.
			tf_Ip = new TextField("IP", strIp, 36, TextField.ANY);
			tf_Port = new TextField("PORT", strPort, 5, TextField.ANY);
			tf_UserName = new TextField("UserName",str_UserName, 10, TextField.ANY);
			tf_PassWord = new TextField("PassWord",str_PassWord, 10, TextField.PASSWORD);
			
			io_parment.append(tf_si);	 
			io_parment.append(tf_Ip);
			io_parment.append(tf_Port);
			io_parment.append(tf_UserName);
			io_parment.append(tf_PassWord);

			io_parment.addCommand(Cancel_Command);
			io_parment.addCommand(OkCommand);
			
			/*setCommandListener*/  
			io_parment.setCommandListener(this);
			
			/*setCurrent*/
			display.setCurrent(io_parment);
		}

		/*save infomation*/
		if (c == OkCommand) {
			// The new entry becomes number n_data_count, so its records are 5n+1 to 5n+5 (for
			// example, n = 3 gives 16 to 20).
			n_data_count++;
			/*write*/
			try{
				anRMS.setRecord(1, Integer.toString(n_data_count).getBytes(), 0,Integer.toString(n_data_count).length());
				// Succeeds when these records already exist, for example slots left behind by an
				// earlier delete.
				anRMS.setRecord(5*n_data_count+1, tf_si.getString().getBytes(), 0,tf_si.getString().length());
				anRMS.setRecord(5*n_data_count+2, tf_Ip.getString().getBytes(), 0,tf_Ip.getString().length());
				anRMS.setRecord(5*n_data_count+3, tf_Port.getString().getBytes(), 0,tf_Port.getString().length());
				anRMS.setRecord(5*n_data_count+4, tf_UserName.getString().getBytes(), 0,tf_UserName.getString().length());
				anRMS.setRecord(5*n_data_count+5, tf_PassWord.getString().getBytes(), 0,tf_PassWord.getString().length());
			}catch(Exception ex){
				// If the records do not exist, setRecord throws and the five values are appended
				// instead; this relies on addRecord handing out the next ids 5n+1 to 5n+5 in
				// order.
				try{
					anRMS.setRecord(1, Integer.toString(n_data_count).getBytes(), 0,Integer.toString(n_data_count).length());
					anRMS.addRecord(tf_si.getString().getBytes(), 0,tf_si.getString().length());
					anRMS.addRecord(tf_Ip.getString().getBytes(), 0,tf_Ip.getString().length());
					anRMS.addRecord(tf_Port.getString().getBytes(), 0,tf_Port.getString().length());
					anRMS.addRecord(tf_UserName.getString().getBytes(), 0,tf_UserName.getString().length());
					anRMS.addRecord(tf_PassWord.getString().getBytes(), 0,tf_PassWord.getString().length());
				}catch(Exception e){	
				}
				ex.printStackTrace();
			}
			// The new entry is the last one, so it goes at index n-1.
			addressChoice.insert(n_data_count - 1, tf_Ip.getString() + "(" + tf_si.getString() + ")", null);
			f_temp.setCommandListener(this);
			display.setCurrent(f_temp);
		}
		
		if (c == Cancel_Command) {
			f_temp.setCommandListener(this);
			display.setCurrent(f_temp);
		}
		
		if (c == addressCommand) {
			
			/*write*/
			try{
				// Stores the main form's current fields so that CancelCommand's database(0) can
				// restore them on return.
				anRMS.setRecord(1, Integer.toString(n_data_count).getBytes(), 0,Integer.toString(n_data_count).length());
				anRMS.setRecord(2, tf_Ip.getString().getBytes(), 0,tf_Ip.getString().length());
				anRMS.setRecord(3, tf_Port.getString().getBytes(), 0,tf_Port.getString().length());
				anRMS.setRecord(4, tf_UserName.getString().getBytes(), 0,tf_UserName.getString().length());
				anRMS.setRecord(5, tf_PassWord.getString().getBytes(), 0,tf_PassWord.getString().length());
			}catch(Exception ex){
				ex.printStackTrace();
			}
			addressbook();
		}
		
		/*Edit*/
		
		if (c == EditCommand && n_data_count > 0) {
			Form io_parment = new Form("Edit IP");
			
			// Loads the selected entry into the shared string fields that the dialog's text fields
			// take as their initial text.
			database(addressChoice.getSelectedIndex() + 1);
			
			/*TextField*/
			tf_si = new TextField("State", str_state, 36, TextField.ANY);
			tf_Ip = new TextField("IP", m_strIp, 36, TextField.ANY);
			tf_Port = new TextField("PORT", m_strPort, 5, TextField.ANY);
			tf_UserName = new TextField("UserName",str_UserName, 10, TextField.ANY);
			tf_PassWord = new TextField("PassWord",str_PassWord, 10, TextField.PASSWORD);
			
			io_parment.append(tf_si);			 
			io_parment.append(tf_Ip);
			io_parment.append(tf_Port);
			io_parment.append(tf_UserName);
			io_parment.append(tf_PassWord);

			io_parment.addCommand(SaveCommand);
			io_parment.addCommand(Cancel_Command);
			
			/*setCommandListener*/  
			io_parment.setCommandListener(this);
			
			/*setCurrent*/
			display.setCurrent(io_parment);
		}
		
		/*Save infomation*/
		if (c == SaveCommand) {
			// Overwrites the selected entry from the edit dialog's fields.
			savebase(addressChoice.getSelectedIndex()+1);
		}
		
		/*Select*/
		if(c == SelectCommand){
			// Loads the selected entry and rebuilds the main form from it; the header records keep
			// their old values until Connect, Exit or Address writes them.
			database(addressChoice.getSelectedIndex()+1);
			
			mainForm = new Form("Version:" + str_release);
			/*StringItem*/
			si = new StringItem("Status:", "Login");
			
			tf_Ip = new TextField("IP", m_strIp, 36, TextField.ANY);
			tf_Port = new TextField("PORT", m_strPort, 5, TextField.ANY);
			tf_UserName = new TextField("UserName",str_UserName, 10, TextField.ANY);
			tf_PassWord = new TextField("PassWord",str_PassWord, 10, TextField.PASSWORD);
			mainForm.deleteAll();
			
			mainForm.append(si);
			mainForm.append(tf_Ip);
			mainForm.append(tf_Port);
			mainForm.append(tf_UserName);
			mainForm.append(tf_PassWord);
			
			mainForm.addCommand(exitCommand);
			mainForm.addCommand(connectCommand);
			mainForm.addCommand(addressCommand);
			
			/*setCommandListener*/  
			mainForm.setCommandListener(this);

			/*setCurrent*/
			display.setCurrent(mainForm);
		}
		
		/*Delete*/
		if(c == DeleteCommand && n_data_count > 0){
			// Entries after the deleted one move down one slot. For example, with a count of 3,
			// deleting index 0 (entry 1) copies entry 2 to 1 and entry 3 to 2.
			int index=addressChoice.getSelectedIndex() + 1;
			try {
				for (int j=index;j<n_data_count;j++) {
					int b=0;
					StringBuffer stringJ;
					for (int i=1;i<=5;i++) {
						stringJ = new StringBuffer();
						byte[] k = null;
						// Reads record i of entry j+1 and writes it into record i of entry j.
						k = anRMS.getRecord(5*(j+1)+i);
						while (b < k.length) {
							stringJ.append((char)k[b]);
							b++;
						}
						b = 0;
						k = null;
						anRMS.setRecord(5*(j)+i, stringJ.toString()
								.getBytes(), 0, stringJ.toString()
								.length());
					}
				}
				// The last slot's records stay in the store beyond the count, and a later Add
				// reuses them through setRecord.
				n_data_count--;
				anRMS.setRecord(1, Integer.toString(n_data_count).getBytes(), 0,Integer.toString(n_data_count).length());
				// Exceptions from the shift or the removal are ignored.
				addressChoice.delete(addressChoice.getSelectedIndex());
			} catch (Exception e) {
			}
		}
		
		/*Cancel*/
		if (c == CancelCommand) {
			// Reloads the header group, including the count, and rebuilds the main form from it,
			// because the dialogs replaced the tf_ fields.
			database(0);
			mainForm = new Form("Version:" + str_release);
			/*StringItem*/
			si = new StringItem("Status:", "Login");
			
			tf_Ip = new TextField("IP", m_strIp, 36, TextField.ANY);
			tf_Port = new TextField("PORT", m_strPort, 5, TextField.ANY);
			tf_UserName = new TextField("UserName",str_UserName, 10, TextField.ANY);
			tf_PassWord = new TextField("PassWord",str_PassWord, 10, TextField.PASSWORD);
			
			mainForm.append(si);
			mainForm.append(tf_Ip);
			mainForm.append(tf_Port);
			mainForm.append(tf_UserName);
			mainForm.append(tf_PassWord);

			mainForm.addCommand(exitCommand);
			mainForm.addCommand(connectCommand);
			mainForm.addCommand(addressCommand);
			
			/**
			 * setCommandListener()将特定的命令事件跟响应类联系起来。
			 */  
			mainForm.setCommandListener(this);

			/**
			 * setCurrent()MIDlet 要显示用户界面时，
			 * 是通过 Display 类对当前显示进行登记的。
			 */
			display.setCurrent(mainForm);
		}
		
		/*连接*/
		if (c == connectCommand) {
			/*write*/
			try{
				// Stores the connection values as the header group before connecting, so they are
				// loaded at the next start.
				anRMS.setRecord(1, Integer.toString(n_data_count).getBytes(), 0,Integer.toString(n_data_count).length());
				anRMS.setRecord(2, tf_Ip.getString().getBytes(), 0,tf_Ip.getString().length());
				anRMS.setRecord(3, tf_Port.getString().getBytes(), 0,tf_Port.getString().length());
				anRMS.setRecord(4, tf_UserName.getString().getBytes(), 0,tf_UserName.getString().length());
				anRMS.setRecord(5, tf_PassWord.getString().getBytes(), 0,tf_PassWord.getString().length());
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
			m_CMessageData.m_strIp = tf_Ip.getString();
			m_CMessageData.m_strPort = tf_Port.getString();
			// The same port string serves both fields.
			m_CMessageData.str_RTcpPort = tf_Port.getString();
			
			// Login receives this MIDlet, the credentials, the receive buffer, the display object
			// and the message data.
			F_Login = new Login( this, tf_UserName.getString(), tf_PassWord.getString(), RBuffer, m_CSImage, m_CMessageData);
			
			Thread F_Login_Thread = new Thread(F_Login);
			F_Login_Thread.start();
			Thread F_Decode_Thread = new Thread(F_Decode);
			// Decode runs at normal priority (5) and display one level above it (6).
			F_Decode_Thread.setPriority(5);
			F_Decode_Thread.start();
			Thread F_SImage_Thread = new Thread(m_CSImage);
			F_SImage_Thread.setPriority(6);
			F_SImage_Thread.start();
			// Clears the handlers' tf_ references; the main form still holds its items.
			tf_Ip = null;
			tf_Port = null;
			tf_UserName = null;
			tf_PassWord = null;
			System.gc();
		}
	}
}
