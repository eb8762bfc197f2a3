class PTZClosure2 extends Thread{
	private final PTZ ptz;
	PTZClosure2(PTZ ptz){
		this.ptz=ptz;
	}
	public void run() {
		ptz.login();
	}
}
