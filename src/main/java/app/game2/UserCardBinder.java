/*
 * Fills a user card view from a user id: name, avatar image, ban line and click handling, each
 * only when the card has the matching child view. The avatar is the scaled photo with the avatar
 * frame from TableFragment.drawAvatar drawn on top; the frame is stretched to the photo's size
 * when the sizes differ. The id goes into the view's tag, and onClick reads it back to open the
 * user menu for anyone but the local player and the robot.
 */
package app.game2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.DrawContext;

import app.game.Screen;
import app.game.TableFragment;

public class UserCardBinder implements View.OnClickListener{
	MainActivity activity;
    public UserCardBinder(MainActivity act) {
    	activity = act;
    }

    public void bindUser(int id, View card) {
        // Binds with the local-player flag off for drawAvatar.
        bindBuddyView(id, false, card);
    }

    public void bindBuddyView(int id, boolean isMyId, View card) {
       
        if (card.findViewById(R.id.name) != null) {
            ((TextView) card.findViewById(R.id.name)).setText(activity.gameController.getRegistryNick(id));
            TextView pvTextView = (TextView)card.findViewById(R.id.name);
        	pvTextView.setTypeface(activity.navigator.typeface);
        }

        if (card.findViewById(R.id.avatar) != null) {
        	try {
            	// A layout width of zero or less, as with match_parent or wrap_content, requests
            	// size 0; otherwise the size is capped at 200.
            	int w=card.findViewById(R.id.avatar).getLayoutParams().width;        	
            	Bitmap photo = activity.cacheManager.getScaledBitmap(activity.gameController.getRegistryName(id), (w<=0)?0:Math.min(200, w));
            	final int size = photo.getWidth();
            	Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888); 
            	DrawContext context =new DrawContext(new Canvas(bmp));
            	bmp.eraseColor(0xff00ff);    		
            	context.drawBitmap(photo, 0, 0, 20);      	
            	final int frameSize = activity.cacheManager.loadBitmap("ramka_avatar").getWidth(); 	    		
	    		// When sizes match, the frame is drawn straight onto the photo. Otherwise it is
	    		// rendered at its own size and scaled into the photo's square.
	    		if (size==frameSize)
	    			TableFragment.drawAvatar(context, id, 0, 0, false, isMyId,activity);
	    		else{
	    			Bitmap frame = Bitmap.createBitmap(frameSize, frameSize, Bitmap.Config.ARGB_8888); 
	    			DrawContext frameContext = new DrawContext(new Canvas(frame));
	    			frame.eraseColor(0xff00ff);	    		
		    		TableFragment.drawAvatar(frameContext, id, 0, 0, false, isMyId,activity);	
		    		context.canvas.drawBitmap(frame, new Rect(0, 0, frame.getWidth(), frame.getHeight()), new Rect(0, 0, size, size), context.paint);
	    		}
	    		((ImageView) card.findViewById(R.id.avatar)).setImageBitmap(Bitmap.createBitmap(bmp));
        	} catch (OutOfMemoryError e) {
            	// On running out of memory, the cache is trimmed, a collection is requested and
            	// the card keeps its previous image.
            	activity.cacheManager.evictCache(true, true, false);
            	System.gc();
            }
        }

        if (card.findViewById(R.id.ban_info) != null) {
            String banMessage = activity.gameController.playerRegistry.getBanMessage(id);
            if (banMessage != null) {
                ((TextView) card.findViewById(R.id.ban_info)).setText(banMessage);
                TextView pvTextView = (TextView)card.findViewById(R.id.ban_info);
            	pvTextView.setTypeface(activity.navigator.typeface);
                card.findViewById(R.id.ban_info).setVisibility(View.VISIBLE);
            } else {
                card.findViewById(R.id.ban_info).setVisibility(View.GONE);
            }
        }

        // the local player and the robot (id -1) are not clickable
        if (activity.gameController.isMe(id) || id == -1) {
            card.setOnClickListener(null);
        } else {
            card.setOnClickListener(this);
        }
        // The tag is set even for cards that are not clickable, since onClick reads it and repeats
        // the same check.
        card.setTag(id);
    }

	@Override
	public void onClick(View view) {
		int playerId = (Integer) view.getTag();
		if (activity.gameController.isMe(playerId) || (playerId == -1)){
			return;
		}
		 activity.soundPlayer.playSound(R.raw.click);
		 activity.showScreenWithValue(Screen.USER_MENU, playerId);			
	}
}
