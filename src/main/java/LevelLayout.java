/*
 * Sets source rectangles for cells 0 to 11 of a TileMap according to kind, so the sheet must hold
 * at least 12 tiles for setCell to stay within cells. Kind 3 differs from the other listed kinds
 * only in cells 0, 2, 9 and 11. An unlisted kind leaves every rectangle at zero.
 */
import javax.microedition.lcdui.Image;

public final class LevelLayout extends TileMap {
   private int kind;

   public LevelLayout(int kind, int cols, int rows, Image image, int tileW, int tileH) {
      super(cols, rows, image, tileW, tileH);
      this.kind = kind;
   }

   public final void arrange() {
      switch(this.kind) {
      case 0:
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
         // Cells 0, 2, 9 and 11 each take one quarter-tile corner; with 16x16 tiles, cell 0 is (8,
         // 8, 8, 8), the lower right.
         this.setCell(0, this.tileW >> 1, this.tileH >> 1, this.tileW >> 1, this.tileH >> 1);
         this.setCell(2, 0, this.tileH >> 1, this.tileW >> 1, this.tileH >> 1);
         this.setCell(9, this.tileW >> 1, 0, this.tileW >> 1, this.tileH >> 1);
         this.setCell(11, 0, 0, this.tileW >> 1, this.tileH >> 1);
         this.setCell(1, 0, 0, this.tileW, this.tileH);
         this.setCell(3, 0, 0, this.tileW, this.tileH);
         this.setCell(4, 0, 0, this.tileW, this.tileH);
         this.setCell(5, 0, 0, this.tileW, this.tileH);
         this.setCell(6, 0, 0, this.tileW, this.tileH);
         this.setCell(7, 0, 0, this.tileW, this.tileH);
         this.setCell(8, 0, 0, this.tileW, this.tileH);
         this.setCell(10, 0, 0, this.tileW, this.tileH);
         return;
      case 3:
         // Cells 0 and 11 take the right and left half at full height, for example (8, 0, 8, 16)
         // for cell 0.
         this.setCell(0, this.tileW >> 1, 0, this.tileW >> 1, this.tileH);
         this.setCell(11, 0, 0, this.tileW >> 1, this.tileH);
         this.setCell(9, 0, 0, this.tileW, this.tileH);
         this.setCell(2, 0, 0, this.tileW, this.tileH);
         this.setCell(1, 0, 0, this.tileW, this.tileH);
         this.setCell(3, 0, 0, this.tileW, this.tileH);
         this.setCell(4, 0, 0, this.tileW, this.tileH);
         this.setCell(5, 0, 0, this.tileW, this.tileH);
         this.setCell(6, 0, 0, this.tileW, this.tileH);
         this.setCell(7, 0, 0, this.tileW, this.tileH);
         this.setCell(8, 0, 0, this.tileW, this.tileH);
         this.setCell(10, 0, 0, this.tileW, this.tileH);
      }
   }
}
