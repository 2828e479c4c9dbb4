/*
 * Base for helpers that work on MainActivity. It finds the game table fragment by its "GAME" tag
 * to read or flag its animation state, keeps a random source for each instance and looks up string
 * resources. Its static array and stream helpers pass straight through to TableFragment and
 * GameSettingsStore. Subclasses reach the activity through the protected field that the
 * constructor sets.
 */
package app.game;

import androidx.fragment.app.Fragment;

import app.soldanor.GameSettingsStore;
import app.soldanor.GameTableFragment;

import com.cyvanor.soldanor.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public abstract class ActivityHelper
{
    protected MainActivity activity;
    private final Random random = new Random();

    protected ActivityHelper(MainActivity act)
    {
        activity = act;
    }

    /**
     * True only when a game fragment is attached and reports animations. With no fragment the
     * result is false.
     */
    protected boolean isGameActive()
    {
        GameTableFragment game = getGameFragment();
        return game != null && game.hasAnimations();
    }

    /**
     * Sets the fragment's resetAnimations flag. When no game fragment is attached the call does
     * nothing.
     */
    protected void flagGameReset()
    {
        GameTableFragment game = getGameFragment();
        if (game != null) game.resetAnimations = true;
    }

    /**
     * Returns null when no fragment has the "GAME" tag or when that fragment is another type, so
     * callers must check for null.
     */
    public GameTableFragment getGameFragment()
    {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("GAME");

        if (fragment != null && fragment instanceof GameTableFragment)
            return (GameTableFragment)fragment;

        return null;
    }

    public static int[] concatInts(int[] a, int[] b)
    {
        return TableFragment.concatInts(a, b);
    }

    public static int[] readInts(DataInputStream stream) throws Exception
    {
        return GameSettingsStore.readIntArray(stream);
    }

    public static int[] readByteArray(DataInputStream stream) throws IOException
    {
        return GameSettingsStore.readByteArray(stream);
    }

    public static int[] insertInt(int[] src, int pos, int item)
    {
        return TableFragment.insertInt(src, pos, item);
    }

    /**
     * Appends each extra string in turn through TableFragment.appendString, so src's entries come
     * first and toAdd follows in order. When no extra strings are given, src itself is returned.
     */
    public static String[] concatStrings(String[] src, String... toAdd)
    {
        for (String s : toAdd)
            src = TableFragment.appendString(src, s);
        return src;
    }

    public static int[] resizeIntArray(int[] src, int toAdd)
    {
        return TableFragment.appendInt(src, toAdd);
    }

    public static int[][] concatIntRows(int[][] src, int[] toAdd)
    {
        return TableFragment.appendIntArray(src, toAdd);
    }

    public static String[][] concatStringRows(String[][] src, String[] toAdd)
    {
        return TableFragment.appendStringArray(src, toAdd);
    }

    public static int[][][] concatIntCubes(int[][][] src, int[][] toAdd)
    {
        return TableFragment.appendIntMatrix(src, toAdd);
    }

    public String getText(int stringResId)
    {
        return activity.getString(stringResId);
    }

    /**
     * A max of zero or less is returned unchanged rather than passed to Random.nextInt, which
     * rejects such bounds. For example, randomBelow(0) gives 0, randomBelow(-3) gives -3, and
     * randomBelow(5) gives 0 to 4.
     */
    public int randomBelow(int max)
    {
        return max <= 0 ? max : random.nextInt(max);
    }

    public static int[] removeIntAt(int[] array, int idx)
    {
        return TableFragment.removeInt(array, idx);
    }

    public static void writeInts(DataOutputStream ostm, int[] array) throws IOException
    {
        GameSettingsStore.writeIntArray(ostm, array);
    }
}
