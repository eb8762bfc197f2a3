class PTZClosure extends Thread{
	private final PTZ ptz;
	PTZClosure(PTZ ptz){
		this.ptz=ptz;
	}
	public void run() {
		ptz.login();
	}
}
