import javax.microedition.lcdui.Image;

public final class ImageTileSet {

    Image[] tiles;
    public short count;

    /**
     * Tiles are fixed at 8x12 pixels; a 64x36 image gives 8 columns, 3 rows and 24 tiles.
     */
    public ImageTileSet(Image image, int x, int y) {
        byte tileWidth = 8; // Fixed tile width
        byte tileHeight = 12; // Fixed tile height
        byte tileCountX = (byte) (image.getWidth() / tileWidth); // Calculate tile count in X
        byte tileCountY = (byte) (image.getHeight() / tileHeight); // Calculate tile count in Y

        short tileCount = (short) (tileCountX * tileCountY); // Total tile count

        this.count = tileCount; // Set the count of tiles

        // Validate the tile count and image size
        if (tileCountX * tileCountY <= tileCount
                && image.getWidth() <= tileCountX * tileWidth
                && image.getHeight() <= tileCountY * tileHeight) {

            // Initialize tiles array
            this.tiles = new Image[tileCount];

            byte row; // Tile Y index
            for (row = 0; row < tileCountY; ++row) {
                // Loop through each tile in the X direction
                for (byte column = 0; column < tileCountX; ++column) {
                    // Ensure we don't go out of bounds when accessing tiles array
                    if (row * tileCountX + column < tileCount) {
                        // Create each tile image and store it in the tiles array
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
