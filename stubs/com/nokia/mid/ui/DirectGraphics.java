// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only drawImage, unlike Nokia's interface.
 */
public interface DirectGraphics {

    /** Draws the image turned by manipulation degrees (the game calls 180). */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
