class PTZ732EClosure2 extends Thread{
	private final PTZ732E ptz;
	PTZ732EClosure2(PTZ732E ptz){
		this.ptz=ptz;
	}
	public void run() {
		ptz.login();
	}
}
