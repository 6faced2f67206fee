/*
 * Shows the start screen of the game. While the static isShowLogo flag is true, a logo animation
 * plays first, and tapping the logo layer skips it; either path ends in showStartActivity, which
 * hides that layer and plays the title, tag and text animations one after another. The flag is
 * cleared there and is static, so later creations of this activity in the same process go straight
 * to the title sequence. The three buttons open the bubble shooting activity, a help dialog, or a
 * share chooser.
 */
package com.daldavel.angryshooter2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.admogo.AdMogoManager;
import com.daldavel.game.ApponlyManager;

public class StartGameActivity extends Activity {

	private ImageView titleView,tagView,tTextView;
	private Animation tagShow,titleShow,tTextShow;
	
	private RelativeLayout logoShowLayout;

	/**
	 * Static, so it outlives each activity instance; showStartActivity sets it false once the
	 * intro has been shown or skipped.
	 */
	private static boolean isShowLogo = true;
	
	private static ApponlyManager apponlyManager;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        
		// A new manager replaces the static one on each onCreate; showStartActivity calls its rate
		// dialog.
		apponlyManager = new ApponlyManager(this,true,false);
        
		Animation logoShow = AnimationUtils.loadAnimation(this, R.anim.logo_show);
		titleShow = AnimationUtils.loadAnimation(this, R.anim.title_show);
		tagShow = AnimationUtils.loadAnimation(this, R.anim.tag_show);
		tTextShow = AnimationUtils.loadAnimation(this, R.anim.t_textshow);
		
		ImageView logoImg = findViewById(R.id.logo);
		titleView = findViewById(R.id.title);
		tagView = findViewById(R.id.tag);
		tTextView = findViewById(R.id.t_text);
		
		Button startBtn = findViewById(R.id.start_btn);
		Button helpBtn = findViewById(R.id.help_btn);
		Button shareBtn = findViewById(R.id.share_btn);
		
		logoShowLayout = findViewById(R.id.logo_show_layout);
		
		// tapping the logo skips the intro animation
		logoShowLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showStartActivity();
			}
		});
    	
		// When the logo is skipped, showStartActivity runs right away and the logo layer is hidden
		// before the title animations start.
		if(isShowLogo){
	    	logoImg.startAnimation(logoShow);
	    	logoShow.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					showStartActivity();
				}
			});
		}
		else{
			showStartActivity();
		}
		
		startBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(StartGameActivity.this, BubbleShootActivity.class);
				startActivity(intent);
			}
		});
		
		helpBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
		
		shareBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});
    }
    
    /**
     * Reached from the logo tap, from the end of the logo animation, or directly when the logo is
     * not shown; it calls the rate dialog first, then hides the logo layer.
     */
    private void showStartActivity(){
    	apponlyManager.callRateDialog();
    	
    	isShowLogo = false;
    	logoShowLayout.setVisibility(View.GONE);
    	
		// chain the intro animations: title, then tag, then text
		tagShow.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tTextView.startAnimation(tTextShow);
			}
		});
		
		titleShow.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				tagView.startAnimation(tagShow);
			}
		});
		
		// Both listeners are attached before this start, so the end of the title animation starts
		// the tag animation, and the end of the tag animation starts the text animation.
		titleView.startAnimation(titleShow);
    }
    
    private void showHelpDialog(){
    	new AlertDialog.Builder(this)
		.setTitle(R.string.help)
		.setMessage(R.string.help_msg)
		.setPositiveButton(R.string.help_ok, null)
		.show();
    }

	private void showShareDialog() {
	Intent intent = new Intent(Intent.ACTION_SEND); 
	intent.setType("text/plain");
	intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share)); 
	intent.putExtra(Intent.EXTRA_TEXT,
	getString(R.string.share_msg)); 
	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	// The chooser lets the user pick an app that takes plain text, and the activity title is used
	// as the chooser heading.
	startActivity(Intent.createChooser(intent, getTitle()));
	}
    @Override
    public boolean onKeyDown(int keyCode,
    		KeyEvent event) {
    	// Only the back key clears the ad manager, and the event still goes to the default
    	// handling afterwards.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		AdMogoManager.clear();
    	}
    	return super.onKeyDown(keyCode, event);
    }
}
