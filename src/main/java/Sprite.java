/*
 * Keeps one on-screen object whose position is stored in hundredths of a pixel: init places it and
 * clears its motion, update adds velocity once per call, and draw shows one frame of a horizontal
 * image strip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite
{
    protected boolean visible;
    protected byte index;
    protected byte column;
    protected int timer;
    /**
     * Hundredths of a pixel, so 1250 is drawn at pixel 12.
     */
    protected short posX;
    protected short posY;
    protected short frameWidth;
    protected short frameHeight;
    protected short velX;
    protected short velY;
    protected short health;
    private final GameCanvas owner;
    
    Sprite(final GameCanvas canvas, final Image image) {
        this.owner = canvas;
    }
    
    protected void init(final int spriteIndex, final int x, final int y, final int width, final int height, final int timer) {
        this.visible = true;
        this.timer = timer;
        this.index = (byte)spriteIndex;
        this.posX = (short)x;
        this.posY = (short)y;
        this.frameWidth = (short)width;
        this.frameHeight = (short)height;
        this.column = 0;
        this.velX = 0;
        this.velY = 0;
    }
    
    protected void update() {
        this.posX += this.velX;
        this.posY += this.velY;
    }
    
    protected void draw(final Graphics g, final Image spriteImage) {
        if (this.visible) {
            g.setClip(this.posX / 100, this.posY / 100, this.frameWidth, this.frameHeight);
            // Shifting the strip left by frameWidth times column puts that frame inside the clip;
            // width 16, column 2 starts the image 32 pixels left.
            g.drawImage(spriteImage, this.posX / 100 - this.frameWidth * this.column, this.posY / 100, 0);
        }
    }
}
