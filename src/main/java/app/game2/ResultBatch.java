/*
 * Holds a count and an item list, both empty at construction.
 */
package app.game2;

import java.util.ArrayList;

public class ResultBatch {
    public int count;
    public ArrayList items;

    public ResultBatch() {
        count = 0;
        items = new ArrayList();
    }
}
