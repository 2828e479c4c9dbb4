/*
 * Shows a statistics table under two spinners, one for the stats category and one for the player
 * count. Each spinner writes its position straight into a static field of PlayerState. Every
 * selection then rebuilds the rows of the StatsView from PlayerState.currentStats and asks the
 * view to redraw and re-measure. The share button renders the whole table off screen into a bitmap
 * and posts it to the navigator, and the clear button opens a confirmation dialog screen. The
 * inflated view is kept and reused across onCreateView calls.
 */
package com.cyvanor.soldanor.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;
import com.cyvanor.soldanor.utils.ConsentCallback;
import com.cyvanor.soldanor.utils.DrawContext;
import com.cyvanor.soldanor.utils.TextAdapter;

import java.util.Arrays;

import app.game.Screen;
import app.soldanor.GameConstants;
import app.soldanor.PlayerState;

public class StatsFragment extends BaseFragment implements BackHandler,
  View.OnClickListener, AdapterView.OnItemSelectedListener {

  private View root;

  @Override
  public boolean onBackPressed(){
    MainActivity ia = (MainActivity)getActivity();
    if (ia != null) {

      ia.showScreen(Screen.MENU);
    }
    // Returning true marks the back press as handled, even when the activity is gone.
    return true;
  }
  public void onClick(View v) {
    MainActivity ia = (MainActivity)getActivity();
    if (ia == null) {
      return; }
    
       if (v.getId() == R.id.clear_stats) {
         ia.soundPlayer.playSound(R.raw.click);
      ia.showScreen(Screen.DIALOG_CLEAR_STATS);
    }
    if (v.getId() == R.id.share_stats){
      ia.soundPlayer.playSound(R.raw.click);
      StatsView st = root.findViewById(R.id.stats_content);
      // At its minimum width the table is never stacked, so getTableHeight, which counts one line
      // per row, matches the drawn height.
      int width = st.getMinWidth();
      Bitmap bitmap = Bitmap.createBitmap(width, st.getTableHeight(),
        Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);
      // The background is filled first because a new bitmap starts transparent and drawTable fills
      // only the cells.
      canvas.drawColor(0xFFE9E0AF);
      st.drawTable(new DrawContext(canvas, ia.cacheManager.paint), width);
      ia.navigator.postAction(Screen.SHARE, bitmap);
    }
  }
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    // A kept root must leave its previous parent before it is returned, since a view can have only
    // one parent; the spinners and rows are not set up again.
    if (root != null){
      if (root.getParent() != null) {
        ((ViewGroup)root.getParent()).removeView(root);
      }
      return root;
    }
    root = inflater.inflate(R.layout.stats, container, false);

    ArrayAdapter<CharSequence> stAdapter = new TextAdapter<>(getActivity(),
      android.R.layout.simple_spinner_item, Arrays.asList(
        getResources().getStringArray(R.array.stats_modes)));
    stAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner spinner = root.findViewById(R.id.stats_mode_spinner);
    spinner.setAdapter(stAdapter);
    spinner.setOnItemSelectedListener(this);
    spinner.setSelection(PlayerState.statsCategory);


    String[] plAdapter = getResources().getStringArray(R.array.Players);
    for (int i = 0; i < plAdapter.length;i++) {

      plAdapter[i] =  ConsentCallback.localizeDigits(plAdapter[i]);
    }
    ArrayAdapter<CharSequence> playerAdapter = new TextAdapter<>(getActivity(),
      android.R.layout.simple_spinner_item, Arrays.asList(plAdapter));
    playerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner = root.findViewById(R.id.players_spinner);
    spinner.setAdapter(playerAdapter);
    spinner.setOnItemSelectedListener(this);
    // Position 0 stands for three players and position 1 for four, the inverse of the pos + 3
    // mapping in onItemSelected; any other stored count selects position 1.
    spinner.setSelection(PlayerState.playerCountSetting == 3 ? 0 : 1);


    StatsView st = root.findViewById(R.id.stats_content);
    MainActivity ia = (MainActivity)getActivity();
    st.rows = PlayerState.currentStats(ia).buildSummary();

    // When the GameConstants device flag is false, the share button and its spacer are hidden,
    // although the click listener is still attached below.
    if (!GameConstants.notAmazonDevice){
      root.findViewById(R.id.share_stats).setVisibility(View.GONE);
      root.findViewById(R.id.share_space).setVisibility(View.GONE);
    }
    root.findViewById(R.id.share_stats).setOnClickListener(this);
    root.findViewById(R.id.clear_stats).setOnClickListener(this);
    ia.navigator.updateContainerBackground();
    return root;
  }

  public void onItemSelected(AdapterView<?> parent, View view, int pos, long id){

    MainActivity ia = (MainActivity)getActivity();
    if (ia != null) {

      if (parent.getId() == R.id.stats_mode_spinner) {
          
        // The spinner position is stored as the category index itself, so the order of
        // R.array.stats_modes decides which statistics are shown.
        if (PlayerState.statsCategory != pos) {
            
          PlayerState.statsCategory = pos;
        }
      }

      if (parent.getId() == R.id.players_spinner) {

        if (PlayerState.playerCountSetting != (pos+3)) {
            
          PlayerState.playerCountSetting = pos+3;
        }
      }
      StatsView st = root.findViewById(R.id.stats_content);
      st.rows = PlayerState.currentStats(ia).buildSummary();
      // requestLayout is needed besides invalidate because new rows can change the measured
      // height.
      st.invalidate();
      st.requestLayout();
    }
  }

  public void onNothingSelected(AdapterView<?> parent){

  }
}
