package com.fenlerix.wifip2p.cams;

/**
 * What the live camera code shares: the frame size asked of the camera. A frame goes to the peer
 * as one JPEG in one UDP datagram (at most 65,507 bytes), so it is kept small.
 */
public interface Consts {
	int PREVIEW_WIDTH = 320;
	int PREVIEW_HEIGHT = 240;
}
