/**
 * Four-slot ring of byte arrays passed from a producer thread to a consumer thread. addBuffer
 * blocks while its next slot is occupied, delBuffer blocks while its next slot is empty, and each
 * notifies the other.
 */
public class RecieveBuffer
{
	private int n_i=0,n_j=0,size=4;
	public int[] n_num = new int[size];//size 為緩衝區容量大小
	public byte[][] b_RecieveBuffer = new byte[size][];

	int n_j1=size-1;
	
	synchronized public void addBuffer(byte[] img, int length){//放入影像
		while (b_RecieveBuffer[n_i] != null) {
			try {
				wait();
			} catch (InterruptedException e) { }
		}
		
		n_num[n_i] = length;
		b_RecieveBuffer[n_i] = img;	    img=null;
		n_i = (n_i + 1) % size;
		notify();
	}

	synchronized public byte[] delBuffer(){//取出影像
		while(b_RecieveBuffer[n_j]==null){
		try { wait();} catch (InterruptedException e) {	}
		}
		// 釋放上一次取出的緩衝區,本次取出的保留到下次呼叫
		b_RecieveBuffer[n_j1]=null;
		n_j1=n_j;
		notify();
		n_j=(n_j+1)%size;
		return this.b_RecieveBuffer[n_j1];
	}
}
