class PTZClosure3 extends Thread{
	private final PTZ ptz;
	PTZClosure3(PTZ ptz){
		this.ptz=ptz;
	}
	public void run() {
		ptz.login();
	}
}
