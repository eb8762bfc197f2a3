/**
 * Sends the PTZ's command bytes, captured at construction, through its login.
 */
class PTZSendThread extends Thread{
	private final PTZ ptz;
	private final byte[] m_bPTZ;
	PTZSendThread(PTZ ptz){
		this.ptz=ptz;
		m_bPTZ=ptz.m_bPTZ;
	}
	public void run() {
		ptz.login(m_bPTZ);
	}
}
