class PTZ732EClosure extends Thread{
	private final PTZ732E ptz;
	PTZ732EClosure(PTZ732E ptz){
		this.ptz=ptz;
	}
	public void run() {
		ptz.login();
	}
}
