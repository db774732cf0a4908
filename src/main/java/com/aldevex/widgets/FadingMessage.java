/*
 * Shows a short text message that fades in over a parent layout and then hides itself after a
 * delay. The constructor inflates the message view once, adds it hidden below the map header, and
 * prepares both animations and the hide task. show sets the text, fades in only when hidden, and
 * restarts the hide timer. hide fades out only when visible. The visible flag and the handler's
 * pending hide task are the state shared between calls.
 */
package com.aldevex.widgets;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldevex.R;

public class FadingMessage {
    private Context context;
    private ViewGroup parentView;
    private View messageView;
    private TextView textView;
    /**
     * Tracks the state last requested, so a repeated show or hide does not restart its fade
     * animation.
     */
    private boolean visible;
    private AlphaAnimation fadeInAnimation;
    private AlphaAnimation fadeOutAnimation;
    /**
     * Bound to the looper of the thread that constructs this object, so the delayed hide runs on
     * that thread.
     */
    private Handler handler = new Handler();
    private Runnable hideRunnable;
    
    
    public FadingMessage(Context context, ViewGroup parentView) {
        this.context = context;
        this.parentView = parentView;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        messageView = inflater.inflate(R.layout.fading_dialog, null);       
        messageView.setVisibility(View.INVISIBLE);
        
        textView = (TextView)messageView.findViewById(R.id.text_2);
        
    	float density = this.context.getResources().getDisplayMetrics().density;
    	// Converts 34 dp to pixels; for example, a density of 2.0 gives 68 px margins on the left,
    	// top and right, with none at the bottom.
    	int padding = (int)(34 * density);
        RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dialogParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        dialogParams.addRule(RelativeLayout.BELOW, R.id.map_header);
        dialogParams.setMargins(padding, padding, padding, 0);
        this.parentView.addView(messageView, dialogParams);

    	initAnimations();
    }
    
    
    private void initAnimations() {
        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(300);
    
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(300);
        
    	hideRunnable = new Runnable() {
    		public void run() {
    			hide();
    		}
    	};
    }
    
    
    public void hide()
    {
    	if (this.visible) {
    		this.visible = false;
    		fadeOutAnimation.reset();
    		messageView.setVisibility(View.INVISIBLE);
    		messageView.clearAnimation();
    		messageView.startAnimation(fadeOutAnimation);
    	}
    }
    
    
    public void show(String message, int duration)
    {
    	textView.setText(message);
    	if (!this.visible) {
    		this.visible = true;
    		fadeInAnimation.reset();
    		messageView.setVisibility(View.VISIBLE);
    		messageView.clearAnimation();
    		messageView.startAnimation(fadeInAnimation);
    	}
    	// Removing the pending hide first restarts the countdown, so the message stays for
    	// duration milliseconds after the latest show call.
    	handler.removeCallbacks(hideRunnable);
    	handler.postDelayed(hideRunnable, duration);
    }
}
