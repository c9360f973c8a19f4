/*
 * Builds a custom action bar from a layout and routes taps on its icons. The avatar, chat-list,
 * look-around and help icons each start a screen from the application context in a new task. The
 * back arrow and the private chat name both act as the back key of the hosting activity. The
 * avatar shows the stored user's picture when one is saved, and only the Activity constructor
 * inflates the layout and sets the listeners.
 */
package com.valvatia.lookaround.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvatia.lookaround.LookAroundApp;
import com.valvatia.lookaround.R;
import com.valvatia.lookaround.activities.ChatListActivity;
import com.valvatia.lookaround.activities.EditProfileActivity;
import com.valvatia.lookaround.activities.UserListActivity;
import com.valvatia.lookaround.helpers.PrefHelper;
import com.valvatia.lookaround.model.AppUser;

public class ActionBarView extends LinearLayout implements View.OnClickListener {

    ImageView mImageViewLookaround;
    ImageView mImageViewFaq;
    ImageView mImageViewArrow;
    TextView mTextViewPrivateChatName;
    /**
     * Host activity, kept so the back arrow and chat name can call its onBackPressed; it is set
     * only by init.
     */
    Activity mContext;

    public ActionBarView(Activity context) {
        super(context);
        init(context);
    }

    /**
     * Unlike the Activity constructor, this one skips init, so no layout is inflated, no listeners
     * are set and mContext stays null.
     */
    public ActionBarView(Context context) {
        super(context);
    }

    private void init(Activity context) {
        mContext = context;
        // Inflates with the application context and attaches the views to this layout, so every
        // findViewById below searches inside the action bar.
        LayoutInflater.from(LookAroundApp.getApplication()).inflate(R.layout.actionbar_view, this);

        AvatarView myAvatar = (AvatarView) findViewById(R.id.ivUserAvatar);

        AppUser currentUser = PrefHelper.getUser();
        // With no stored user the avatar keeps whatever the layout shows, but it is still made
        // clickable.
        if (currentUser != null) {
            myAvatar.load(currentUser.getAvatar());
        }
        myAvatar.setOnClickListener(this);
        findViewById(R.id.ivChatList).setOnClickListener(this);

        mImageViewLookaround = (ImageView) findViewById(R.id.ivLookaround);
        mImageViewLookaround.setOnClickListener(this);

        mImageViewFaq = (ImageView) findViewById(R.id.ivFaq);
        mImageViewFaq.setOnClickListener(this);

        mImageViewArrow = (ImageView) findViewById(R.id.ivArrow);
        mImageViewArrow.setOnClickListener(this);

        mTextViewPrivateChatName = (TextView) findViewById(R.id.tvPrivateChatName);
        mTextViewPrivateChatName.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back arrow and chat name share one action; neither id matches a case in the switch
        // below, so nothing else runs for them.
        if (v.getId() == R.id.ivArrow || v.getId() == R.id.tvPrivateChatName)
            mContext.onBackPressed();
        switch (v.getId()){
            case R.id.ivLookaround:
                Intent lookaroundIntent = new Intent(LookAroundApp.getApplication(), UserListActivity.class);
                // Starting an activity from the application context rather than an Activity
                // requires FLAG_ACTIVITY_NEW_TASK, which is why every branch below sets it.
                lookaroundIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LookAroundApp.getApplication().startActivity(lookaroundIntent);
                break;
            case R.id.ivUserAvatar:
                Intent editProfileIntent = new Intent(LookAroundApp.getApplication(), EditProfileActivity.class);
                editProfileIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LookAroundApp.getApplication().startActivity(editProfileIntent);
                break;
            case R.id.ivChatList:
                Intent chatListIntent = new Intent(LookAroundApp.getApplication(), ChatListActivity.class);
                chatListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                LookAroundApp.getApplication().startActivity(chatListIntent);
                break;
            case R.id.ivFaq:
                // Opens the help page in whatever app handles ACTION_VIEW for this web URI, such
                // as a browser.
                String urlSite = "http://chatapp.example/faq/";
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(urlSite));
                LookAroundApp.getApplication().startActivity(intent);
                break;
        }
    }

}
