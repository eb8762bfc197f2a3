class PTZClosure3 extends Thread{
	private final PTZ ptz;
	private final byte[] m_bPTZ;
	PTZClosure3(PTZ ptz){
		this.ptz=ptz;
		m_bPTZ=ptz.m_bPTZ;
	}
	public void run() {
		ptz.login(m_bPTZ);
	}
}
