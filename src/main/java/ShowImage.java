/*
 * Paints the latest decoded frame, which another thread places in m_graphic, scaled to the canvas
 * width, then drops it so each frame is painted once. When Login reports no video signal, it
 * paints a blue box the size of the last drawn frame and a "VideoLoss!" label. For non-V733 frames
 * the height is doubled before fitting. scaleImage resizes by nearest-neighbour sampling in two
 * passes, columns then rows, with 10-bit fixed-point steps.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ShowImage extends Canvas implements Runnable{
    static final int ERASE_COLOUR = 0xFFFFFF;        //清除色彩  (16進位色彩設定,預設白色)
    static final int TEXT_COLOUR  = 0x000000;        //文字色彩  (16進位色彩設定,預設黑色)        
	Image m_graphic;
	public DecodeBuffer DBuffer;
	public boolean m_bStop=false;
	public boolean m_bAlarm=false;

	/**
	 * njpgx and njpgy keep the size of the last drawn frame for the video-loss box.
	 */
	int njx=0, njy=0, njpgx=0, njpgy=0;

	boolean m_bV733=false;
	Image m_graphic2;
	long m_lbitrate=0,
		m_lframerate=0,
		m_lframeratesource=0,
		m_lframe=0,
		m_lframesource=0;
	static boolean  b_imgjpeg=true;
	static String str_Messenge="Waiting Decode";
	public void run() {}
	
	public ShowImage(DecodeBuffer DBuffer){
		this.DBuffer=DBuffer;
	}
	
	public void paint(Graphics g)
	{
		if (Login.m_bHeader_No_Signal) {
			g.setColor(ERASE_COLOUR); // 設定背景顏色
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0x0000ff);
			g.fillRect(0, (this.getHeight() - njpgy) / 2, njpgx, njpgy);
			g.setColor(TEXT_COLOUR);
			g.drawString("VideoLoss!", this.getWidth(), 0, Graphics.RIGHT
					 | Graphics.TOP);
		}

		if (m_graphic != null) {
			if (Login.m_bHeader_No_Signal == false) {
				g.setColor(ERASE_COLOUR); // 設定背景顏色
				g.fillRect(0, 0, this.getWidth(), this.getHeight());
				g.setColor(TEXT_COLOUR);
				if (m_bV733) {
					// Fits the frame to the canvas width when the scaled height still fits: a
					// 176x144 frame on a 240x320 canvas gives 144*240/176=196, under 320, so it is
					// drawn at 240x196; otherwise it keeps its own size.
					if (this.getHeight() > (m_graphic.getHeight() * this
							.getWidth())
							/ m_graphic.getWidth()) {
						m_graphic2 = scaleImage(m_graphic, this.getWidth(),
								(m_graphic.getHeight() * this.getWidth())
										/ m_graphic.getWidth());
						g.drawImage(m_graphic2, 0, 0, Graphics.TOP
								| Graphics.LEFT);
					} else {
						m_graphic2 = scaleImage(m_graphic, m_graphic.getWidth(),
								m_graphic.getHeight());
						g.drawImage(m_graphic2, 0, 0, Graphics.TOP
								| Graphics.LEFT);
					}
				} else {
					// Same test with the height doubled: that frame gives 392, over 320, so it is
					// drawn at 176x288.
					if (this.getHeight() > (2 * m_graphic.getHeight() * this
							.getWidth())
							/ m_graphic.getWidth()) {
						m_graphic2 = scaleImage(m_graphic, this.getWidth(),
								(2 * m_graphic.getHeight() * this.getWidth())
										/ m_graphic.getWidth());
						g.drawImage(m_graphic2, 0, 0, Graphics.TOP
								| Graphics.LEFT);
					} else {
						m_graphic2 = scaleImage(m_graphic, m_graphic.getWidth(),
								2 * m_graphic.getHeight());
						g.drawImage(m_graphic2, 0, 0, Graphics.TOP
								| Graphics.LEFT);
					}
				}

				njpgx = m_graphic2.getWidth();
				njpgy = m_graphic2.getHeight();
			}
		}
		// Cleared even when nothing was drawn, so a frame that arrives during video loss is
		// dropped.
		m_graphic = null;
		m_graphic2 = null;
	}
	
	public Image scaleImage(Image r_src, int w, int h) {
		int sw = r_src.getWidth();
		int sh = r_src.getHeight();
		Image temp = Image.createImage(w, sh);
		Graphics g_temp = temp.getGraphics();
		// Source step per target column in 1/1024 units: 176 to 240 gives 750, and at column 2
		// count>>10 is 1, so source column 1 lands there under the one-pixel clip.
		int delx = (sw << 10) / w;
		int count = 0;
		for (int x = 0; x < w; x++) {
			g_temp.setClip(x, 0, 1, sh);
			g_temp.drawImage(r_src, x - (count >> 10), 0, Graphics.TOP
					| Graphics.LEFT);
			count += delx;
		}
		Image result = Image.createImage(w, h);
		Graphics g_result = result.getGraphics();
		int dely = (sh << 10) / h;
		count = 0;
		for (int y = 0; y < h; y++) {
			g_result.setClip(0, y, w, 1);
			g_result
					.drawImage(temp, 0, y - (count >> 10), Graphics.TOP
							| Graphics.LEFT);
			count += dely;
		}
		temp = null;
		g_temp = null;
		System.gc();
		return result;
	}

	public void  clear(){
		njx=0;
		njy=0;
	}
}
