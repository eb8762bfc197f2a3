class PTZ732EClosure extends Thread{
	private final PTZ732E ptz;
	private final byte[] m_bPTZ;
	PTZ732EClosure(PTZ732E ptz){
		this.ptz=ptz;
		m_bPTZ=ptz.m_bPTZ;
	}
	public void run() {
		ptz.login(m_bPTZ);
	}
}
