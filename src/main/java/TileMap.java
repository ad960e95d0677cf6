/*
 * Grid of tile ids indexed [col][row], drawn from a sheet laid out row-major in tileW by tileH
 * cells. draw walks rows top to bottom from the origin, skips id 0 and draws id n from sheet cell
 * n - 1. visible starts false, so nothing is drawn until a caller sets it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public int originX;
	public int originY;
	public int[][] cells;
	private int[][] tiles;
	private boolean useFrames = false;
	private Image[] frameImages;
	private Image sheet;
	public boolean visible;
	public int cols;
	public int rows;
	public int tileW;
	public int tileH;
	public int pixelWidth;
	private int sheetCols;
	private int sheetRows;

	public TileMap(int cols, int rows, Image sheet, int tileW, int tileH) {
		this.cols = cols;
		this.rows = rows;
		this.sheet = sheet;
		this.tileW = tileW;
		this.tileH = tileH;
		this.pixelWidth = tileW * cols;
		this.tiles = new int[cols][rows];
		this.sheetCols = sheet.getWidth() / tileW;
		this.sheetRows = sheet.getHeight() / tileH;
		this.cells = new int[this.sheetCols * this.sheetRows][4];
	}

	public final void setCell(int cell, int srcX, int srcY, int w, int h) {
		this.cells[cell][0] = srcX;
		this.cells[cell][1] = srcY;
		this.cells[cell][2] = w;
		this.cells[cell][3] = h;
	}

	public final void setTile(int col, int row, int id) {
		this.tiles[col][row] = id;
	}

	public final int getTile(int col, int row) {
		return this.tiles[col][row];
	}

	public final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public final void draw(Graphics g) {
		if (this.visible) {
			int py = this.originY;
			for (int r = 0; r < this.rows; r++) {
				int px = this.originX;
				for (int c = 0; c < this.cols; c++) {
					if (this.tiles[c][r] > 0) {
						int cell = this.tiles[c][r] - 1;
						if (this.useFrames) {
							g.drawImage(this.frameImages[cell], px, py, 20);
						} else {
							// With a 64-wide sheet and 16-pixel tiles, sheetCols is 4, and id 6
							// reads cell 5 at (16, 16).
							drawClipped(g, this.sheet, cell % this.sheetCols * this.tileW, cell / this.sheetCols * this.tileH, this.tileW, this.tileH, px, py);
						}
					}
					px += this.tileW;
				}
				py += this.tileH;
			}
		}
	}

	/**
	 * Draws only when the target overlaps the current clip. It narrows the clip to the overlap,
	 * shifts the whole image so the source rectangle lands at (dx, dy), then restores the clip.
	 * Example: with a clip from x 0 to 100, dx 90 and w 16 give x 90 and width 10.
	 */
	private static void drawClipped(Graphics g, Image img, int sx, int sy, int w, int h, int dx, int dy) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (cx < dx + w && cy < dy + h && cx + cw > dx && cy + ch > dy) {
			int x;
			int cwd;
			if (dx < cx) {
				x = cx;
				cwd = dx + w > cx + cw ? cw : dx + w - cx;
			} else {
				x = dx;
				cwd = dx + w > cx + cw ? cx + cw - dx : w;
			}
			int y;
			int chd;
			if (dy < cy) {
				y = cy;
				chd = dy + h > cy + ch ? ch : dy + h - cy;
			} else {
				y = dy;
				chd = dy + h > cy + ch ? cy + ch - dy : h;
			}
			g.setClip(x, y, cwd, chd);
			g.drawImage(img, dx - sx, dy - sy, 0);
			g.setClip(cx, cy, cw, ch);
		}
	}
}
