import javax.microedition.lcdui.Image;

public final class ImageTileSet {

    Image[] tiles;
    public short count;

    /**
     * Tiles are fixed at 8x12 pixels; a 64x36 image gives 8 columns, 3 rows and 24 tiles.
     */
    public ImageTileSet(Image image, int x, int y) {
        byte tileWidth = 8;
        byte tileHeight = 12;
        byte tileCountX = (byte) (image.getWidth() / tileWidth);
        byte tileCountY = (byte) (image.getHeight() / tileHeight);

        short tileCount = (short) (tileCountX * tileCountY);

        this.count = tileCount;

        // Validate the tile count and image size
        if (tileCountX * tileCountY <= tileCount
                && image.getWidth() <= tileCountX * tileWidth
                && image.getHeight() <= tileCountY * tileHeight) {

            this.tiles = new Image[tileCount];

            byte row;
            for (row = 0; row < tileCountY; ++row) {
                // Loop through each tile in the X direction
                for (byte column = 0; column < tileCountX; ++column) {
                    // Ensure we don't go out of bounds when accessing tiles array
                    if (row * tileCountX + column < tileCount) {
                        this.tiles[row * tileCountX + column] = Image.createImage(
                        image, column * tileWidth, row * tileHeight, tileWidth, tileHeight, 0);
                    }
                }
            }

        } else {
            System.out.println("GImgSet: wrong image parameters");
        }
    }
}
