/*
 * Full-size photo screen for a player, built in one of two ways. From a user id, the user card
 * binder fills the view and flag 4 is set for that user; from raw image bytes, the bytes are
 * decoded straight into the avatar ImageView. The inflated view is cached and reused, and any tap
 * on it or a back press returns through the navigator.
 */
package app.lobby;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvanor.soldanor.MainActivity;
import com.cyvanor.soldanor.R;
import com.cyvanor.soldanor.utils.BackHandler;
import com.cyvanor.soldanor.utils.BaseFragment;

public class UserPhotoFragment extends BaseFragment implements PlayerSelectionListener,
        BackHandler, View.OnClickListener {

    private View photoView;
    /**
     * Set only by the byte-array constructor; when it is non-null, userId keeps its default of 0.
     */
    private byte[] avatarBytes;
    private int userId;

    // PlayerSelectionListener
    @Override
    public void onPlayerSelected(int playerId) {
        // Reacts only to a selection matching userId, which is 0 for a fragment built from bytes.
        if (this.userId != playerId) return;
        MainActivity activity = (MainActivity)getActivity();
        if (activity==null) return;
        activity.gameController.userCardBinder.bindUser(this.userId, this.photoView);
        this.photoView.setOnClickListener(this);
        this.photoView.requestFocus();
    }

    // BackHandler
    @Override
    public boolean onBackPressed() {
        MainActivity activity = (MainActivity)getActivity();
        if (activity!=null) {
            activity.navigator.resumeGameIfVisible(this);
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity == null) return;

        activity.soundPlayer.playSound(R.raw.click);

        activity.navigator.resumeGameIfVisible(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A cached view is detached from its old parent and returned unchanged, without decoding
        // or binding again.
        if (this.photoView!=null) {
            if (this.photoView.getParent()!=null) {
                ((ViewGroup)this.photoView.getParent()).removeView(this.photoView);
            }
            return this.photoView;
        }

        this.photoView = inflater.inflate(R.layout.user_photo, container, false);

        if (avatarBytes==null) {
            MainActivity activity = (MainActivity)getActivity();
            if (activity != null) {
                activity.gameController.userCardBinder.bindUser(this.userId, this.photoView);
                activity.gameController.playerRegistry.addFlags(userId, 4);
            }
        } else {
            // Decoding errors are swallowed, leaving the layout's own image. If decodeByteArray
            // cannot read the data it returns null, which clears the image.
            try {
                ImageView imageView = (ImageView)photoView.findViewById(R.id.avatar);
                imageView.setImageBitmap( BitmapFactory.decodeByteArray(avatarBytes, 0, avatarBytes.length) );
            } catch (Exception x) {}
        }

        this.photoView.setOnClickListener(this);
        return this.photoView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        MainActivity activity = (MainActivity) getActivity();
        if (activity!=null) {
            // Pairs with the addFlags call made in user-id mode, using the same flag value.
            activity.gameController.playerRegistry.clearFlagsFor(userId, 4);
        }
    }

    /**
     * User-id mode: onCreateView fills the view through the user card binder.
     */
    public UserPhotoFragment(int userId) {
        this.userId = userId;
    }

    /**
     * Byte mode: the array is kept as passed and decoded only when the view is first created.
     */
    public UserPhotoFragment(byte[] freshAvatar) {
        this.avatarBytes = freshAvatar;
    }
}
