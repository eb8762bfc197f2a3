/**
 * Sends the PTZ732E's command bytes, captured at construction, through its login.
 */
class PTZ732ESendThread extends Thread{
	private final PTZ732E ptz;
	private final byte[] m_bPTZ;
	PTZ732ESendThread(PTZ732E ptz){
		this.ptz=ptz;
		m_bPTZ=ptz.m_bPTZ;
	}
	public void run() {
		ptz.login(m_bPTZ);
	}
}
