class PTZ732EClosure3 extends Thread{
	private final PTZ732E ptz;
	private final byte[] m_bPTZ;
	PTZ732EClosure3(PTZ732E ptz){
		this.ptz=ptz;
		m_bPTZ=ptz.m_bPTZ;
	}
	public void run() {
		ptz.login(m_bPTZ);
	}
}
