/*
 * Draws a scrolling tile map through two off-screen images that are used in turn. Each paint
 * copies the previous image shifted by the scroll distance and redraws only the tiles that the
 * shifted copy does not fully cover. resizeView creates the images, so it must run before paint,
 * and setTiles must run before any tile is drawn. tileIndices holds either one tile index per cell
 * (mode 0) or a bit mask. Mode 1 draws every set bit, and any other mode draws the set bit with
 * the highest tileScores value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{

    public TileMap(int columns, int rows, Image image, int tileWidth, int tileHeight, int mode)
    {
        tileImages = new Image[2];
        bufferIndex = 0;
        viewWidth = 0;
        viewHeight = 0;
        prevViewWidth = 0;
        prevViewHeight = 0;
        renderMode = 1;
        mapColumns = columns;
        mapRows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        renderMode = mode;
        // Integer division ignores part-tiles at the sheet edges; for example, a 100-pixel-wide
        // sheet with 16-pixel tiles gives 6 per row.
        tilesPerRow = image.getWidth() / tileWidth;
        tilesPerColumn = image.getHeight() / tileHeight;
        tileset = image;
        // There is one score per tile in the sheet, and all start at zero. In scoring mode a bit
        // wins only with a score above zero, so with all-zero scores tile 0 is drawn.
        tileScores = new int[tilesPerRow * tilesPerColumn];
        prevViewX = 0;
        prevViewY = 0;
        viewX = 0;
        viewY = 0;
    }

    /**
     * Copies the first rows entries of each of the first columns arrays, so they are indexed
     * [column][row], matching tileIndices[column][row] in drawTile.
     */
    public void setTiles(int tiles[][], int columns, int rows)
    {
        tileIndices = new int[columns][rows];
        for (int column = 0; column < columns; column++)
        {
            System.arraycopy(tiles[column], 0, tileIndices[column], 0, rows);
        }

    }

    /**
     * The view is clamped to the map edges unless the map is no wider or taller than the view;
     * the prev values stay those of the last painted frame, so paint can shift it.
     */
    public void scrollTo(int x, int y)
    {
        int mapWidth = mapColumns * tileWidth;
        int mapHeight = mapRows * tileHeight;
        if (x < 0)
        {
            viewX = 0;
        } else
        {
            // Example: with a map 320 wide, a view 240 wide and x of 100, 100 + 240 exceeds 320,
            // so viewX becomes 80.
            if (mapWidth > viewWidth && x + viewWidth > mapWidth)
            {
                viewX = mapWidth - viewWidth;
            } else
            {
                viewX = x;
            }
        }
        if (y < 0)
        {
            viewY = 0;
        } else
        {
            if (mapHeight > viewHeight && y + viewHeight > mapHeight)
            {
                viewY = mapHeight - viewHeight;
            } else
            {
                viewY = y;
            }
        }
    }

    public void resizeView(int width, int height)
    {
        // Asking for the current size again does nothing and keeps both buffers. A new size clears
        // both buffers to black and records the old size, so the next paint sees a change.
        if (width != viewWidth || height != viewHeight)
        {
            tileImages[0] = Image.createImage(width, height);
            tileImages[1] = Image.createImage(width, height);
            Graphics graphics = tileImages[0].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, width, height);
            graphics = tileImages[1].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, width, height);
            prevViewWidth = viewWidth;
            prevViewHeight = viewHeight;
            viewWidth = width;
            viewHeight = height;
            int mapWidth = tileWidth * mapColumns;
            // A map narrower than the view is centred; for example, a map 200 wide in a view 240
            // wide gives offsetX 20.
            if (mapWidth < width)
            {
                offsetX = (width - mapWidth) / 2;
            } else
            {
                offsetX = 0;
            }
            int mapHeight = tileHeight * mapRows;
            if (mapHeight < height)
            {
                offsetY = (height - mapHeight) / 2;
            } else
            {
                offsetY = 0;
            }
        }
    }

    /**
     * True when rectangle (x,y,width,height) fully contains rectangle
     * (innerX,innerY,innerWidth,innerHeight).
     */
    private static boolean rectContains(int x, int y, int width, int height, int innerX, int innerY, int innerWidth, int innerHeight)
    {
        return x <= innerX && y <= innerY && x + width >= innerX + innerWidth && y + height >= innerY + innerHeight;
    }

    public void drawCell(int column, int row)
    {
        // The cell's map pixel position minus the view gives its place in the buffer that paint
        // last selected.
        drawTile(column, row, column * tileWidth - viewX, row * tileHeight - viewY);
    }

    private void drawTile(int column, int row, int x, int y)
    {
        // Out-of-range cells are skipped, so whatever the buffer already held stays there.
        if (column <= -1 || row <= -1 || column >= mapColumns || row >= mapRows)
        {
            return;
        }
        int tile;
        if (renderMode == 0)
        {
            tile = tileIndices[column][row];
        } else
        {
            // Each cell is a bit mask of up to 32 tiles
            int bits = 32;
            // Bits beyond the sheet's tile count are ignored; for example, a 4 by 4 sheet checks
            // only bits 0 to 15.
            if (tilesPerRow * tilesPerColumn < bits)
            {
                bits = tilesPerRow * tilesPerColumn;
            }
            tile = 0;
            int bestScore = 0;
            for (int bit = 0; bit < bits; bit++)
            {
                if ((tileIndices[column][row] & 1 << bit) == 0)
                {
                    continue;
                }
                if (renderMode == 1)
                {
                    // Set bits are drawn in increasing bit order, each from sheet column bit %
                    // tilesPerRow and sheet row bit / tilesPerRow.
                    SpriteRenderer.draw(graphics, tileset, offsetX + x, offsetY + y, bit % tilesPerRow, bit / tilesPerRow, tileWidth, tileHeight);
                    continue;
                }
                if (tileScores[bit] > bestScore)
                {
                    tile = bit;
                    bestScore = tileScores[bit];
                }
            }

        }
        // Mode 0 and the scoring modes draw one tile; for example, tile 7 with 4 tiles per row
        // comes from column 3, row 1.
        if (renderMode != 1)
        {
            SpriteRenderer.draw(graphics, tileset, offsetX + x, offsetY + y, tile % tilesPerRow, tile / tilesPerRow, tileWidth, tileHeight);
        }
    }

    public void paint(Graphics g, int x, int y)
    {
        int dx = prevViewX - viewX;
        int dy = prevViewY - viewY;
        if (dx != 0 || dy != 0 || prevViewWidth != viewWidth || prevViewHeight != viewHeight)
        {
            // The new frame is built in the other image, so the previous one stays intact as the
            // copy source.
            int previous = bufferIndex;
            bufferIndex = (bufferIndex + 1) % 2;
            graphics = tileImages[bufferIndex].getGraphics();
            // dx is the previous view minus the current one; scrolling right by 5 pixels gives dx
            // of -5 and moves the old content left.
            graphics.drawImage(tileImages[previous], dx, dy, Graphics.TOP | Graphics.LEFT);
            // Starting at -(viewX % tileWidth) lines the loop up with the tile grid; for example,
            // viewX 37 and tileWidth 16 start at -5, which is map column (−5 + 37) / 16 = 2.
            for (int tileX = -(viewX % tileWidth); tileX < viewWidth; tileX += tileWidth)
            {
                for (int tileY = -(viewY % tileHeight); tileY < viewHeight; tileY += tileHeight)
                {
                    // A tile is redrawn unless it lies wholly inside the copied old frame, so
                    // tiles that are only partly uncovered are redrawn too.
                    if (!rectContains(dx, dy, prevViewWidth, prevViewHeight, tileX, tileY, tileWidth, tileHeight))
                    {
                        drawTile((tileX + viewX) / tileWidth, (tileY + viewY) / tileHeight, tileX, tileY);
                    }
                }
            }
            // Recording the view here means a later paint with no change only copies the current
            // buffer out.
            prevViewX = viewX;
            prevViewY = viewY;
            prevViewWidth = viewWidth;
            prevViewHeight = viewHeight;
        }
        g.drawImage(tileImages[bufferIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Converts a position in units of 1/unitsPerTile tile to screen pixels, e.g. position 24,
     * unitsPerTile 8, tileWidth 16 gives 48 before view and offset are applied.
     */
    public int toScreenX(int position, int unitsPerTile)
    {
        // The division happens before the view and offset are applied and truncates, so fractions
        // of a pixel are dropped.
        return (position * tileWidth) / unitsPerTile - viewX + offsetX;
    }

    public int toScreenY(int position, int unitsPerTile)
    {
        return (position * tileHeight) / unitsPerTile - viewY + offsetY;
    }

    private Image tileImages[];
    private int bufferIndex;
    private int viewX;
    private int viewY;
    private int prevViewX;
    private int prevViewY;
    private int viewWidth;
    private int viewHeight;
    private int prevViewWidth;
    private int prevViewHeight;
    private int offsetX;
    private int offsetY;
    public int mapRows;
    public int mapColumns;
    public int tileWidth;
    public int tileHeight;
    public int tileIndices[][];
    private Graphics graphics;
    public Image tileset;
    public int tilesPerRow;
    public int tilesPerColumn;
    public int renderMode;
    public int tileScores[];
}
