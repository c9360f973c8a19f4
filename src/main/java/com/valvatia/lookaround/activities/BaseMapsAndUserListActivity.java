/*
 * Holds the sex and age filter that subclasses read when they build the users query, and restarts
 * the shared users loader whenever that filter changes. onCreate inflates the shared layout,
 * registers itself with the SexSelector, and wires the age buttons, the up and down arrows, and
 * the two number pickers. A tap on an age button or the up arrow animates the buttons into
 * pickers. A tap on the down arrow copies the picker values into mMinAge/mMaxAge and animates
 * back. Because this class passes itself to restartLoader, subclasses receive the loader callbacks
 * and read the filter through getAgeFrom/getAgeTo; click ids not handled here fall through to
 * BaseSocketActivity.onClick.
 */
package com.valvatia.lookaround.activities;

import android.app.LoaderManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.NumberPicker;

import com.valvatia.lookaround.R;
import com.valvatia.lookaround.db.DbController;
import com.valvatia.lookaround.dialogs.BlockUserDialog;
import com.valvatia.lookaround.model.Sex;
import com.valvatia.lookaround.model.User;
import com.valvatia.lookaround.widgets.SexSelector;

/**
 * Base class sharing the sex and age filter logic
 */
public abstract class BaseMapsAndUserListActivity extends BaseSocketActivity implements
        SexSelector.OnChange, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Current sex filter. It starts as ALL and is replaced on every onSexChanged before the loader
     * restarts.
     */
    private Sex mSelectedSex = Sex.ALL;
    private Button mButtonAgeFrom;
    private Button mButtonAgeTo;
    private NumberPicker mNumberPickerAgeFrom;
    private NumberPicker mNumberPickerAgeTo;

    /**
     * Committed age range. The defaults 18 and 117 also become both pickers' bounds in
     * setupAgePicker, and the range changes only when the down arrow is tapped.
     */
    private int mMinAge = 18;
    private int mMaxAge = 117;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, because the selector, buttons and
        // pickers all come from it.
        setContentView(R.layout.activity_base_maps_user_list);

        ((SexSelector) findViewById(R.id.sexSelector)).setListener(this);
        setupAgePicker();
    }

    /**
     * Callback for SexSelector.OnChange event
     *
     * @param selectedSex selected sex to search
     */
    @Override
    public void onSexChanged(Sex selectedSex) {
        // Stored before the restart so the newly created loader sees the new sex.
        mSelectedSex = selectedSex;
        // restartLoader discards the existing users loader, so the query runs again with the new
        // filter.
        restartLoader(this);
    }

    /**
     * Click callback
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.ageFrom:
            case R.id.ageTo:
            case R.id.numericUp:
                // Disabling both buttons stops further taps from starting the expand animation
                // again while the pickers are open.
                mButtonAgeFrom.setEnabled(false);
                mButtonAgeTo.setEnabled(false);
                expandNumberPicker(mButtonAgeFrom);
                expandNumberPicker(mButtonAgeTo);
                // Each opening resets the pickers to the committed range, so values scrolled
                // earlier but never confirmed are dropped.
                mNumberPickerAgeFrom.setValue(mMinAge);
                mNumberPickerAgeTo.setValue(mMaxAge);
                findViewById(R.id.numericUp).setVisibility(View.GONE);
                findViewById(R.id.numericDown).setVisibility(View.VISIBLE);
                restartLoader(this);
                break;
            case R.id.numericDown:
                mButtonAgeFrom.setEnabled(true);
                mButtonAgeTo.setEnabled(true);
                // Picker values become the committed range only here. For example, From 25 and To
                // 40 make getAgeFrom return 25 and getAgeTo return 40 for the restarted loader.
                mMinAge = mNumberPickerAgeFrom.getValue();
                mMaxAge = mNumberPickerAgeTo.getValue();
                collapseNumberPicker(mButtonAgeFrom);
                collapseNumberPicker(mButtonAgeTo);
                // The pickers hide at once while the buttons are shown immediately, so the
                // collapse animation that runs on the buttons is visible.
                mNumberPickerAgeFrom.setVisibility(View.GONE);
                mNumberPickerAgeTo.setVisibility(View.GONE);
                mButtonAgeFrom.setVisibility(View.VISIBLE);
                mButtonAgeTo.setVisibility(View.VISIBLE);

                mButtonAgeFrom.setText(String.valueOf(mMinAge));
                mButtonAgeTo.setText(String.valueOf(mMaxAge));
                findViewById(R.id.numericUp).setVisibility(View.VISIBLE);
                findViewById(R.id.numericDown).setVisibility(View.GONE);
                restartLoader(this);
                break;
            case R.id.btnPrivateChat:
                // The tag must hold the other user's uuid as a String, or the cast throws
                // ClassCastException.
                String uuid = (String) v.getTag();
                int chatId = DbController.getChatId(uuid, 1);

                intent = new Intent(this, ChatActivity.class);
                intent.putExtra("chat_id", chatId);
                startActivity(intent);
                break;
            case R.id.btnLockUser:
                // Here the tag holds a whole User object, unlike BaseSocketActivity, where the
                // same id carries a uuid String that is looked up in UsersAroundTable; this case
                // takes precedence for subclasses of this class.
                User user = (User) v.getTag();

                BlockUserDialog dialog = new BlockUserDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("user", user);
                dialog.setArguments(bundle);
                // The dialog's class simple name is used as the fragment tag.
                dialog.show(getFragmentManager(), dialog.getClass().getSimpleName());
                break;
            case R.id.userInfoView:
                String userInfoUuid = (String) v.getTag();

                intent = new Intent(this, UserInfoActivity.class);
                intent.putExtra("uuid", userInfoUuid);
                startActivity(intent);
                break;
            default:
                // The action bar avatar, the new private chat button and avatars go to the base.
                super.onClick(v);
                break;
        }
    }

    /**
     * Method for animation of expanding two numeric pickers against min and max age values
     * @param v view
     */
    private void expandNumberPicker(final View v) {
        // The button's height moves linearly from startHeight to targetHeight. With a start of
        // 40px and a target of 120px, a frame at interpolatedTime 0.5 gives 120*0.5 + 40*0.5 =
        // 80px.
        final float targetHeight = getResources().getDimension(R.dimen.number_piker_target_height);
        final float startHeight = getResources().getDimension(R.dimen.number_piker_start_height);
        // The height is zeroed before the view is shown; the first animation frame then sets it to
        // roughly startHeight.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the frame reporting exactly 1, the button is hidden and the pickers are shown
                // instead of applying the final height.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    mNumberPickerAgeFrom.setVisibility(View.VISIBLE);
                    mNumberPickerAgeTo.setVisibility(View.VISIBLE);
                } else {
                    v.getLayoutParams().height = (int) (targetHeight * interpolatedTime +
                            startHeight * (1 - interpolatedTime));
                    v.requestLayout();
                }
            }

            // Returning true tells the animation framework that the view's layout bounds change on
            // each frame.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The animation lasts 300 ms, the same length as the collapse.
        a.setDuration(300);
        v.startAnimation(a);
    }

    /**
     * Method for animation of collapsing two numeric pickers to min and max age values
     * @param v view
     */
    public void collapseNumberPicker(final View v) {
        final float targetHeight = getResources().getDimension(R.dimen.number_piker_target_height);
        final float startHeight = getResources().getDimension(R.dimen.number_piker_start_height);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setActivated(false);
                    // v is one of the two buttons, so hiding it here and then showing both buttons
                    // leaves v visible at the end.
                    v.setVisibility(View.GONE);
                    mButtonAgeFrom.setVisibility(View.VISIBLE);
                    mButtonAgeTo.setVisibility(View.VISIBLE);
                } else {
                    // This mirrors the expand formula, so the height runs from targetHeight back
                    // to startHeight. With 120px and 40px, a frame at 0.25 gives 0.75*120 +
                    // 0.25*40 = 100px.
                    v.getLayoutParams().height = (int) (targetHeight * (1 - interpolatedTime) +
                            startHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(300);
        v.startAnimation(a);
    }

    /**
     * Method for setting min and max age values
     */
    private void setupAgePicker() {
        // Every id below must exist in activity_base_maps_user_list, or findViewById returns null
        // and the next call throws.
        mButtonAgeTo = (Button) findViewById(R.id.ageTo);
        mButtonAgeTo.setOnClickListener(this);

        mButtonAgeFrom = (Button) findViewById(R.id.ageFrom);
        mButtonAgeFrom.setOnClickListener(this);

        findViewById(R.id.numericDown).setOnClickListener(this);
        findViewById(R.id.numericUp).setOnClickListener(this);

        mNumberPickerAgeFrom = (NumberPicker) findViewById(R.id.npAgeFrom);
        mNumberPickerAgeTo = (NumberPicker) findViewById(R.id.npAgeTo);

        // disable keyboard
        mNumberPickerAgeFrom.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        mNumberPickerAgeTo.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        mNumberPickerAgeFrom
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // Keeps To's minimum at From's current value, so To cannot go below From.
                        // For example, From moved to 30 leaves To ranging over 30..117.
                        mNumberPickerAgeTo.setMinValue(newVal);
                        // NumberPicker recomputes wrapping whenever a bound changes, so wrapping
                        // is switched off again after each bound update.
                        mNumberPickerAgeTo.setWrapSelectorWheel(false);
                    }
                });
        mNumberPickerAgeTo
                .setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                        // The mirror rule: From's maximum follows To's value, so From cannot
                        // exceed To.
                        mNumberPickerAgeFrom.setMaxValue(newVal);
                        mNumberPickerAgeFrom.setWrapSelectorWheel(false);
                    }
                });
        // Both pickers start with the full default range; the listeners above narrow it once the
        // user scrolls.
        mNumberPickerAgeFrom.setMinValue(mMinAge);
        mNumberPickerAgeFrom.setMaxValue(mMaxAge);
        mNumberPickerAgeTo.setMinValue(mMinAge);
        mNumberPickerAgeTo.setMaxValue(mMaxAge);
        // Turned off after the bounds are set, because setting the bounds can turn wrapping back
        // on.
        mNumberPickerAgeFrom.setWrapSelectorWheel(false);
        mNumberPickerAgeTo.setWrapSelectorWheel(false);

        mNumberPickerAgeFrom.setBackgroundResource(R.drawable.age_filter_button_shape);
        mNumberPickerAgeTo.setBackgroundResource(R.drawable.age_filter_button_shape);
    }

    /**
     * Method for restarting loader
     * @param loaderCallbacks callbacks
     */
    protected void restartLoader(LoaderManager.LoaderCallbacks loaderCallbacks) {
        // Uses the LOADER_USERS id from BaseSocketActivity with no args, so the callbacks must
        // read the filter through getAgeFrom/getAgeTo and the stored sex.
        getLoaderManager().restartLoader(LOADER_USERS, null, loaderCallbacks);
    }

    /**
     * Method for starting loader
     * @param loaderCallbacks callbacks
     */
    protected void startLoader(LoaderManager.LoaderCallbacks loaderCallbacks) {
        // initLoader reuses an existing loader with the same id and its data; restartLoader above
        // always starts a new one.
        getLoaderManager().initLoader(LOADER_USERS, null, loaderCallbacks);
    }

    /**
     * Method for getting minimun possible age
     * @return min age
     */
    protected int getAgeFrom() {
        // Returns the committed value, not what an open picker currently shows.
        return mMinAge;
    }

    /**
     * Method for getting maximum possible age
     * @return max age
     */
    protected int getAgeTo() {
        return mMaxAge;
    }
}
