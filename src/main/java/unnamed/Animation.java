package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Animation {
    /**
     * Lớp chứa danh sách các lớp tilemap chưa dữ liệu 
     */
    public TileMap[] layers;

    /**
     * Creates a new instance of Animation
     */
    private Animation() {
    }

    public final TileMap getLayer(int index) {
        // A negative index counts from the end: -1 is the last layer and -2 the one before it. An
        // index below -length throws.
        return index >= 0 ? layers[index] : layers[layers.length + index];
    }

    /**
     * Tạo model từ luồng dữ liệu đưa vào
     * @param in luông dữ liệu đưa vào
     * @return model
     * @throws java.lang.Exception ngoại lệ
     */
    public static Animation load(InputStream in) throws Exception {
        Animation a = new Animation();
        a.readLayers(in);
        // The stream is closed only after every layer has been read. If reading throws, it is not
        // closed here.
        in.close();
        return a;
    }

    /**
     * Đọc dữ liệu
     * @param src luồng dữ liệu đưa vào
     * @throws java.lang.Exception ngoại lệ
     */
    private void readLayers(InputStream src) throws Exception {
        // A packed layer count comes first. Each TileMap then reads its own data from the same
        // stream in order, so layers must be read sequentially.
        int len = ResourceCache.readPackedInt(src);
        layers = new TileMap[len];
        for (int i = 0; i < len; i++) {
            layers[i] = new TileMap();
            layers[i].load(src);
        }
    }

    /**
     * Vẽ lần lưọt các lớp tilemap
     * @param g đối tượng vẽ
     * @param x toạ độ x vẽ
     * @param y toạ độ y vẽ
     * @param ox -- để dùng vẽ
     * @param oy -- để dùng vẽ
     * @param height -- để dùng vẽ
     * @param width -- để dùng vẽ
     */
    public final void draw(Graphics g, int x, int y, int ox, int oy, int height, int width) {
        // the last two layers are not drawn
        int len = layers.length - 2;
        for (int i = 0; i < len; i++) {
            layers[i].drawTiles(g, x, y, ox, oy, height, width);
        }
    }

    /**
     * Tải dữ liệu tile
     * @param cache đối tượng cần tải
     */
    public final void update(ResourceCache cache) {
        // The last two layers are read by PlayerData as movement data, not drawn. So only the
        // other layers get tile sets and count toward progress.
        int len = layers.length - 2;
        if (GameMidlet.currentScreen != null) {
            // The step count is raised by the layer count up front, then stepped once as each
            // layer binds.
            GameMidlet.currentScreen.progressStep += len;
        }
        for (int i = 0; i < len; i++) {
            layers[i].bindTileSet(cache);
            if (GameMidlet.currentScreen != null) {
                GameMidlet.currentScreen.advanceProgress();
            }
        }
    }

    /**
     * Trả về vị trí x lớn nhất theo các lớp tillemap
     * @return vị trí x lớn nhất
     */
    public final int getMaxOffsetX() {
        // These maxima cover every layer, including the two that are not drawn. With no layers
        // they return 0.
        int ret = 0;
        int lx;
        for (int i = 0; i < layers.length; i++) {
            lx = layers[i].pixelWidth();
            if (lx > ret) {
                ret = lx;
            }
        }
        return ret;
    }

    /**
     * Trả về vị trí y lớn nhất theo các lớp tillemap
     * @return vị trí y lớn nhất
     */
    public final int getMaxOffsetY() {
        int ret = 0;
        int ly;
        for (int i = 0; i < layers.length; i++) {
            ly = layers[i].pixelHeight();
            if (ly > ret) {
                ret = ly;
            }
        }
        return ret;
    }

    /**
     * Trả về số cột bản đồ lớn nhất theo các lớp tillemap
     * @return số cột bản đồ lớn nhất
     */
    public final int getMaxWidth() {
        int ret = 0;
        int w;
        for (int i = 0; i < layers.length; i++) {
            w = layers[i].columns;
            if (w > ret) {
                ret = w;
            }
        }
        return ret;
    }

    /**
     * Trả về số dòng bản đồ lớn nhất theo các lớp tillemap
     * @return số dòng bản đồ lớn nhất
     */
    public final int getMaxHeight() {
        int ret = 0;
        int h;
        for (int i = 0; i < layers.length; i++) {
            h = layers[i].rows;
            if (h > ret) {
                ret = h;
            }
        }
        return ret;
    }
}
