/*
 * Starts the companion click-through activity from the renderer's context. CompanionTouchListener
 * posts it 100 ms after a finger lifts from the WebView companion.
 */
package welrenex;

import android.content.Intent;

class CompanionTouchLaunchRunnable implements Runnable 
{
	
	final CompanionTouchListener touchListener;
	final Intent intent;

	CompanionTouchLaunchRunnable(CompanionTouchListener touchListener, Intent intent)
	{
		this.touchListener = touchListener;
		this.intent = intent;
	}

	@Override
	public void run() 
	{
		touchListener.companionAdRunnable.progressCheck.startRunnable.viewRunnable.loadRunnable.renderer.context.startActivity(intent);
	}

}
