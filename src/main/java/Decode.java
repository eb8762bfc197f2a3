/*
 * Turns each received data block into an image. A worker loop takes the block from RecieveBuffer
 * and puts a fixed 20-byte start-of-image and JFIF APP0 header in front of its contents from byte
 * 2 onward. It then decodes the result with Image.createImage and queues the image in
 * DecodeBuffer.
 */
import javax.microedition.lcdui.Image;

/**
 * md1_DVR_8901_Decode類別名稱
 */
public class Decode implements Runnable 
{
	private RecieveBuffer RBuffer;
	private DecodeBuffer DBuffer;
	public boolean m_bStop = false;
	
	public Decode(RecieveBuffer RBuffer, DecodeBuffer DBuffer)
	{
		this.RBuffer = RBuffer;
		this.DBuffer = DBuffer;
	}
	
	public void run()
	{   		
		while(!m_bStop)
		{
			// Blocks until the receive side has a block ready.
			byte[] b_array = RBuffer.delBuffer();
			
				// The header is 20 bytes and the block's first 2 bytes are dropped, so the size is
				// length + 18; a 1000-byte block gives 1018 bytes. The block must have at least 2
				// bytes.
				byte[] b_jpgheader_pro = new byte[b_array.length+18];
		
			b_jpgheader_pro[0]  = (byte)0xFF;     	// SOI Marker (0FFD8)
			b_jpgheader_pro[1]  = (byte)0xD8;
			
			b_jpgheader_pro[2]  = (byte)0xFF;     	// APP0 Marker (0FFE0)
			b_jpgheader_pro[3]  = (byte)0xE0;
			
			b_jpgheader_pro[4]  = (byte)0x00;     	// Length of segment: 16 bytes
			b_jpgheader_pro[5]  = (byte)0x10;
			
			b_jpgheader_pro[6]  = (byte)0x4A;      
			b_jpgheader_pro[7]  = (byte)0x46;      
			b_jpgheader_pro[8]  = (byte)0x49;      
			b_jpgheader_pro[9]  = (byte)0x46;      
			b_jpgheader_pro[10] = (byte)0x00;      //  String :JFIF-> 0
			
			b_jpgheader_pro[11] = (byte)0x01;      // Version :1.1
			b_jpgheader_pro[12] = (byte)0x01;
			
			b_jpgheader_pro[13] = (byte)0x01;      // Units :1
			
			b_jpgheader_pro[14] = (byte)0x00;      // Xdensity :96
			b_jpgheader_pro[15] = (byte)0x60;	
			
			b_jpgheader_pro[16] = (byte)0x00;      // Ydensity : 96
			b_jpgheader_pro[17] = (byte)0x60;      
			
			b_jpgheader_pro[18] = (byte)0x00;     	// XThumbnails; for 0
			b_jpgheader_pro[19] = (byte)0x00;     	// YThumbnails; for 0
			
			System.arraycopy(b_array,2,b_jpgheader_pro,20,b_array.length-2);
			
			Image m_graphic= Image.createImage (b_jpgheader_pro,0,b_jpgheader_pro.length); b_jpgheader_pro = null;
			ShowImage.b_imgjpeg = false;
			// addBuffer blocks while its ring slot is full, so decoding pauses when the display
			// falls behind.
			DBuffer.addBuffer(m_graphic); m_graphic = null; b_array = null;
			
		}
	}
       
}
