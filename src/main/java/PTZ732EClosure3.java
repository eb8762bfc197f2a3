class PTZ732EClosure3 extends Thread{
	private final PTZ732E ptz;
	PTZ732EClosure3(PTZ732E ptz){
		this.ptz=ptz;
	}
	public void run() {
		ptz.login();
	}
}
