class PTZClosure4 extends Thread{
	private final PTZ ptz;
	PTZClosure4(PTZ ptz){
		this.ptz=ptz;
	}
	public void run() {
		ptz.login();
	}
}
