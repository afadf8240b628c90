/*
 * A LinearLayout that reads an animation duration from its styled attributes and loads the fade
 * animation from resources. Its listener sets the panel to GONE when an animation it is attached
 * to ends. SavedState writes the base view state and then one visibility int to a Parcel, and
 * rebuilds both in the same order.
 */
package net.ixlerel.dev28822.app708857;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean showing = false; 
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
	@Override
	public final void onAnimationEnd(Animation animation) {
	    // GONE, unlike INVISIBLE, also removes the panel from layout so it takes no space.
	    setVisibility(View.GONE);
	}

	@Override
	public final void onAnimationRepeat(Animation animation) { }

	@Override
	public final void onAnimationStart(Animation animation) { }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
	super(context, attrs);
	
	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
	// Index 0 of the SlidingPanel styleable, with the same 300 default as the field when the
	// attribute is absent.
	this.animationDuration = a.getInt(0, 300);
	a.recycle();
	
	fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }
    
    static class SavedState extends View.BaseSavedState {
	int savedVisibility;
	
	/**
	 * Reads must follow writeToParcel's order: base state first, then the visibility int.
	 */
	private SavedState(Parcel in) {
	    super(in);
	    this.savedVisibility = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	    super.writeToParcel(out, flags);
	    out.writeInt(this.savedVisibility);
	}

	/**
	 * Parcelable needs this static CREATOR to rebuild the state and to allocate arrays of it.
	 */
	public static final Parcelable.Creator<SlidingPanel.SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
		@Override
		public SlidingPanel.SavedState createFromParcel(Parcel source) {
		    return new SlidingPanel.SavedState(source);
		}

		@Override
		public SlidingPanel.SavedState[] newArray(int size) {
		    return new SavedState[size];
		}
	    };
    }
}
