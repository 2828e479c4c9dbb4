/*
 * Draws statistics rows as a grid of filled, framed cells, on screen through onDraw and into a
 * shared bitmap through drawTable. Each entry of rows is null for a blank line, a single title
 * centered across the width, or a label followed by one to four values; a row with an empty label
 * acts as a column header. Widths are measured per row length from the text. When the widest row
 * does not fit, rows of three or more cells stack, with the label on its own line above the
 * values. rows must be set before measuring or drawing.
 */
package com.cyvanor.soldanor.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.cyvanor.soldanor.utils.DrawContext;

import app.game.TableFragment;

public class StatsView extends View {

  public String [][] rows;
  /**
   * The text size is read from TableFragment once, when the view is created.
   */
  private final int textSize = TableFragment.fontSize;
  private final Paint paint = new Paint();

  public StatsView(Context context, AttributeSet attr){

    super(context, attr);
  }


  private void drawText(DrawContext ct, String str, int x, int y, int gravity){
    ct.paint.setTextSize(textSize);
    ct.drawTextWithEmoji(str, x, y, gravity);

  }

  private String ellipsize(String str, int width){
      
    final int limit = width - 2;
    
    if (measureText(str) > limit) {
        
      int i =0;
      // The prefix grows until it plus the dot reaches the limit; the first decrement below steps
      // back to the last prefix that fit, and further decrements drop trailing spaces.
      for (int w = 0; w < limit; w = measureText(str.substring(0, i) + ".")){
          
        i++;
      }
      while (--i > 0 && str.charAt(i - 1) == ' '){}
        
      str = str.substring(0, i) + ".";
      }
    return str;
  }

  private int rowHeight(){
    return getFontHeight();
  }

  private int getTableWidth(){

    int result = 0;

    int widths [][] = getWidths();
    // Title rows count at full width; two-cell rows are left out here and added in getMinWidth.
    if (widths[1] != null) {
        
        result = widths[1][0];
    }
    for (int i = 3; i <= 5; i++) {
        
      if (widths[i] != null) {
          
        // For example, four-cell rows with a 100-pixel label and 40-pixel values need 100 + 3 × 40
        // + 1 = 221.
        result = Math.max(result, widths[i][0] + widths[i][1]*(i-1) + 1);
      }
    }
    return result;
  }

  private int getFontHeight(){
    paint.setTextSize(textSize);
    return -paint.getFontMetricsInt().top + paint.getFontMetricsInt().bottom;
  }

  private int [][] getWidths(){

    // Indexed by row length, so no row may have more than five cells; entry 0 keeps the widest
    // label and entry 1 the widest value over all value columns, each padded by 4.
    int [][] result = new int[6][];
    for ( String [] row : rows) {
        
      if (row != null){
              
        int i = row.length;
          
        if (result[i] == null){
            
          result[i] = new int[Math.min(2, i)];
        }
        for (int j = 0; j < i; j++) {
            
          // Header rows of three or more cells count only their first value column.
          if (i <=2 || (row[0].length() > 0) || j == 1) {
              
            result[i][Math.min(1,j)] = Math.max(result[i][Math.min(1,j)],measureText(row[j])+4);
          }
        }
       }
    }
    return result;
  }

  private int measureText(String str){
    paint.setTextSize(textSize);
    return (int)paint.measureText(str);
  }

  protected void drawTable (DrawContext dc, int width) {

    String [][] rows = this.rows;
    int[][]widths =getWidths();
    // stacked layout when the table is wider than the view
    boolean pads = getTableWidth() > width;

    if (pads){
      // A stacked label takes a whole centered line, like a title, so the title width grows to
      // hold it.
      for (int i = 3; i <= 5; i++){
        if (widths[1] != null && widths[i] != null) {
           widths[1][0] = Math.max(widths[1][0],widths[i][0]);
        }
      }
    }
    int gap = width / 20 / 2;
    int size = 0;
    for (int i = 0; i < widths.length; i++){
      if (widths[i] !=null){
        if (widths[i].length == 1){
          size =  Math.max(size, widths[i][0] + gap);
        } else if (i > 2 && pads){
          // When stacked, the gap only has to let the values fit, because the labels have their
          // own line.
          gap = Math.min(gap, width/(i-1)-widths[i][1]);
          size =  Math.max(size, (i-1) * (widths[i][1] + gap));
        } else {
          int save = width - widths[i][0];
          // Otherwise the gap shrinks until the label and all values fit in the width, but never
          // below 1.
          gap = Math.max(1,Math.min(gap, (save - widths[i][1]*(i-1))/i ));
          size =  Math.max(size, widths[i][0] + gap +
            (i-1) * (widths[i][1] + gap));
        }
      }
    }
    if (pads){
      for (int i = 3; i <= 5; i++){
        if (widths[i] != null){
          // Values widen so that a stacked row spans its label: with a label of 200, three cells
          // and a gap of 10, each value becomes at least 200/2 + 1 − 10 = 91, giving two cells of
          // 101.
          widths[i][1] = Math.max(widths[i][1], widths[i][0]/(i-1)+1-gap); }
      }
    }
    int row = rowHeight();
    dc.setColor(0);
    int top = 0, labelWidth;
    // A non-zero layout direction, right to left, mirrors the cells from the right edge.
    boolean right =  ViewCompat.getLayoutDirection(this) != 0;

    for (int i = 0; i < rows.length; i++){
      if (rows[i] == null){
          
        top += row;
        continue;
      }
      if (rows[i].length == 1){
        dc.setColor(0x000000);
        drawText(dc, rows[i][0], width/2, top, 17);
        top += row;
        continue;
      }

      int n = rows[i].length;
      if (n > 2 && pads){
        labelWidth = 0;}
      else {
        // The label cell is capped so that the value cells still fit; a stacked label takes no
        // width in the value line.
        labelWidth = Math.min(widths[n][0] + gap, width - (n-1) * (widths[n][1] + gap));
      }
      // Offset that centers the row's cells within the width.
      int save = (width - labelWidth - (widths[n][1] + gap) * (n - 1)) / 2;

      for (int j = 0; j < n; j++){

        if (rows[i][0].length() == 0) {
          dc.setColor(0);}
        else if (j == 0) {
          dc.setColor(i%2 == 0 ? 0x7F543B : 0xC24F12);}
        else {
          dc.setColor(0xE9E0AF);
        }
        int cellWidth = (j > 0 || !pads || n <= 2) ? (widths[n][Math.min(1,j)] + gap) : (widths[n][1] + gap) * (n-1);
        if (right){
          dc.fillRect(width - save - cellWidth, top, cellWidth, row);
        }else {
          dc.fillRect(save, top, cellWidth, row);
        }
        if (rows[i][0].length() == 0){
          dc.setColor(0xFFFFFF);
          drawText(dc, (rows[i][0].length() == 0) ? ellipsize(rows[i][j], widths[n][1]+gap-2) : rows[i][j],
            right ? width - save - (widths[n][1] + gap)/2 : save + (widths[n][1] + gap)/2, top, 17);
        }
        else if (j == 0) {
          dc.setColor(0xFFFFFF);
          if (pads && n > 2) {
            drawText(dc, rows[i][0], width / 2, top, 17); }
          else if (right){
            drawText(dc, ellipsize(rows[i][j], labelWidth - gap), width-save - (1 + gap)/2, top, 24);
          } else {
            drawText(dc, ellipsize(rows[i][j], labelWidth - gap), save + (gap + 1)/2, top, 20);
          }
          dc.setColor(0);
        } else {
          dc.setColor(0);
          if (right){
            drawText(dc, rows[i][j], width - save - (widths[n][1] + gap)/2, top, 17);} else {
            drawText(dc, rows[i][j], save + (widths[n][1] + gap)/2, top, 17); }
        }
        int rect = (j==0) ? labelWidth : widths[n][1] + gap, frame = ((j > 0) || !pads || n <= 2) ? rect : (widths[n][1] + gap) * (n - 1);
        dc.drawFrame(right ? width - save - frame : save, top, frame, row);
        // After a stacked label the values move down one line and the offset stays, since the
        // label had no width; otherwise each cell moves the offset on by its width.
        if (j <=  0  && pads && n > 2) {
          if (rows[i][0].length() > 0){
            top += row; }
        }
        else {
          save += rect;
        }
      }
      top += row;
    }

  }

  public int getTableHeight (){

    // One line per row plus one pixel; the extra lines of a stacked layout are added only in
    // onMeasure.
    return rowHeight() * rows.length + 2 - 1;

  }

  public int getMinWidth(){
    int size = getTableWidth();
    int [][] widths = getWidths();
    if (widths[2] != null) {

      // Two-cell rows need their label plus one value plus one pixel.
      size = Math.max(size, widths[2][0] + widths[2][1] + 2 - 1);
    }
    return size;
  }

  @Override
  protected void onDraw (Canvas canvas){
    DrawContext dc = new DrawContext(canvas, paint);
    drawTable(dc, getWidth());
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec){

    // Takes all the width the parent allows, then adds one line for each labeled row of three or
    // more cells when the table would stack at that width.
    int width = resolveSize(Integer.MAX_VALUE, widthSpec);
    int rowHeight = rowHeight();
    int height = getTableHeight();
    if (getTableWidth() > MeasureSpec.getSize(width)){

      for (String [] row : rows){
        if (row != null && row.length > 2 && row[0].length() > 0){
            
          height += rowHeight;
        }
      }
    }
    setMeasuredDimension(width, resolveSize(height, heightSpec));
  }

  public void setTypeface (Typeface tf){

    // Only this view's paint gets the typeface; the shared bitmap is drawn with the activity's
    // paint passed in by StatsFragment.
    paint.setTypeface(tf);
    invalidate();
  }
}
