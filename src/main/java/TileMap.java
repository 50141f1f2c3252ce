import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
    public String mapName;
    private byte[] rawData;
    private byte[] thingData;
    public byte[][] mapData;
    public byte[][] things;
    // The map's tile layer, the same array as mapData; tileIndex is a tile in it.
    public byte[][] tileSet;
    public int tileIndex;
    public int scrollX;
    public int scrollY;
    public boolean loaded;
    public int backgroundY;
    public int mapColumns;
    public int mapRows;
    public int counter;
    public int camX;
    public int scrollRow;
    // The next map row whose enemies are placed; GameCanvas walks it up towards row 0.
    public int row;
    public int maxCamX;
    public int maxCamY;
    public int scrollStep;
    public int tileWidth;
    public int tileHeight;
    public static Image tileImage = null;
    
    public TileMap(final String resName) {
        this.loaded = false;
        this.counter = 0;
        this.camX = 0;
        this.scrollRow = 0;
        this.maxCamX = 0;
        this.maxCamY = 0;
        this.scrollStep = 5;
        this.tileWidth = 16;
        this.tileHeight = 16;
        try {
            final InputStream mapStream = this.getClass().getResourceAsStream(resName);
            if (mapStream != null) {
                this.readMapData(mapStream);
                mapStream.close();
            }
            else {
                System.out.println("Could not find map ");
            }
        }
        catch (IOException ex) {}
        // Widens the signed byte to 0..255, for example -56 becomes 72 + 128 = 200 columns.
        if (this.rawData[0] < 0) {
            this.mapColumns = (this.rawData[0] & 0x7F) + 128;
        }
        else {
            this.mapColumns = this.rawData[0];
        }
        if (this.rawData[1] < 0) {
            this.mapRows = (this.rawData[1] & 0x7F) + 128;
        }
        else {
            this.mapRows = this.rawData[1];
        }
        this.mapData = new byte[this.mapColumns][this.mapRows];
        this.things = new byte[this.mapColumns][this.mapRows];
        this.tileSet = this.mapData;
        // Drops the last four characters, so "level1.map" gives "level1".
        this.mapName = resName.substring(0, resName.length() - 4);
        for (int y = 0; y < this.mapRows; ++y) {
            for (int x = 0; x < this.mapColumns; ++x) {
                // The offset of 2 skips the width and height bytes stored at the front of rawData.
                this.mapData[x][y] = this.rawData[y * this.mapColumns + x + 2];
                // thingData has no header, so the same cell index is used without an offset.
                this.things[x][y] = this.thingData[y * this.mapColumns + x];
            }
        }
    }
    
    // Byte 1 is the width, byte 2 the height, bytes 3 and 4 are skipped;
    // the following bytes alternate between the two map layers.
    private void readMapData(final InputStream stream) {
        int width = 0;
        int height = 0;
        this.rawData = null;
        int bytesRead = 0;
        try {
            int temp;
            while ((temp = stream.read()) != -1) {
                // The count is 1-based, so byte 1 is the width and byte 2 the height.
                if (++bytesRead == 1) {
                    width = temp;
                }
                else if (bytesRead == 2) {
                    height = temp;
                    // Both layers are sized here, so every layer byte must come after the first
                    // two.
                    this.rawData = new byte[width * height + 2];
                    this.thingData = new byte[width * height];
                    this.rawData[0] = (byte)width;
                    this.rawData[1] = (byte)height;
                }
                else if (bytesRead > 4 && bytesRead < width * height * 2 + 5) {
                    // Odd-numbered bytes go to the first layer: byte 5 goes to rawData[2] and byte
                    // 7 to rawData[3].
                    if (bytesRead % 2 == 1) {
                        this.rawData[(bytesRead - 5) / 2 + 2] = (byte)temp;
                    }
                    else {
                        // Even-numbered bytes go to the second layer: byte 6 goes to thingData[0]
                        // and byte 8 to thingData[1].
                        this.thingData[(bytesRead - 6) / 2] = (byte)temp;
                    }
                }
            }
        }
        catch (IOException e) {
            System.out.println("ft");
        }
    }
    
    protected void updateCamera(final Graphics g) {
        final int ScreenWidth = 176;
        final int ScreenHeight = 220;
        // For example, scrollX 1600 gives 160, camX -10 and maxCamX -((160-176)/16) = 1, because
        // integer division truncates toward zero.
        final int newCamX = this.scrollX / 10;
        final int newCamY = this.scrollY / 10;
        this.camX = -newCamX / this.tileWidth;
        this.scrollRow = -newCamY / this.tileHeight;
        this.maxCamX = -((newCamX - ScreenWidth) / this.tileWidth);
        this.maxCamY = -((newCamY - ScreenHeight) / this.tileHeight);
    }
}
