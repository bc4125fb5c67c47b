/*
 * Computes an even preview width and height from the screen width and a ratio value.
 */
package com.garreza.selfie.cameras20.s20camera.camera.s20.camera;

import com.garreza.selfie.cameras20.s20camera.camera.s20.common.CameraConfig;

public class PreviewSize
{
	private int width;
	private int height;

	public PreviewSize(CameraListener ratio)
	{
		configure(ratio);
	}

	@SuppressWarnings("SuspiciousNameCombination")
	public void configure(CameraListener ratio) {
		width = CameraConfig.screenSize.x;

		if(ratio == CameraListener.PIC_FULL) {
			height = CameraConfig.screenSize.y;
		} else {
			double _height = (double) width;
			if(ratio == CameraListener.PIC_4X3){
				// A screen width of 1080 gives 1439.99..., which is truncated to 1439 and then
				// raised to 1440 below; any other non-full ratio keeps the height equal to the
				// width.
				_height = (_height*1.33333333333333);
			}
			height = (int) _height;
		}

		if (width % 2 == 1)
			width++;
		if (height % 2 == 1)
			height++;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
