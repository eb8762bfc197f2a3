class PTZ732EClosure4 extends Thread{
	private final PTZ732E ptz;
	PTZ732EClosure4(PTZ732E ptz){
		this.ptz=ptz;
	}
	public void run() {
		ptz.login();
	}
}
