import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{

    /**
     * Tiles per row and column come from integer division of the image size, so any partial tile
     * at the right or bottom edge is ignored.
     */
    public TileMap(int i, int j, Image image, int k, int l, int flag)
    {
        tileImages = new Image[2];
        bufferIndex = 0;
        viewWidth = 0;
        viewHeight = 0;
        prevViewWidth = 0;
        prevViewHeight = 0;
        renderMode = 1;
        mapColumns = i;
        mapRows = j;
        tileWidth = k;
        tileHeight = l;
        // renderMode 0 reads tileIndices as a tile index, 1 draws every set bit, and any other
        // value draws the set bit with the highest tileScores entry.
        renderMode = flag;
        tilesPerRow = image.getWidth() / tileWidth;
        tilesPerColumn = image.getHeight() / tileHeight;
        tileset = image;
        tileScores = new int[tilesPerRow * tilesPerColumn];
        prevViewX = 0;
        prevViewY = 0;
        viewX = 0;
        viewY = 0;
    }

    /**
     * Copies the first j entries of each of the first i rows, so rows are indexed by column,
     * matching tileIndices[column][row] in drawTile.
     */
    public void setTiles(int ai[][], int i, int j)
    {
        tileIndices = new int[i][j];
        for (int k = 0; k < i; k++)
        {
            System.arraycopy(ai[k], 0, tileIndices[k], 0, j);
        }

    }

    /**
     * The view is clamped to the map edges unless the map is no wider or taller than the view;
     * the prev values stay those of the last painted frame, so paint can shift it.
     */
    public void scrollTo(int i, int j)
    {
        int k = mapColumns * tileWidth;
        int l = mapRows * tileHeight;
        if (i < 0)
        {
            viewX = 0;
        } else
        {
            if (k > viewWidth && i + viewWidth > k)
            {
                viewX = k - viewWidth;
            } else
            {
                viewX = i;
            }
        }
        if (j < 0)
        {
            viewY = 0;
            return;
        }
        if (l > viewHeight && j + viewHeight > l)
        {
            viewY = l - viewHeight;
            return;
        } else
        {
            viewY = j;
            return;
        }
    }

    /**
     * Both buffers are recreated black only when the size changes; a map smaller than the view is
     * centred, e.g. view 240 and map 200 gives offset 20.
     */
    public void resizeView(int i, int j)
    {
        if (i != viewWidth || j != viewHeight)
        {
            tileImages[0] = Image.createImage(i, j);
            tileImages[1] = Image.createImage(i, j);
            Graphics graphics = tileImages[0].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, i, j);
            graphics = tileImages[1].getGraphics();
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, i, j);
            prevViewWidth = viewWidth;
            prevViewHeight = viewHeight;
            viewWidth = i;
            viewHeight = j;
            int k = tileWidth * mapColumns;
            if (k < i)
            {
                offsetX = (i - k) / 2;
            } else
            {
                offsetX = 0;
            }
            int l = tileHeight * mapRows;
            if (l < j)
            {
                offsetY = (j - l) / 2;
                return;
            } else
            {
                offsetY = 0;
                return;
            }
        }
    }

    /**
     * True when rectangle (i,j,k,l) fully contains rectangle (i1,j1,k1,l1).
     */
    private static boolean rectContains(int i, int j, int k, int l, int i1, int j1, int k1, int l1)
    {
        return i <= i1 && j <= j1 && i + k >= i1 + k1 && j + l >= j1 + l1;
    }

    public void drawCell(int i, int j)
    {
        drawTile(i, j, i * tileWidth - viewX, j * tileHeight - viewY);
    }

    private void drawTile(int i, int j, int k, int l)
    {
        if (i <= -1 || j <= -1 || i >= mapColumns || j >= mapRows)
        {
            return;
        }
        int i1;
        if (renderMode == 0)
        {
            i1 = tileIndices[i][j];
        } else
        {
            // Each cell is a bit mask of up to 32 tiles
            byte byte0 = 32;
            // Bits beyond the tileset size are ignored, as are any above 32 because an int mask
            // holds no more.
            if (tilesPerRow * tilesPerColumn < byte0)
            {
                byte0 = (byte)(tilesPerRow * tilesPerColumn);
            }
            i1 = 0;
            int k1 = 0;
            for (int j1 = 0; j1 < byte0; j1++)
            {
                if ((tileIndices[i][j] & 1 << j1) == 0)
                {
                    continue;
                }
                if (renderMode == 1)
                {
                    int k2 = j1 % tilesPerRow;
                    int k3 = j1 / tilesPerRow;
                    SpriteRenderer.draw(graphics, tileset, offsetX + k, offsetY + l, k2, k3, tileWidth, tileHeight);
                    continue;
                }
                // A bit only wins with a score above zero, so with all scores zero tile 0 is
                // drawn.
                if (tileScores[j1] > k1)
                {
                    i1 = j1;
                    k1 = tileScores[j1];
                }
            }

        }
        if (renderMode != 1)
        {
            int l1 = i1 % tilesPerRow;
            int l2 = i1 / tilesPerRow;
            SpriteRenderer.draw(graphics, tileset, offsetX + k, offsetY + l, l1, l2, tileWidth, tileHeight);
        }
    }

    /**
     * Copies the previous buffer into the other one, shifted by the scroll delta, and redraws only
     * tiles not fully covered by that copy, then swaps buffers.
     */
    public void paint(Graphics g, int i, int j)
    {
        int k = prevViewX - viewX;
        int l = prevViewY - viewY;
        if (k != 0 || l != 0 || prevViewWidth != viewWidth || prevViewHeight != viewHeight)
        {
            int i1 = bufferIndex;
            // Toggles between buffer 0 and 1.
            bufferIndex = (bufferIndex + 1) % 2 == 0 ? 0 : 1;
            graphics = tileImages[bufferIndex].getGraphics();
            // Anchor 20 is TOP|LEFT.
            graphics.drawImage(tileImages[i1], k, l, 20);
            // Starts at the partial tile offset, e.g. viewX 37 and tileWidth 16 gives -5, so the
            // leftmost tile is clipped.
            int k1 = -1 * (viewX % tileWidth);
            do
            {
                if (k1 >= viewWidth)
                {
                    break;
                }
                int j1 = -1 * (viewY % tileHeight);
                do
                {
                    if (j1 >= viewHeight)
                    {
                        break;
                    }
                    if (!rectContains(k, l, prevViewWidth, prevViewHeight, k1, j1, tileWidth, tileHeight))
                    {
                        drawTile((k1 + viewX) / tileWidth, (j1 + viewY) / tileHeight, k1, j1);
                    }
                    j1 += tileHeight;
                } while (true);
                k1 += tileWidth;
            } while (true);
            prevViewX = viewX;
            prevViewY = viewY;
            prevViewWidth = viewWidth;
            prevViewHeight = viewHeight;
        }
        g.drawImage(tileImages[bufferIndex], i, j, 20);
    }

    /**
     * Converts a position in units of 1/j tile to screen pixels, e.g. i 24, j 8, tileWidth 16
     * gives 48 before view and offset are applied.
     */
    public int toScreenX(int i, int j)
    {
        return (i * tileWidth) / j - viewX + offsetX;
    }

    public int toScreenY(int i, int j)
    {
        return (i * tileHeight) / j - viewY + offsetY;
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
