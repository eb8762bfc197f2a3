/*
 * Fixed four-slot ring that passes decoded images from a producer thread to a display thread,
 * blocking each side until a slot is free or filled.
 */
import javax.microedition.lcdui.Image;

/**
 * md1_DVR_8901_DecodeBuffer類別名稱
 */
public class DecodeBuffer
{
	int size = 4;
	int n_i = 0;
	int n_j = 0;
	int n_j2 = size-1;
	Image m_graphic[] = new Image[size];
	
	public synchronized void addBuffer(Image m_graphic)
	{
		while(this.m_graphic[n_i] != null)
		try{ wait(); } catch (InterruptedException e){}
		this.m_graphic[n_i] = m_graphic; m_graphic = null;
		n_i = (n_i + 1)%size;
		notify();
	}	
	public synchronized Image delBuffer()
	{
		while(m_graphic[n_j] == null)
		try{ wait(); } catch (InterruptedException e){}
		notify();		
		// The slot returned by the previous call is freed only now, so a shown image keeps its
		// slot until the next take; starting n_j2 at size - 1 makes the first call clear an empty
		// slot.
		m_graphic[n_j2] = null;	n_j2 = n_j;		
		n_j = (n_j + 1)%size; System.gc();
		return m_graphic[n_j2];
	}	

}
