/*
 * Probes the device screen: the constructor records canvas width, height and whether Canvas
 * painting is double-buffered, which WebCameraMIDlet reads to choose its video viewer. paint only
 * fills white and draws a fixed greeting.
 */
package EvviDor.WebCamera;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

class MyCanvas extends Canvas
{

	boolean doubleBufferState = false;
	int nScreenW = 0;
	int nScreenH = 0;

	public MyCanvas()
	{
		nScreenW = this.getWidth();
		nScreenH = this.getHeight();
		doubleBufferState = isDoubleBuffered();
		System.out.println("Screen Width  : " + nScreenW);
		System.out.println("Screen Height : " + nScreenH);
		System.out.println("Screen DoubleBuffered : " + doubleBufferState);
	}

	public void paint(Graphics g)
	{
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);
		g.drawString("Hello", 10, 10, Graphics.TOP | Graphics.LEFT);
	}
}
